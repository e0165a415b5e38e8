package calderia.loli.launcher.app;

import calderia.loli.minecraft.launch.loader.LoaderRuntimeTarget;

public final class LauncherBranding {
    private LauncherBranding() {
    }

    /**
     * The profile name, e.g. "NeoForge 21.1.228"; a missing loader version leaves only the loader.
     */
    public static String buildLaunchTargetName(LoaderRuntimeTarget target) {
        String loader = target.loader().displayName();
        return isBlank(target.loaderVersion()) ? loader : loader + " " + target.loaderVersion();
    }

    /**
     * The launch page's profile line, e.g. "Minecraft 1.21.1 · NeoForge 21.1.228".
     */
    public static String buildProfileSummary(LoaderRuntimeTarget target) {
        if (target == null) {
            return "";
        }
        return "Minecraft " + target.minecraftVersion() + " · " + buildLaunchTargetName(target);
    }

    private static boolean isBlank(String value) {
        return value == null || value.isBlank();
    }
}
