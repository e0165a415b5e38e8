/*
 * Reads a version JSON into a record of its id, type, main class, assets index, Java version,
 * libraries, arguments and logging, and applies the rule logic that decides which libraries and
 * arguments apply here. of() locates the file under the standard root and parses it with parse().
 * When inheritsFrom is set, it loads the parent the same way and merges through inherit(), so a
 * chain of parents is resolved deepest first. The helpers array, object and string turn missing or
 * mistyped keys into empty or null results, so absent sections do not break parsing. Library and
 * argument rules are checked by allowed() against Platform.current and the launch's feature flags.
 */
package calderia.loli.minecraft.client.version;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import calderia.loli.launcher.settings.FileSettings;
import calderia.loli.utils.Platform;

import org.apache.logging.log4j.Level;

/**
 * A game version read from its version JSON, versions/&lt;id&gt;/&lt;id&gt;.json under the game folder.
 */
public record Version(String id, Type type, String mainClass, String assets, JavaVersion javaVersion,
                      List<Library> libraries, List<Argument> gameArguments, List<Argument> jvmArguments,
                      Logging logging) {

    /**
     * Example: id 1.20.1 gives versions/1.20.1/1.20.1.json under FileSettings.standardRoot.
     */
    public static File file(String id) {
        return new File(new File(new File(FileSettings.standardRoot, "versions"), id), id + ".json");
    }

    /**
     * Reads the version, merged over the one its inheritsFrom names (recursively). Throws
     * UncheckedIOException when a JSON is missing or unreadable.
     */
    public static Version of(String id) {
        File file = file(id);
        JsonObject json;
        Version version;
        try {
            json = JsonParser.parseString(Files.readString(file.toPath(), StandardCharsets.UTF_8)).getAsJsonObject();
            version = parse(json);
        } catch (IOException e) {
            throw new UncheckedIOException("Failed to read version " + id + " from " + file, e);
        } catch (RuntimeException e) {
            // Parse failures such as a non-object root, a missing or non-integer majorVersion, or
            // a wrongly typed element arrive as RuntimeException and are rewrapped, so callers
            // handle a single exception type.
            throw new UncheckedIOException(new IOException("Invalid version JSON " + file + ": " + e.getMessage(), e));
        }
        String parent = string(json, "inheritsFrom");
        // The parent is fully resolved, including its own parents, before this version is merged
        // over it.
        return parent == null ? version : version.inherit(of(parent));
    }

    /**
     * The parent's libraries and arguments, then this one's; this one's id, type and main class;
     * assets, Java version and logging from this one when it has them, else from the parent.
     */
    private Version inherit(Version parent) {
        return new Version(id, type, mainClass, assets != null ? assets : parent.assets,
                javaVersion != null ? javaVersion : parent.javaVersion, concat(parent.libraries, libraries),
                concat(parent.gameArguments, gameArguments), concat(parent.jvmArguments, jvmArguments),
                logging != null ? logging : parent.logging);
    }

    private static <T> List<T> concat(List<T> first, List<T> second) {
        // Builds a new list, so neither the parent's nor the child's list is altered.
        List<T> result = new ArrayList<>(first);
        result.addAll(second);
        return result;
    }

    public static Version parse(JsonObject json) {
        List<Library> libraries = new ArrayList<>();
        for (JsonElement element : array(json, "libraries")) {
            JsonObject library = element.getAsJsonObject();
            // A library without downloads.artifact gets a null path but keeps its rules.
            JsonObject artifact = library.has("downloads") ? object(library.getAsJsonObject("downloads"), "artifact") : null;
            libraries.add(new Library(artifact == null ? null : string(artifact, "path"), rules(library)));
        }
        JsonObject arguments = object(json, "arguments");
        JsonObject javaVersion = object(json, "javaVersion");
        // object() returns null for a null owner, so this chain yields null when logging or
        // logging.client is absent, and then no Logging is built.
        JsonObject client = object(object(json, "logging"), "client");
        Logging logging = null;
        if (client != null) {
            JsonObject file = object(client, "file");
            logging = new Logging(string(client, "argument"), file == null ? null : new Logging.Downloads(url(string(file, "url"))));
        }
        return new Version(string(json, "id"), Type.parse(string(json, "type")), string(json, "mainClass"), string(json, "assets"),
                javaVersion == null ? null : new JavaVersion(javaVersion.get("majorVersion").getAsInt()),
                libraries, arguments(arguments, "game"), arguments(arguments, "jvm"), logging);
    }

    /**
     * With no arguments object, array() yields an empty array and both argument lists come out
     * empty.
     */
    private static List<Argument> arguments(JsonObject arguments, String key) {
        List<Argument> result = new ArrayList<>();
        for (JsonElement element : array(arguments, key)) {
            // A bare string becomes one value with no rules, so it is always allowed.
            if (element.isJsonPrimitive()) {
                result.add(new Argument(List.of(element.getAsString()), List.of()));
                continue;
            }
            JsonObject object = element.getAsJsonObject();
            JsonElement value = object.get("value");
            List<String> values = new ArrayList<>();
            // value may be a single string or an array; both become a list of strings.
            if (value.isJsonArray()) {
                value.getAsJsonArray().forEach(item -> values.add(item.getAsString()));
            } else {
                values.add(value.getAsString());
            }
            result.add(new Argument(values, rules(object)));
        }
        return result;
    }

    private static List<Rule> rules(JsonObject owner) {
        List<Rule> rules = new ArrayList<>();
        for (JsonElement element : array(owner, "rules")) {
            JsonObject rule = element.getAsJsonObject();
            JsonObject os = object(rule, "os");
            JsonObject features = object(rule, "features");
            Map<String, Boolean> featureMap = new HashMap<>();
            if (features != null) {
                features.entrySet().forEach(entry -> featureMap.put(entry.getKey(), entry.getValue().getAsBoolean()));
            }
            // Any action other than disallow, including a missing one, counts as allow. The os
            // fields stay null when the rule has no os object, and null fields do not restrict.
            rules.add(new Rule(!"disallow".equals(string(rule, "action")),
                    os == null ? null : string(os, "name"), os == null ? null : string(os, "arch"),
                    os == null ? null : string(os, "version"), featureMap));
        }
        return rules;
    }

    private static JsonArray array(JsonObject owner, String key) {
        // These three helpers return an empty array or null for a null owner, a missing key, a
        // JSON null, or, for array and object, a value of another type.
        return owner != null && owner.has(key) && owner.get(key).isJsonArray() ? owner.getAsJsonArray(key) : new JsonArray();
    }

    private static JsonObject object(JsonObject owner, String key) {
        return owner != null && owner.has(key) && owner.get(key).isJsonObject() ? owner.getAsJsonObject(key) : null;
    }

    private static String string(JsonObject owner, String key) {
        return owner != null && owner.has(key) && !owner.get(key).isJsonNull() ? owner.get(key).getAsString() : null;
    }

    private static URL url(String value) {
        try {
            // A missing or malformed URL becomes null instead of failing the whole parse.
            return value == null ? null : URI.create(value).toURL();
        } catch (MalformedURLException | IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * Applies the standard rule logic: no rules allow; otherwise the last matching rule decides,
     * and nothing matching disallows.
     */
    public static boolean allowed(List<Rule> rules, Map<String, Boolean> features) {
        if (rules == null || rules.isEmpty()) {
            return true;
        }
        // Example on macOS: [allow, disallow os=osx] ends false, while on Linux only the first
        // rule matches and the result is true. [allow os=windows] on Linux matches nothing and
        // stays false.
        boolean allowed = false;
        for (Rule rule : rules) {
            if (rule.matches(Platform.current, features)) {
                allowed = rule.allow();
            }
        }
        return allowed;
    }

    public enum Type {
        RELEASE, SNAPSHOT, OLD_BETA, OLD_ALPHA;

        static Type parse(String value) {
            try {
                // Example: "old_beta" gives OLD_BETA; null or an unknown type such as "pending"
                // gives RELEASE.
                return value == null ? RELEASE : valueOf(value.toUpperCase(Locale.ROOT));
            } catch (IllegalArgumentException e) {
                return RELEASE;
            }
        }
    }

    public record JavaVersion(int majorVersion) {
    }

    /**
     * A library; path is that of its main artifact under libraries/, null when it has none.
     */
    public record Library(String path, List<Rule> rules) {
        public boolean isAllowed(Map<String, Boolean> features) {
            return allowed(rules, features);
        }
    }

    public record Argument(List<String> values, List<Rule> rules) {
        public boolean isAllowed(Map<String, Boolean> features) {
            return allowed(rules, features);
        }
    }

    /**
     * One rule: os name ("windows", "osx", "linux"), arch ("x86" = 32-bit) and version pattern, and
     * feature flags that must all equal the launch's (a missing feature counts as false).
     */
    public record Rule(boolean allow, String osName, String osArch, String osVersion, Map<String, Boolean> features) {
        public boolean matches(Platform platform, Map<String, Boolean> launchFeatures) {
            // Maps the platform's OS to the names the JSON uses; any other OS becomes unknown and
            // so fails rules naming one of the three.
            if (osName != null && !osName.equals(switch (platform.operatingSystem()) {
                case WINDOWS -> "windows";
                case MACOS -> "osx";
                case LINUX -> "linux";
                default -> "unknown";
            })) {
                return false;
            }
            // x86 accepts any 32-bit architecture; other values are parsed and must equal the
            // platform's architecture exactly.
            if (osArch != null && !(osArch.equals("x86") ? platform.architecture().bits() == 32
                    : Platform.Architecture.parse(osArch) == platform.architecture())) {
                return false;
            }
            // find() allows a partial match, so ^10\. matches 10.0.1. The version comes from this
            // JVM's os.version property rather than from the platform argument, and the pattern is
            // compiled on each call.
            if (osVersion != null && !Pattern.compile(osVersion).matcher(System.getProperty("os.version", "")).find()) {
                return false;
            }
            for (Map.Entry<String, Boolean> feature : features.entrySet()) {
                // Example: a rule needing is_demo_user=true fails when the launch passes no such
                // key, since a missing feature reads as false.
                if (!feature.getValue().equals(launchFeatures.getOrDefault(feature.getKey(), false))) {
                    return false;
                }
            }
            return true;
        }
    }

    /**
     * The client's log configuration: the JVM argument with ${path}, and where its file comes from.
     */
    public record Logging(String argument, Downloads downloads) {
        public record Downloads(URL url) {
        }

        /**
         * One entry of the game's log: a parsed log4j event (raw is its text as shown, with any
         * stack trace), or a plain line kept in raw with a null message.
         */
        public record Log(Level level, String thread, Date timestamp, String message, String raw) {
        }
    }
}
