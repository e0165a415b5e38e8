/*
 * Stores disabled optional mod ids as a sorted, newline-separated UTF-8 text file at
 * config/optionalmods/disabled-mods.txt under the settings root.
 */
package calderia.loli.ui.launcher.mods.data;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

import calderia.loli.launcher.settings.FileSettings;

public final class OptionalModsStateStore {
    private final File disabledModsFile = new File(
            new File(new File(FileSettings.standardRoot, "config"), "optionalmods"),
            "disabled-mods.txt"
    );

    /**
     * A missing file yields an empty mutable HashSet, which setEnabled then edits. Lines are
     * trimmed and normalized, and blank results are dropped.
     */
    public Set<String> readDisabled() throws Exception {
        if (!this.disabledModsFile.exists()) {
            return new HashSet<>();
        }
        return Files.readAllLines(this.disabledModsFile.toPath(), StandardCharsets.UTF_8).stream()
                .map(String::trim)
                .map(OptionalModNaming::normalizeEntryId)
                .filter(value -> !value.isBlank())
                .collect(Collectors.toCollection(HashSet::new));
    }

    /**
     * Parent folders are created on demand. An empty set writes an empty file rather than deleting
     * it, and non-empty content gets a trailing newline.
     */
    public void writeDisabled(Set<String> disabledMods) throws Exception {
        Files.createDirectories(this.disabledModsFile.getParentFile().toPath());
        String content = disabledMods.stream()
                .map(OptionalModNaming::normalizeEntryId)
                .sorted()
                .collect(Collectors.joining("\n"));
        if (!content.isBlank()) {
            content = content + "\n";
        }
        Files.writeString(this.disabledModsFile.toPath(), content, StandardCharsets.UTF_8);
    }
}
