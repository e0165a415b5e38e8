/*
 * Opens a jar as a zip, reads the first mod metadata file it finds, and keeps the mod's id, name,
 * version, description and logo path. The constructor tries the two known TOML entries in order
 * and parses only the top level and first [[mods]] table through readFirstModToml. When the
 * version is missing or still a ${...} placeholder, it takes Implementation-Version from the jar
 * manifest instead. Two instances are equal when they refer to the same file path, whatever was
 * parsed.
 */
package calderia.loli.minecraft.client.resources;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * A mod jar and the metadata it declares (META-INF/neoforge.mods.toml or META-INF/mods.toml). A
 * jar that declares none is not a mod and is refused.
 */
public final class Modification {
    /**
     * Searched in this order, and only the first entry present is read, so a jar carrying both
     * uses the neoforge file.
     */
    private static final String[] TOML_ENTRIES = {"META-INF/neoforge.mods.toml", "META-INF/mods.toml"};

    private final File file;
    private final String id;
    private final String name;
    private final String version;
    private final String description;
    private final String logoFile;

    public Modification(File file) throws IOException {
        this.file = file;
        try (ZipFile zip = new ZipFile(file)) {
            Map<String, String> values = null;
            for (String entryName : TOML_ENTRIES) {
                ZipEntry entry = zip.getEntry(entryName);
                if (entry != null) {
                    values = readFirstModToml(read(zip, entry));
                    // A build placeholder such as ${file.jarVersion} is replaced by the manifest's
                    // Implementation-Version; with no manifest value the original value, possibly
                    // null or the placeholder itself, is kept.
                    if (!values.containsKey("version") || values.get("version").contains("${")) {
                        values.put("version", manifestVersion(zip, values.get("version")));
                    }
                    break;
                }
            }
            // values stays null when neither entry exists; that case and a missing modId both
            // refuse the jar.
            if (values == null || values.get("modId") == null) {
                throw new IOException("Not a mod: " + file.getName());
            }
            this.id = values.get("modId");
            // A mod without displayName is shown by its id.
            this.name = values.getOrDefault("displayName", id);
            this.version = values.get("version");
            this.description = values.get("description");
            this.logoFile = values.get("logoFile");
        }
    }

    private static String read(ZipFile zip, ZipEntry entry) throws IOException {
        try (InputStream input = zip.getInputStream(entry)) {
            return new String(input.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static String manifestVersion(ZipFile zip, String fallback) throws IOException {
        ZipEntry manifest = zip.getEntry("META-INF/MANIFEST.MF");
        if (manifest != null) {
            // Example: the line "Implementation-Version: 2.1.0" yields 2.1.0; the first such line
            // wins.
            for (String line : read(zip, manifest).split("\r?\n")) {
                if (line.startsWith("Implementation-Version:")) {
                    return line.substring("Implementation-Version:".length()).trim();
                }
            }
        }
        return fallback;
    }

    /**
     * Reads the plain key = "value" pairs (and ''' multi-line ''' strings) of the file's top level
     * and its first [[mods]] table; other tables are skipped.
     */
    static Map<String, String> readFirstModToml(String toml) {
        Map<String, String> values = new HashMap<>();
        // table holds the last header seen; modsTables counts [[mods]] headers so that only the
        // first one's keys are taken.
        String table = "";
        int modsTables = 0;
        String[] lines = toml.split("\r?\n");
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i].trim();
            if (line.startsWith("[")) {
                table = line;
                if (line.equals("[[mods]]")) {
                    modsTables++;
                }
                continue;
            }
            int equals = line.indexOf('=');
            // && binds tighter than ||, so a key is kept at top level or inside the first [[mods]]
            // table; keys under [[dependencies.x]], [mods.x] or a second [[mods]] are skipped.
            if (line.startsWith("#") || equals < 0 || !(table.isEmpty() || table.equals("[[mods]]") && modsTables == 1)) {
                continue;
            }
            String key = line.substring(0, equals).trim();
            String value = line.substring(equals + 1).trim();
            for (String quote : new String[]{"'''", "\"\"\""}) {
                if (value.startsWith(quote)) {
                    // Drops the three opening quotes, then appends lines until the closing quote
                    // appears or the file ends, in which case everything collected is kept.
                    // Example: description='''abc''' gives abc.
                    StringBuilder text = new StringBuilder(value.substring(3));
                    while (text.indexOf(quote) < 0 && i + 1 < lines.length) {
                        text.append('\n').append(lines[++i]);
                    }
                    int end = text.indexOf(quote);
                    value = (end < 0 ? text : text.substring(0, end)).toString().strip();
                    values.put(key, value);
                    // Clearing key tells the single-line handling below that this line is already
                    // stored.
                    key = null;
                    break;
                }
            }
            if (key == null) {
                continue;
            }
            // Example: version = "1.0" # note gives 1.0, since the value ends at the matching
            // quote.
            if (value.startsWith("\"") || value.startsWith("'")) {
                char quote = value.charAt(0);
                int end = value.indexOf(quote, 1);
                values.put(key, end < 0 ? value.substring(1) : value.substring(1, end));
            } else {
                // An unquoted value such as false # x loses its trailing comment and becomes
                // false.
                int comment = value.indexOf('#');
                values.put(key, (comment < 0 ? value : value.substring(0, comment)).trim());
            }
        }
        return values;
    }

    public String id() {
        return id;
    }

    public String name() {
        return name;
    }

    public String version() {
        return version;
    }

    public String description() {
        return description;
    }

    /**
     * The logo's path inside the jar, or null.
     */
    public String logoFile() {
        return logoFile;
    }

    @Override
    public boolean equals(Object o) {
        // Identity is the file path alone, so two instances read from one jar are equal.
        return o instanceof Modification that && file.equals(that.file);
    }

    @Override
    public int hashCode() {
        return Objects.hash(file);
    }
}
