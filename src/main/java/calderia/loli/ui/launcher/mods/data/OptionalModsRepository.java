/*
 * Assembles the optional mod list from two sources and saves enable/disable choices. load reads
 * the disabled set and adds one entry per .jar or .zip file in mods/.optional_mods under the
 * settings root. It then merges the OPTIONAL files from the backend modpack manifest.
 * canonicalIdsByAlias maps every known state key to its entry id, so a manifest file that matches
 * an existing entry extends that entry instead of duplicating it. Manifest-only entries get a name
 * derived from the file name, a default description and no icon.
 */
package calderia.loli.ui.launcher.mods.data;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import calderia.loli.launcher.backend.LauncherBackendClient;
import calderia.loli.launcher.backend.modpack.ModpackFile;
import calderia.loli.launcher.backend.modpack.ModpackManifest;
import calderia.loli.launcher.settings.FileSettings;
import calderia.loli.ui.launcher.callbacks.TranslationProvider;
import calderia.loli.ui.launcher.mods.model.OptionalModDescriptor;
import calderia.loli.ui.launcher.mods.model.OptionalModEntry;

public final class OptionalModsRepository {
    private final TranslationProvider translator;
    private final OptionalModsDescriptorService descriptorService;
    private final OptionalModsStateStore stateStore = new OptionalModsStateStore();

    public OptionalModsRepository(TranslationProvider translator) {
        this.translator = translator;
        this.descriptorService = new OptionalModsDescriptorService(translator);
    }

    /**
     * Order matters. Local files are put into the map directly without consulting aliases, and
     * only the manifest step merges through canonicalIdsByAlias.
     */
    public List<OptionalModEntry> load() throws Exception {
        Set<String> disabledMods = this.stateStore.readDisabled();
        Map<String, OptionalModEntry> entriesById = new HashMap<>();
        Map<String, String> canonicalIdsByAlias = new HashMap<>();
        loadLocalEntries(disabledMods, entriesById, canonicalIdsByAlias);
        loadManifestEntries(disabledMods, entriesById, canonicalIdsByAlias);
        return sort(entriesById.values().stream().toList());
    }

    /**
     * All of the entry's state keys are removed first, so a disable recorded under any of them is
     * cleared. When disabling, only the canonical entryId is written back.
     */
    public void setEnabled(OptionalModEntry entry, boolean enabled) throws Exception {
        Set<String> disabledMods = this.stateStore.readDisabled();
        entry.stateKeys().forEach(disabledMods::remove);
        if (!enabled) {
            disabledMods.add(entry.entryId());
        }
        this.stateStore.writeDisabled(disabledMods);
    }

    /**
     * Booleans order false before true, and reversed flips that, so enabled mods come first.
     * Within each group, entries are ordered by display name, ignoring case.
     */
    public static List<OptionalModEntry> sort(List<OptionalModEntry> entries) {
        return entries.stream()
                .sorted(Comparator
                        .comparing(OptionalModEntry::enabled).reversed()
                        .thenComparing(OptionalModEntry::displayName, String.CASE_INSENSITIVE_ORDER))
                .toList();
    }

    private void loadLocalEntries(Set<String> disabledMods, Map<String, OptionalModEntry> entriesById, Map<String, String> canonicalIdsByAlias) {
        File[] files = optionalModFiles();
        // listFiles can also return null when the directory cannot be read, so null and an empty
        // array both mean there are no local entries.
        if (files == null || files.length == 0) {
            return;
        }
        // Sorting fixes the processing order. If two files yield the same canonical id, the later
        // one in this order replaces the earlier one in entriesById.
        Arrays.sort(files, Comparator.comparing(File::getName, String.CASE_INSENSITIVE_ORDER));
        for (File sourceFile : files) {
            OptionalModDescriptor descriptor = this.descriptorService.describeOptionalModCached(sourceFile);
            List<String> stateKeys = this.descriptorService.buildStateKeys(sourceFile, descriptor);
            String canonicalEntryId = stateKeys.isEmpty() ? OptionalModNaming.normalizeEntryId(sourceFile.getName()) : stateKeys.getFirst();
            // A mod counts as disabled if any of its state keys is in the saved set, not only its
            // canonical id.
            boolean disabled = stateKeys.stream().anyMatch(disabledMods::contains);
            OptionalModEntry entry = new OptionalModEntry(
                    canonicalEntryId,
                    stateKeys,
                    descriptor.name(),
                    descriptor.version(),
                    descriptor.description(),
                    descriptor.iconImage(),
                    !disabled
            );
            entriesById.put(canonicalEntryId, entry);
            registerOptionalModAliases(canonicalIdsByAlias, entry);
        }
    }

    private File[] optionalModFiles() {
        File optionalRoot = optionalModsRoot();
        if (!optionalRoot.exists() || !optionalRoot.isDirectory()) {
            return null;
        }
        return optionalRoot.listFiles(file -> {
            if (!file.isFile()) {
                return false;
            }
            String name = file.getName().toLowerCase(Locale.ROOT);
            return name.endsWith(".jar") || name.endsWith(".zip");
        });
    }

    private void loadManifestEntries(Set<String> disabledMods, Map<String, OptionalModEntry> entriesById, Map<String, String> canonicalIdsByAlias) {
        try {
            ModpackManifest manifest = LauncherBackendClient.getModpackManifest();
            for (ModpackFile file : manifest.files()) {
                if (!"OPTIONAL".equalsIgnoreCase(file.bucket())) {
                    continue;
                }
                mergeManifestEntry(file, disabledMods, entriesById, canonicalIdsByAlias);
            }
        } catch (Exception ignored) {
            // Manifest unavailable: only the local entries are listed.
        }
    }

    private void mergeManifestEntry(ModpackFile file, Set<String> disabledMods, Map<String, OptionalModEntry> entriesById, Map<String, String> canonicalIdsByAlias) {
        String fileName = new File(file.relativePath()).getName();
        // The id comes from the normalized optionalKey if there is one, otherwise from the first
        // slug candidate of the file name, otherwise from the normalized file name itself.
        String entryId = file.optionalKey() != null && !file.optionalKey().isBlank()
                ? OptionalModNaming.normalizeEntryId(file.optionalKey())
                : OptionalModNaming.slugCandidates(fileName).stream().findFirst().orElse(OptionalModNaming.normalizeEntryId(fileName));
        String existingEntryId = canonicalIdsByAlias.get(entryId);
        // For example, if a local entry "foo" has state keys [foo, foo-mod], a manifest file keyed
        // "foo-mod" resolves to "foo", and its id is passed to withStateKey on that entry. Earlier
        // manifest entries are registered too, so a repeated manifest id merges into the first
        // one.
        if (existingEntryId != null && entriesById.containsKey(existingEntryId)) {
            OptionalModEntry existing = entriesById.get(existingEntryId);
            if (existing != null) {
                OptionalModEntry updated = existing.withStateKey(entryId);
                entriesById.put(existingEntryId, updated);
                registerOptionalModAliases(canonicalIdsByAlias, updated);
            }
            return;
        }
        OptionalModEntry entry = new OptionalModEntry(
                entryId,
                List.of(entryId),
                OptionalModNaming.displayName(fileName, file.optionalKey()),
                OptionalModNaming.version(fileName),
                this.translator.tr("ui.mods.default_description"),
                null,
                !disabledMods.contains(entryId)
        );
        entriesById.put(entryId, entry);
        registerOptionalModAliases(canonicalIdsByAlias, entry);
    }

    private File optionalModsRoot() {
        return new File(clientModsRoot(), ".optional_mods");
    }

    private File clientModsRoot() {
        return new File(FileSettings.standardRoot, "mods");
    }

    /**
     * Maps the entry's own id and each of its state keys to the entry id. A later registration
     * overwrites an earlier owner of the same alias.
     */
    private void registerOptionalModAliases(Map<String, String> aliases, OptionalModEntry entry) {
        if (aliases == null || entry == null) {
            return;
        }
        aliases.put(entry.entryId(), entry.entryId());
        entry.stateKeys().forEach(alias -> aliases.put(alias, entry.entryId()));
    }
}
