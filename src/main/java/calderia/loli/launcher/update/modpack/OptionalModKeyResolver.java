package calderia.loli.launcher.update.modpack;

import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * The one normalization of optional-mod keys, shared by the sync and the mods page. Keys are
 * stored in config/optionalmods/disabled-mods.txt.
 */
public final class OptionalModKeyResolver {
    private static final Pattern ARCHIVE_EXTENSION = Pattern.compile("\\.(jar|zip)$");
    private static final Pattern VERSION_SUFFIX = Pattern.compile("[-_+ ]+v?\\d.*$");

    private OptionalModKeyResolver() {
    }

    /**
     * Trimmed and lowercased; null becomes "".
     */
    public static String normalizeOptionalKey(String value) {
        return value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
    }

    /**
     * Keys a jar's file name may stand for, most specific first: "Foo-Bar-1.2.jar" gives
     * ["foo-bar-1.2", "foo-bar"].
     */
    public static List<String> optionalKeyCandidates(String fileName) {
        String baseName = ARCHIVE_EXTENSION.matcher(normalizeOptionalKey(fileName)).replaceFirst("");
        return Stream.of(baseName, VERSION_SUFFIX.matcher(baseName).replaceFirst(""))
                .filter(value -> !value.isBlank())
                .distinct()
                .toList();
    }

    /**
     * Null when the name gives no key.
     */
    public static String firstOptionalKeyCandidate(String fileName) {
        List<String> candidates = optionalKeyCandidates(fileName);
        return candidates.isEmpty() ? null : candidates.getFirst();
    }
}
