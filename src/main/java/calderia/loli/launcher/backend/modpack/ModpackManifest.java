/*
 * The file list that ModpackApi maps from the backend's manifest reply.
 */
package calderia.loli.launcher.backend.modpack;

import java.util.List;

public record ModpackManifest(List<ModpackFile> files) {
}
