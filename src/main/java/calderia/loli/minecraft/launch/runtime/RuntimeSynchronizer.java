package calderia.loli.minecraft.launch.runtime;

import java.io.IOException;
import java.util.function.Consumer;

import calderia.loli.launcher.backend.runtime.RuntimeManifest;

import org.apache.logging.log4j.Logger;

/**
 * Public entry to the runtime file sync, for the loader installer.
 */
public final class RuntimeSynchronizer {
    private RuntimeSynchronizer() {
    }

    /**
     * Brings every manifest file into the game folder and records the new state; returns how many
     * files were downloaded.
     */
    public static int sync(RuntimeManifest manifest, Consumer<String> progressSink, Logger logger) throws IOException {
        RuntimeSyncExecutor.RuntimeSyncStats stats = RuntimeSyncExecutor.syncFiles(manifest, progressSink, logger);
        logger.info("Runtime {} synced: {} downloaded, {} reused, {} total",
                manifest.runtimeId(), stats.downloaded(), stats.reused(), stats.total());
        return stats.downloaded();
    }
}
