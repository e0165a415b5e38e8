package calderia.loli.launcher.app;

/**
 * The running launcher's version, from {@link LauncherBuildInfo}.
 */
public final class LauncherMetadata {
    public static final String version = LauncherBuildInfo.versionString;

    private LauncherMetadata() {
    }
}
