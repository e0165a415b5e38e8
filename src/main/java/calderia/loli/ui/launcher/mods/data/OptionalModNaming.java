package calderia.loli.ui.launcher.mods.data;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import calderia.loli.launcher.update.modpack.OptionalModKeyResolver;

/**
 * Ids, names and versions taken from optional mod file names. Ids use the sync's key
 * normalization, so the mods page and the modpack sync read the same disabled-mods.txt keys.
 */
public final class OptionalModNaming {
    private OptionalModNaming() {
    }

    public static String normalizeEntryId(String value) {
        return OptionalModKeyResolver.normalizeOptionalKey(value);
    }

    /**
     * Most specific first: "Foo-Bar-1.2.jar" gives ["foo-bar-1.2", "foo-bar"].
     */
    public static List<String> slugCandidates(String fileName) {
        return OptionalModKeyResolver.optionalKeyCandidates(fileName);
    }

    /**
     * Title-cased words of the optional key, or of the file name without its version:
     * "foo_bar-1.2.jar" gives "Foo Bar".
     */
    public static String displayName(String fileName, String optionalKey) {
        List<String> candidates = slugCandidates(fileName);
        String base = optionalKey != null && !optionalKey.isBlank() ? optionalKey.trim()
                : candidates.isEmpty() ? fileName : candidates.getLast();
        return Arrays.stream(base.split("[-_.\\s]+"))
                .filter(word -> !word.isEmpty())
                .map(word -> word.substring(0, 1).toUpperCase(Locale.ROOT) + word.substring(1))
                .collect(Collectors.joining(" "));
    }

    /**
     * The version suffix of the file name ("Foo-v1.2.jar" gives "1.2"), or "" when it has none.
     */
    public static String version(String fileName) {
        List<String> candidates = slugCandidates(fileName);
        if (candidates.size() < 2) {
            return "";
        }
        String baseName = fileName.trim().substring(0, candidates.getFirst().length());
        return baseName.substring(candidates.getLast().length()).replaceFirst("^[-_+ ]+[vV]?", "");
    }
}
