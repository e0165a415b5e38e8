/*
 * Persists the local modpack state as JSON in `config/wlauncher/modpack-state.json`, and the
 * disabled optional-mod keys as a line-per-key text file in
 * `config/optionalmods/disabled-mods.txt`. Both files are written through the atomic writer after
 * their parent directories are created. Keys are lowercased on both read and write, so comparisons
 * against them should use lowercase keys. A missing or unreadable state file reads as null, which
 * callers treat as "never synced".
 */
package calderia.loli.launcher.update.modpack;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;

import calderia.loli.launcher.settings.FileSettings;
import calderia.loli.utils.functions.ExceptionUtils;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class ModpackStateStore {

    private static final Logger logger = LogManager.getLogger(ModpackStateStore.class);
    private static final Gson gson = new Gson();

    private ModpackStateStore() {
    }

    /**
     * Returns null both when the file is absent and when reading or JSON parsing fails; the
     * failure is only logged, not thrown.
     */
    static LocalModpackState readLocalState() {
        File stateFile = localStateFile();
        if (!stateFile.isFile()) {
            return null;
        }

        try {
            return gson.fromJson(Files.readString(stateFile.toPath(), StandardCharsets.UTF_8), LocalModpackState.class);
        } catch (IOException | JsonSyntaxException e) {
            logger.warn("Failed to read local modpack state: {}", ExceptionUtils.getMessages(e));
            return null;
        }
    }

    static void writeLocalState(LocalModpackState state) throws IOException {
        File stateFile = localStateFile();
        File parent = stateFile.getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }

        ModpackFileSupport.writeStringAtomically(stateFile, gson.toJson(state));
    }

    /**
     * An absent file yields an empty mutable set. Each line is trimmed and lowercased, and blank
     * lines are dropped, so `  Shaders ` and `shaders` collapse to one key.
     */
    static Set<String> readLocalDisabledOptionalMods() throws IOException {
        File file = localDisabledOptionalModsFile();
        if (!file.exists()) {
            return new HashSet<>();
        }

        return Files.readAllLines(file.toPath(), StandardCharsets.UTF_8).stream()
                .map(String::trim)
                .map(value -> value.toLowerCase(Locale.ROOT))
                .filter(value -> !value.isBlank())
                .collect(Collectors.toCollection(HashSet::new));
    }

    static void writeLocalDisabledOptionalMods(Set<String> disabledMods) throws IOException {
        File file = localDisabledOptionalModsFile();
        File parent = file.getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }

        // Sorted lowercase output keeps the file stable between runs; for example, {"B", "a"} is
        // written as `a\nb\n`.
        String content = disabledMods.stream()
                .map(value -> value.toLowerCase(Locale.ROOT))
                .sorted()
                .collect(Collectors.joining("\n"));
        // An empty set writes an empty file rather than a lone newline.
        if (!content.isBlank()) {
            content += "\n";
        }
        ModpackFileSupport.writeStringAtomically(file, content);
    }

    private static File localStateFile() {
        // This path must stay equal to `MODPACK_STATE_FILE` in `ModpackSynchronizer`, which
        // exempts it from cleanup by that string.
        return new File(new File(new File(FileSettings.standardRoot, "config"), "wlauncher"), "modpack-state.json");
    }

    private static File localDisabledOptionalModsFile() {
        return new File(new File(new File(FileSettings.standardRoot, "config"), "optionalmods"), "disabled-mods.txt");
    }
}
