package calderia.loli.launcher.backend.release;

/**
 * The platform artifacts are null when the release has none; launcherJar fits every platform.
 */
public record LauncherRelease(String version,
                              LauncherArtifact launcherJar,
                              LauncherArtifact linuxArtifact,
                              LauncherArtifact macosArtifact) {
}
