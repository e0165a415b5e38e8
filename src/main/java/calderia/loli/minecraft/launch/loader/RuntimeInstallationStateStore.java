/*
 * Records the outcome of a loader installation as a JSON snapshot in config/wlauncher under the
 * launcher root. write converts the result to JSON with a timestamp and, when present, the Java
 * runtime details, then hands it to AtomicFileSupport. An IOException is logged as a warning
 * rather than thrown.
 */
package calderia.loli.minecraft.launch.loader;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Instant;

import calderia.loli.launcher.settings.FileSettings;
import calderia.loli.minecraft.java.model.JavaRuntime;
import calderia.loli.utils.files.AtomicFileSupport;

import org.apache.logging.log4j.Logger;

final class RuntimeInstallationStateStore {
    private static final Gson gson = new Gson();
    private static final String STATE_FILE_NAME = "runtime-installation-state.json";

    private RuntimeInstallationStateStore() {
    }

    static File stateFile() {
        return new File(new File(new File(FileSettings.standardRoot, "config"), "wlauncher"), STATE_FILE_NAME);
    }

    static void write(LoaderInstallationResult result, Logger logger) {
        // A null result writes nothing and leaves any earlier state file in place.
        if (result == null) {
            return;
        }
        try {
            AtomicFileSupport.writeString(
                    stateFile().toPath(),
                    gson.toJson(toJson(result)),
                    StandardCharsets.UTF_8
            );
        } catch (IOException exception) {
            // With a null logger the failure is dropped silently.
            if (logger != null) {
                logger.warn("Failed to write runtime installation state: {}", exception.toString());
            }
        }
    }

    private static JsonObject toJson(LoaderInstallationResult result) {
        JsonObject json = new JsonObject();
        json.addProperty("writtenAt", Instant.now().toString());
        // A missing source is stored as an empty string; loader, by contrast, is dereferenced
        // directly and must be non-null.
        json.addProperty("source", result.source() == null ? "" : result.source().id());
        json.addProperty("sourceDetail", result.sourceDetail());
        json.addProperty("minecraftVersion", result.minecraftVersion());
        json.addProperty("loader", result.loader().id());
        json.addProperty("loaderVersion", result.loaderVersion());
        json.addProperty("installedVersionId", result.installedVersionId());
        JavaRuntime runtime = result.runtime();
        // The Java keys are left out entirely when no runtime is attached.
        if (runtime != null) {
            json.addProperty("javaVersion", runtime.version().toString());
            json.addProperty("javaExecutable", runtime.executable().getAbsolutePath());
        }
        return json;
    }
}
