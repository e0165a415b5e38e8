/*
 * One release download, with its SHA-256 and size, mapped by ReleaseApi.
 */
package calderia.loli.launcher.backend.release;

public record LauncherArtifact(String name, String downloadUrl, String sha256, long size) {
}
