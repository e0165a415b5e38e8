/*
 * Builds the card data for each optional mod jar: a name, version, description and icon, plus the
 * keys under which its enabled state may be stored. Values come from the jar's metadata through
 * Modification. If that throws, the name and version come from the file name, the description is
 * the translated default, and no mod id is kept. Both public methods go through described, which
 * keeps one entry per absolute path in a concurrent map. An entry is reused only while the file's
 * length and last-modified time still match, so a changed file is parsed again.
 */
package calderia.loli.ui.launcher.mods.data;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javafx.scene.image.Image;

import calderia.loli.minecraft.client.resources.Modification;
import calderia.loli.ui.launcher.callbacks.TranslationProvider;
import calderia.loli.ui.launcher.mods.model.OptionalModDescriptor;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Describes optional mod files from their mod metadata (read by Modification), falling back to
 * the file name. Results are cached per file until its size or modification time changes.
 */
public final class OptionalModsDescriptorService {
    private static final Logger logger = LogManager.getLogger(OptionalModsDescriptorService.class);

    /**
     * One cache entry: the file's length and timestamp at parse time (used to detect a stale
     * entry), the descriptor, and the declared mod id, which is null when the metadata could not
     * be read.
     */
    private record Described(long length, long lastModified, OptionalModDescriptor descriptor, String modId) {
    }

    private final TranslationProvider translator;
    private final Map<String, Described> cache = new ConcurrentHashMap<>();

    public OptionalModsDescriptorService(TranslationProvider translator) {
        this.translator = translator;
    }

    public OptionalModDescriptor describeOptionalModCached(File file) {
        return described(file).descriptor();
    }

    /**
     * The file name's key candidates (the first is the key the sync falls back to), then the mod
     * id the jar declares.
     */
    public List<String> buildStateKeys(File file, OptionalModDescriptor descriptor) {
        List<String> keys = new ArrayList<>(OptionalModNaming.slugCandidates(file.getName()));
        // The declared id is added after the file-name candidates, so those keep their order and
        // the first one stays first; it is added only if it is not blank and not already among
        // them.
        String modId = OptionalModNaming.normalizeEntryId(described(file).modId());
        if (!modId.isBlank() && !keys.contains(modId)) {
            keys.add(modId);
        }
        return List.copyOf(keys);
    }

    private Described described(File file) {
        Described cached = this.cache.get(file.getAbsolutePath());
        // A hit needs both size and timestamp to match. Two threads missing at once may both parse
        // the file; the later put simply replaces the earlier entry.
        if (cached != null && cached.length() == file.length() && cached.lastModified() == file.lastModified()) {
            return cached;
        }
        Described described = describe(file);
        this.cache.put(file.getAbsolutePath(), described);
        return described;
    }

    private Described describe(File file) {
        String fileName = file.getName();
        // The fallbacks are computed before parsing so both the success and the failure branch can
        // use them.
        String name = OptionalModNaming.displayName(fileName, null);
        String version = OptionalModNaming.version(fileName);
        String description = this.translator.tr("ui.mods.default_description");
        try {
            Modification mod = new Modification(file);
            // Each field falls back on its own. For example, a jar that declares a name but a
            // blank description shows its own name with the translated default description.
            return new Described(file.length(), file.lastModified(), new OptionalModDescriptor(
                    blankOr(mod.name(), name),
                    blankOr(mod.version(), version),
                    blankOr(mod.description(), description),
                    icon(file, mod.logoFile())), mod.id());
        } catch (Exception e) {
            // Any failure, such as missing metadata or an unreadable archive, degrades to the
            // file-name descriptor with no icon and a null mod id; it is logged only at debug
            // level.
            logger.debug("No mod metadata in {}: {}", fileName, e.getMessage());
            return new Described(file.length(), file.lastModified(), new OptionalModDescriptor(name, version, description, null), null);
        }
    }

    private static Image icon(File file, String logoFile) {
        if (logoFile == null || logoFile.isBlank()) {
            return null;
        }
        try (ZipFile zip = new ZipFile(file)) {
            // Zip entry names have no leading slash, so a logo path such as "/assets/logo.png" is
            // looked up as "assets/logo.png".
            ZipEntry entry = zip.getEntry(logoFile.startsWith("/") ? logoFile.substring(1) : logoFile);
            if (entry == null) {
                return null;
            }
            try (InputStream input = zip.getInputStream(entry)) {
                // The bytes are read fully before the Image is built, so the image does not depend
                // on the zip stream closed on return; an image that failed to decode yields no
                // icon.
                Image image = new Image(new ByteArrayInputStream(input.readAllBytes()));
                return image.isError() ? null : image;
            }
        } catch (Exception e) {
            // Any error while opening the archive or reading the logo leaves the mod without an
            // icon instead of failing the whole descriptor.
            return null;
        }
    }

    private static String blankOr(String value, String fallback) {
        // Null and whitespace-only values take the fallback; other values are returned trimmed.
        return value == null || value.isBlank() ? fallback : value.trim();
    }
}
