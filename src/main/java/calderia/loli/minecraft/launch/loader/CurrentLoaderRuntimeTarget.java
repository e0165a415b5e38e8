/*
 * Determines which Minecraft version, mod loader, loader version and installed version id to run.
 * Each value is taken from firstNonBlankTrimmed over candidates in the order written:
 * wlauncher-named system properties, then loli-named ones, then the matching environment
 * variables, then a built-in fallback. The fallbacks for the loader version and the installed id
 * apply only when the resolved loader is the default one.
 */
package calderia.loli.minecraft.launch.loader;

import static calderia.loli.utils.StringValueSupport.firstNonBlankTrimmed;

final class CurrentLoaderRuntimeTarget {
    /**
     * Fallback target; its loader version and installed version id are offered only while the
     * resolved loader equals its loader.
     */
    private static final LoaderRuntimeTarget DEFAULT_TARGET = new LoaderRuntimeTarget(
            "1.21.1",
            GameLoader.NEOFORGE,
            "21.1.228",
            "neoforge-21.1.228"
    );

    private CurrentLoaderRuntimeTarget() {
    }

    static LoaderRuntimeTarget current() {
        String minecraftVersion = firstNonBlankTrimmed(
                System.getProperty("wlauncher.minecraft.version"),
                System.getProperty("loli.minecraft.version"),
                System.getenv("WLAUNCHER_MINECRAFT_VERSION"),
                System.getenv("LOLI_MINECRAFT_VERSION"),
                DEFAULT_TARGET.minecraftVersion()
        );
        // No default sits among the candidates here; the default target's loader is supplied
        // through parseOrDefault instead.
        GameLoader loader = GameLoader.parseOrDefault(
                firstNonBlankTrimmed(
                        System.getProperty("wlauncher.loader"),
                        System.getProperty("loli.loader"),
                        System.getenv("WLAUNCHER_LOADER"),
                        System.getenv("LOLI_LOADER")
                ),
                DEFAULT_TARGET.loader()
        );
        // Forge-specific names are consulted only when the loader resolved to FORGE, and the
        // default version is offered only for the default loader. For example, FORGE with no
        // version variables set leaves no non-null candidate at all.
        String loaderVersion = firstNonBlankTrimmed(
                System.getProperty("wlauncher.loader.version"),
                System.getProperty("loli.loader.version"),
                System.getenv("WLAUNCHER_LOADER_VERSION"),
                System.getenv("LOLI_LOADER_VERSION"),
                loader == GameLoader.FORGE ? firstNonBlankTrimmed(
                        System.getProperty("wlauncher.forge.version"),
                        System.getProperty("loli.forge.version"),
                        System.getenv("WLAUNCHER_FORGE_VERSION"),
                        System.getenv("LOLI_FORGE_VERSION")
                ) : null,
                loader == DEFAULT_TARGET.loader() ? DEFAULT_TARGET.loaderVersion() : null
        );
        // Same rule as the loader version: choosing a non-default loader without naming an
        // installed version leaves no fallback.
        String installedVersionId = firstNonBlankTrimmed(
                System.getProperty("wlauncher.installed.version.id"),
                System.getProperty("loli.installed.version.id"),
                System.getenv("WLAUNCHER_INSTALLED_VERSION_ID"),
                System.getenv("LOLI_INSTALLED_VERSION_ID"),
                loader == DEFAULT_TARGET.loader() ? DEFAULT_TARGET.installedVersionId() : null
        );
        return new LoaderRuntimeTarget(minecraftVersion, loader, loaderVersion, installedVersionId);
    }
}
