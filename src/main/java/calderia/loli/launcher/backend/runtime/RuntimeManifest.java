/*
 * The runtime description that RuntimeApi reads, with its file list.
 */
package calderia.loli.launcher.backend.runtime;

import java.util.List;

public record RuntimeManifest(String runtimeId, String installedVersionId, String runtimeSha256, List<RuntimeFile> files) {
}
