/*
 * Persists the per-file runtime snapshot that lets later syncs skip hashing, as runtime-state.json
 * in config/wlauncher under the launcher root. A missing, unreadable or malformed file reads as
 * null, which the sync treats as no prior state. Writing goes through a sibling temp file that
 * then replaces the real one, and its IOExceptions propagate to the caller.
 */
package calderia.loli.minecraft.launch.runtime;

import com.google.gson.Gson;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import calderia.loli.launcher.settings.FileSettings;
import calderia.loli.utils.files.AtomicFileSupport;

import org.apache.logging.log4j.Logger;

final class RuntimeStateStore {
    private static final Gson gson = new Gson();
    private static final String RUNTIME_STATE_FILE_NAME = "runtime-state.json";

    private RuntimeStateStore() {
    }

    static LocalRuntimeState read(Logger logger) {
        File stateFile = getStateFile();
        // A missing file means no previous sync, not an error.
        if (!stateFile.isFile()) {
            return null;
        }
        try {
            // Every exception is caught, including a top-level JSON value that is not an object,
            // so corrupt state only costs a full re-check.
            return RuntimeStateJsonSupport.fromJson(
                    JsonParser.parseString(Files.readString(stateFile.toPath(), StandardCharsets.UTF_8)).getAsJsonObject()
            );
        } catch (Exception exception) {
            if (logger != null) {
                logger.warn("Failed to read runtime state {}: {}", stateFile.getAbsolutePath(), exception.toString());
            }
            return null;
        }
    }

    static void write(LocalRuntimeState state) throws IOException {
        File stateFile = getStateFile();
        File parent = stateFile.getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }

        String json = gson.toJson(RuntimeStateJsonSupport.toJson(state));
        // The JSON is written in full to the temp file before replace runs, so a failure while
        // writing leaves the existing state file untouched; finally removes the temp file in any
        // case.
        Path temp = AtomicFileSupport.createSiblingTempFile(stateFile.toPath(), ".tmp");
        try {
            Files.writeString(temp, json, StandardCharsets.UTF_8);
            AtomicFileSupport.replace(temp, stateFile.toPath());
        } finally {
            Files.deleteIfExists(temp);
        }
    }

    private static File getStateFile() {
        return new File(new File(new File(FileSettings.standardRoot, "config"), "wlauncher"), RUNTIME_STATE_FILE_NAME);
    }
}
