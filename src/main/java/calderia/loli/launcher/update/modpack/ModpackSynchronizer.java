/*
 * Drives a full modpack update and prepares files for launch. `sync` fetches the manifest, records
 * newly introduced default-disabled optional mods, downloads or verifies files through
 * `ModpackSyncExecutor`, deletes stale tracked files, saves the new state, and then runs the same
 * runtime preparation that `prepareRuntime` performs before launch. Runtime preparation copies
 * enabled optional mods out of the `mods/.optional_mods/` stash into `mods/`, deletes disabled
 * ones, and removes untracked files under the sync roots. `inspectBuildStatus` only compares the
 * stored manifest signature and tracked files with the remote manifest, without changing anything.
 */
package calderia.loli.launcher.update.modpack;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import calderia.loli.launcher.backend.LauncherBackendClient;
import calderia.loli.launcher.backend.modpack.ModpackFile;
import calderia.loli.launcher.backend.modpack.ModpackManifest;

public final class ModpackSynchronizer {

    /**
     * These legacy root lists are passed to manifest analysis and to sync-mode selection. The
     * auto-sync list also serves as the cleanup root when the saved state has no sync roots.
     */
    private static final List<String> LEGACY_AUTO_SYNC_ROOTS = List.of("mods");
    private static final List<String> LEGACY_SEED_ONCE_ROOTS = List.of("config", "defaultconfigs", "resourcepacks", "shaderpacks");
    /**
     * Because this list is empty, no path is spared from cleanup by prefix; only manifest and
     * allowed generated paths are kept.
     */
    private static final List<String> PRESERVED_RUNTIME_PREFIXES = List.of();
    private static final String OPTIONAL_MOD_STASH_PREFIX = "mods/.optional_mods/";
    /**
     * These two paths must match the locations `ModpackStateStore` writes to, because they are
     * exempted from cleanup by exact string comparison.
     */
    private static final String OPTIONAL_MODS_DISABLED_FILE = "config/optionalmods/disabled-mods.txt";
    private static final String MODPACK_STATE_FILE = "config/wlauncher/modpack-state.json";

    private ModpackSynchronizer() {
    }

    /**
     * Without a usable stored signature, the result reports that an update is required and places
     * the manifest's auto-sync file count in the missing-files slot. For example, a first run
     * against 40 auto-sync files gives (true, false, 0, 40).
     */
    public static BuildStatus inspectBuildStatus() throws IOException {
        ModpackManifest manifest = LauncherBackendClient.getModpackManifest();
        ModpackManifestSupport.ManifestView manifestView = ModpackManifestSupport.analyzeManifest(manifest, LEGACY_AUTO_SYNC_ROOTS, LEGACY_SEED_ONCE_ROOTS);
        String autoSyncManifestSignature = manifestView.autoSyncManifestSignature();
        LocalModpackState localState = ModpackStateStore.readLocalState();
        List<TrackedFileState> trackedFiles = localState == null || localState.files() == null ? List.of() : localState.files();
        int autoSyncFileCount = manifestView.autoSyncFileCount();

        if (localState == null || localState.manifestSha256() == null || localState.manifestSha256().isBlank()) {
            return new BuildStatus(true, false, trackedFiles.size(), autoSyncFileCount);
        }

        int missingFiles = TrackedFileStateSupport.countMissingTrackedFiles(trackedFiles);
        // The stored `manifestSha256` field holds the auto-sync signature written by `sync`, so
        // any change to the auto-sync part of the manifest forces an update. A ready status
        // requires both an unchanged signature and zero missing tracked files.
        boolean manifestChanged = !autoSyncManifestSignature.equalsIgnoreCase(localState.manifestSha256());
        boolean requiresUpdate = manifestChanged || missingFiles > 0;
        return new BuildStatus(requiresUpdate, !requiresUpdate, trackedFiles.size(), missingFiles);
    }

    public static SyncSummary sync(Consumer<String> statusConsumer) throws IOException {
        ModpackManifest manifest = LauncherBackendClient.getModpackManifest();
        ModpackManifestSupport.ManifestView manifestView = ModpackManifestSupport.analyzeManifest(manifest, LEGACY_AUTO_SYNC_ROOTS, LEGACY_SEED_ONCE_ROOTS);
        List<ModpackFile> manifestFiles = manifestView.files();
        String autoSyncManifestSignature = manifestView.autoSyncManifestSignature();
        List<String> syncRoots = manifestView.syncRoots();

        LocalModpackState localState = ModpackStateStore.readLocalState();
        Map<String, TrackedFileState> previousTrackedFiles = indexTrackedFiles(localState);
        Set<String> seededPaths = restoreSeededPaths(localState);

        // This must run before runtime preparation, which reads the disabled-mods file written
        // here. It also uses the previous state's optional keys, so it has to see the state before
        // it is overwritten.
        seedOptionalDefaults(manifestFiles, localState);
        ModpackSyncExecutor.SyncResult syncResult = ModpackSyncExecutor.synchronizeManifestFiles(
                manifestFiles,
                previousTrackedFiles,
                seededPaths,
                statusConsumer,
                LEGACY_AUTO_SYNC_ROOTS,
                LEGACY_SEED_ONCE_ROOTS);
        Map<String, TrackedFileState> nextTrackedFiles = syncResult.nextTrackedFiles();

        // The comparison is against the old tracked map, so a file that left the manifest is
        // deleted here before the new state forgets it.
        int removed = ModpackSyncExecutor.removeStaleTrackedFiles(previousTrackedFiles, nextTrackedFiles, syncRoots);

        LocalModpackState nextState = buildLocalState(
                autoSyncManifestSignature,
                manifestFiles,
                nextTrackedFiles,
                seededPaths,
                syncRoots);
        // State is saved before runtime preparation, so a failure in the optional-mod step still
        // leaves a recorded sync.
        ModpackStateStore.writeLocalState(nextState);
        LocalRuntimeSummary runtimeSummary = prepareLocalRuntime(nextState, statusConsumer);
        removed += runtimeSummary.removedUnexpectedFiles();

        // Downloads of both sync and seed-once files count toward this message; removals alone
        // still report "up to date".
        statusConsumer.accept(syncResult.downloaded() > 0 ? "Build synced." : "Build is up to date.");
        return new SyncSummary(syncResult.downloaded(), syncResult.skipped(), removed);
    }

    private static Map<String, TrackedFileState> indexTrackedFiles(LocalModpackState localState) {
        Map<String, TrackedFileState> trackedFiles = new HashMap<>();
        if (localState == null || localState.files() == null) {
            return trackedFiles;
        }
        // If two entries share a relative path, the later one wins.
        localState.files().forEach(file -> trackedFiles.put(file.relativePath(), file));
        return trackedFiles;
    }

    private static Set<String> restoreSeededPaths(LocalModpackState localState) {
        Set<String> seededPaths = new HashSet<>();
        if (localState == null || localState.seededPaths() == null) {
            return seededPaths;
        }
        localState.seededPaths().stream()
                .filter(value -> value != null && !value.isBlank())
                .map(ModpackFileSupport::normalizeRelativePath)
                .forEach(seededPaths::add);
        return seededPaths;
    }

    private static LocalModpackState buildLocalState(String manifestSignature,
                                                     List<ModpackFile> manifestFiles,
                                                     Map<String, TrackedFileState> nextTrackedFiles,
                                                     Set<String> seededPaths,
                                                     List<String> syncRoots) {
        // Seeded paths and roots are sorted for a stable JSON layout. The tracked files follow the
        // `HashMap` iteration order.
        return new LocalModpackState(
                manifestSignature,
                new ArrayList<>(nextTrackedFiles.values()),
                ModpackManifestSupport.collectOptionalKeys(manifestFiles),
                ModpackManifestSupport.collectOptionalFiles(manifestFiles),
                seededPaths.stream().sorted().toList(),
                syncRoots.stream().sorted().toList());
    }

    /**
     * Requires a prior successful sync. Without a stored signature, nothing is touched and the
     * result reports not ready with zero counts.
     */
    public static LocalRuntimeSummary prepareRuntime(Consumer<String> statusConsumer) throws IOException {
        LocalModpackState localState = ModpackStateStore.readLocalState();
        if (localState == null || localState.manifestSha256() == null || localState.manifestSha256().isBlank()) {
            statusConsumer.accept("Build update required before launch.");
            return new LocalRuntimeSummary(false, 0, 0, 0);
        }
        return prepareLocalRuntime(localState, statusConsumer);
    }

    /**
     * Only keys missing from the previous state's optional keys are considered, so a
     * default-disabled mod is added to the disabled set once. For example, on the first sync
     * `shaders` is disabled; if the user then re-enables it, later syncs see `shaders` as known
     * and leave it enabled.
     */
    private static void seedOptionalDefaults(List<ModpackFile> manifestFiles, LocalModpackState localState) throws IOException {
        Set<String> disabledMods = ModpackStateStore.readLocalDisabledOptionalMods();
        Set<String> knownOptionalKeys = new HashSet<>();
        if (localState != null && localState.optionalKeys() != null) {
            localState.optionalKeys().stream()
                    .filter(value -> value != null && !value.isBlank())
                    .map(value -> value.toLowerCase(Locale.ROOT))
                    .forEach(knownOptionalKeys::add);
        }

        boolean changed = false;
        for (ModpackFile file : manifestFiles) {
            String optionalKey = file.optionalKey();
            if (optionalKey == null || optionalKey.isBlank()) {
                continue;
            }

            String normalizedKey = optionalKey.toLowerCase(Locale.ROOT);
            // `Set.add` returns false for a key already present, so the file is rewritten only
            // when a new key is actually added.
            if (!knownOptionalKeys.contains(normalizedKey) && file.disabledByDefault() && disabledMods.add(normalizedKey)) {
                changed = true;
            }
        }

        if (changed) {
            ModpackStateStore.writeLocalDisabledOptionalMods(disabledMods);
        }
    }

    private static LocalRuntimeSummary prepareLocalRuntime(LocalModpackState localState,
                                                           Consumer<String> statusConsumer) throws IOException {
        Set<String> disabledMods = ModpackStateStore.readLocalDisabledOptionalMods();
        Map<String, String> optionalKeysByRelativePath = new HashMap<>();
        if (localState.optionalFiles() != null) {
            for (OptionalFileState optionalFile : localState.optionalFiles()) {
                if (optionalFile != null && optionalFile.relativePath() != null && !optionalFile.relativePath().isBlank()) {
                    // A stash path maps to its normalized optional key. Stash files without an
                    // entry fall back to a key derived from the file name below.
                    optionalKeysByRelativePath.put(
                            optionalFile.relativePath(),
                            OptionalModKeyResolver.normalizeOptionalKey(optionalFile.optionalKey()));
                }
            }
        }

        // Every tracked path, including stash files under `mods/.optional_mods/`, is kept during
        // cleanup.
        Set<String> manifestPaths = localState.files() == null
                ? new HashSet<>()
                : localState.files().stream()
                .map(TrackedFileState::relativePath)
                .filter(value -> value != null && !value.isBlank())
                .collect(Collectors.toCollection(HashSet::new));

        Set<String> allowedGeneratedPaths = new HashSet<>();
        allowedGeneratedPaths.add(OPTIONAL_MODS_DISABLED_FILE);
        allowedGeneratedPaths.add(MODPACK_STATE_FILE);

        int activatedOptionalMods = 0;
        int removedDisabledOptionalMods = 0;

        // Optional mods live in a stash folder and are copied into mods/ only while enabled
        for (TrackedFileState trackedFile : localState.files() == null ? List.<TrackedFileState>of() : localState.files()) {
            String relativePath = trackedFile.relativePath();
            if (relativePath == null || !relativePath.startsWith(OPTIONAL_MOD_STASH_PREFIX)) {
                continue;
            }

            File source = ModpackFileSupport.resolveManagedFile(relativePath);
            // The active copy flattens the stash layout: `mods/.optional_mods/x/a.jar` becomes
            // `mods/a.jar`.
            String activeRelativePath = "mods/" + source.getName();
            File target = ModpackFileSupport.resolveManagedFile(activeRelativePath);

            String optionalKey = optionalKeysByRelativePath.getOrDefault(
                    relativePath,
                    OptionalModKeyResolver.firstOptionalKeyCandidate(source.getName()));
            // A mod with no resolvable key is always enabled. Otherwise it is enabled unless its
            // key appears in the lowercased disabled set.
            boolean enabled = optionalKey == null || optionalKey.isBlank() || !disabledMods.contains(optionalKey);

            if (enabled) {
                // Registering the active copy here is what stops the cleanup below from deleting
                // it as an untracked file in `mods/`.
                allowedGeneratedPaths.add(activeRelativePath);
                if (ModpackFileSupport.copyIfChanged(source, target)) {
                    activatedOptionalMods += 1;
                    statusConsumer.accept("Applying optional mods: " + source.getName());
                }
            } else {
                if (Files.deleteIfExists(target.toPath())) {
                    removedDisabledOptionalMods += 1;
                    ModpackFileSupport.pruneEmptyParents(target.getParentFile());
                }
            }
        }

        // States saved without sync roots fall back to cleaning only `mods`.
        List<String> managedSyncRoots = localState.syncRoots() == null || localState.syncRoots().isEmpty()
                ? LEGACY_AUTO_SYNC_ROOTS
                : localState.syncRoots();
        int removedUnexpectedFiles = ModpackFileSupport.removeUnexpectedManagedFiles(
                manifestPaths,
                allowedGeneratedPaths,
                managedSyncRoots,
                PRESERVED_RUNTIME_PREFIXES);

        return new LocalRuntimeSummary(true, activatedOptionalMods, removedDisabledOptionalMods, removedUnexpectedFiles);
    }

    public record SyncSummary(int downloaded, int skipped, int removed) {
    }

    public record BuildStatus(boolean requiresUpdate, boolean ready, int trackedFiles, int missingFiles) {
    }

    public record LocalRuntimeSummary(
            boolean ready,
            int activatedOptionalMods,
            int removedDisabledOptionalMods,
            int removedUnexpectedFiles) {
    }
}
