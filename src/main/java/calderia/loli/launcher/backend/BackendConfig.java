package calderia.loli.launcher.backend;

import calderia.loli.utils.StringValueSupport;

/**
 * Backend settings: a system property first (current name, then legacy name), then the
 * environment variable, then the default.
 */
public final class BackendConfig {
    private static final String DEFAULT_BACKEND_BASE_URL = "https://launcher.example.com";

    private BackendConfig() {
    }

    /**
     * Trailing slashes are removed, so paths such as "/auth/me" can be appended directly.
     */
    public static String backendBaseUrl() {
        return firstNonBlank(
                System.getProperty("wlauncher.backend.baseUrl"),
                System.getProperty("loli.backend.baseUrl"),
                System.getenv("WLAUNCHER_BACKEND_BASE_URL"),
                System.getenv("LOLI_BACKEND_BASE_URL"),
                DEFAULT_BACKEND_BASE_URL
        ).replaceFirst("/+$", "");
    }

    public static String yggdrasilRootUrl() {
        return backendBaseUrl() + "/yggdrasil";
    }

    public static String authlibInjectorUrl() {
        return firstNonBlank(
                System.getProperty("wlauncher.authlibInjector.url"),
                System.getProperty("loli.authlibInjector.url"),
                System.getenv("WLAUNCHER_AUTHLIB_INJECTOR_URL"),
                backendBaseUrl() + "/files/authlib-injector.jar"
        );
    }

    public static String propertyKey(String suffix) {
        return "wlauncher." + suffix;
    }

    public static String legacyPropertyKey(String suffix) {
        return "laurel." + suffix;
    }

    /**
     * Returns the first value that is neither null nor blank, trimmed, or "" when there is none.
     */
    public static String firstNonBlank(String... values) {
        String value = StringValueSupport.firstNonBlankTrimmed(values);
        return value == null ? "" : value;
    }
}
