/*
 * Brings the local game runtime in line with a manifest: each listed file is either reused or
 * downloaded, and a new snapshot of the files now on disk is saved for the next run. The previous
 * snapshot from RuntimeStateStore decides whether size-and-timestamp checks may replace hashing.
 */
package calderia.loli.minecraft.launch.runtime;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;

import calderia.loli.launcher.backend.runtime.RuntimeFile;
import calderia.loli.launcher.backend.runtime.RuntimeManifest;

import org.apache.logging.log4j.Logger;

final class RuntimeSyncExecutor {
    /**
     * Stored in each snapshot and compared on the next sync; changing it makes older snapshots
     * count as a different runtime, forcing hash checks once.
     */
    private static final int VALIDATION_VERSION = 2;

    private RuntimeSyncExecutor() {
    }

    static RuntimeSyncStats syncFiles(
            RuntimeManifest manifest,
            Consumer<String> progressSink,
            Logger logger
    ) throws IOException {
        LocalRuntimeState localState = RuntimeStateStore.read(logger);
        boolean sameRuntime = isSameRuntimeSnapshot(manifest, localState);
        // Only files listed in this manifest enter the new snapshot, so entries for files no
        // longer listed are dropped.
        Map<String, LocalRuntimeFileState> nextStateFiles = new LinkedHashMap<>();
        int downloaded = 0;
        int reused = 0;
        int total = manifest.files().size();

        for (int index = 0; index < total; index++) {
            RuntimeFile file = manifest.files().get(index);
            // resolveTarget throws for a path outside the launcher root, aborting the sync before
            // any state is written.
            File target = RuntimeFileSupport.resolveTarget(file.relativePath());
            if (RuntimeFileSupport.canReuseFile(file, target, localState, sameRuntime)) {
                nextStateFiles.put(file.relativePath(), RuntimeFileSupport.toLocalRuntimeFileState(target));
                reused++;
                continue;
            }

            // Progress is reported only for files being downloaded, numbered from 1, so the third
            // of 40 files shows 3/40.
            progressSink.accept("Repairing game runtime " + (index + 1) + "/" + total + ": " + target.getName());
            RuntimeFileSupport.downloadRuntimeFile(file, target);
            nextStateFiles.put(file.relativePath(), RuntimeFileSupport.toLocalRuntimeFileState(target));
            downloaded++;
        }

        // Reached only when every file succeeded; a download failure throws out of the loop and
        // leaves the previous snapshot on disk.
        RuntimeStateStore.write(new LocalRuntimeState(
                manifest.runtimeId(),
                manifest.installedVersionId(),
                manifest.runtimeSha256(),
                VALIDATION_VERSION,
                nextStateFiles
        ));
        return new RuntimeSyncStats(downloaded, reused, total);
    }

    private static boolean isSameRuntimeSnapshot(RuntimeManifest manifest, LocalRuntimeState localState) {
        // The runtime hash, id and installed version id are compared ignoring case, and the
        // validation version must match exactly; any difference disables reuse of recorded
        // timestamps.
        return localState != null
                && manifest.runtimeSha256().equalsIgnoreCase(localState.runtimeSha256())
                && manifest.runtimeId().equalsIgnoreCase(localState.runtimeId())
                && manifest.installedVersionId().equalsIgnoreCase(localState.installedVersionId())
                && localState.validationVersion() == VALIDATION_VERSION;
    }

    record RuntimeSyncStats(int downloaded, int reused, int total) {
    }
}
