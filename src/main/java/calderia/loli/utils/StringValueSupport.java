package calderia.loli.utils;

public final class StringValueSupport {
    private StringValueSupport() {
    }

    /**
     * The first value that is not null or blank, trimmed; null when there is none.
     */
    public static String firstNonBlankTrimmed(String... values) {
        for (String value : values) {
            if (value != null && !value.isBlank()) {
                return value.trim();
            }
        }
        return null;
    }
}
