/*
 * Records a synced runtime's ids, checksum, validation version and per-file states, keyed by path.
 */
package calderia.loli.minecraft.launch.runtime;

import java.util.Map;

record LocalRuntimeState(
        String runtimeId,
        String installedVersionId,
        String runtimeSha256,
        int validationVersion,
        Map<String, LocalRuntimeFileState> files
) {
}
