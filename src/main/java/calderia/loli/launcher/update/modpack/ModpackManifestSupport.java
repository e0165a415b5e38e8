package calderia.loli.launcher.update.modpack;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;

import calderia.loli.launcher.backend.modpack.ModpackFile;
import calderia.loli.launcher.backend.modpack.ModpackManifest;

/**
 * Classifies manifest entries and derives what the sync compares and saves.
 */
final class ModpackManifestSupport {
    private static final String OPTIONAL_MOD_STASH_PREFIX = "mods/.optional_mods/";

    private ModpackManifestSupport() {
    }

    enum SyncMode {
        /** Kept equal to the manifest: downloaded on change, removed when dropped. */
        SYNC,
        /** Downloaded once when absent, then left to the user. */
        SEED_ONCE
    }

    /**
     * files: the manifest entries with optional mods moved into the stash and their keys
     * normalized. The signature and count cover the SYNC files only. syncRoots are the top folders
     * of SYNC files that hold no seed-once content (else the legacy auto-sync roots).
     */
    record ManifestView(List<ModpackFile> files, String autoSyncManifestSignature, int autoSyncFileCount, List<String> syncRoots) {
    }

    static ManifestView analyzeManifest(ModpackManifest manifest,
                                        List<String> legacyAutoSyncRoots,
                                        List<String> legacySeedOnceRoots) throws IOException {
        List<ModpackFile> files = new ArrayList<>();
        List<String> signatureLines = new ArrayList<>();
        Set<String> syncRoots = new TreeSet<>();
        Set<String> seedOnceRoots = new HashSet<>(legacySeedOnceRoots);
        for (ModpackFile original : manifest.files() == null ? List.<ModpackFile>of() : manifest.files()) {
            ModpackFile file = isOptional(original) ? toStash(original) : original;
            files.add(file);
            String relativePath = ModpackFileSupport.normalizeRelativePath(file.relativePath());
            int slash = relativePath.indexOf('/');
            String root = slash < 0 ? null : relativePath.substring(0, slash);
            if (syncModeOf(file, legacyAutoSyncRoots, legacySeedOnceRoots) == SyncMode.SYNC) {
                signatureLines.add(relativePath + ":" + file.sha256().toLowerCase(Locale.ROOT));
                if (root != null) {
                    syncRoots.add(root);
                }
            } else if (root != null) {
                seedOnceRoots.add(root);
            }
        }
        syncRoots.removeAll(seedOnceRoots);
        signatureLines.sort(null);
        return new ManifestView(
                List.copyOf(files),
                ModpackFileSupport.calculateSha256(String.join("\n", signatureLines)),
                signatureLines.size(),
                syncRoots.isEmpty() ? List.copyOf(legacyAutoSyncRoots) : List.copyOf(syncRoots));
    }

    /**
     * The bucket decides; without a known bucket, a path under a legacy seed-once root (and not
     * under an auto-sync root) is SEED_ONCE and everything else SYNC. Optional mods are SYNC files
     * in their stash.
     */
    static SyncMode syncModeOf(ModpackFile file, List<String> legacyAutoSyncRoots, List<String> legacySeedOnceRoots) {
        String bucket = file.bucket() == null ? "" : file.bucket().trim().toLowerCase(Locale.ROOT).replace('-', '_');
        return switch (bucket) {
            case "sync", "optional" -> SyncMode.SYNC;
            case "seed_once" -> SyncMode.SEED_ONCE;
            default -> !ModpackFileSupport.isWithinManagedRoots(file.relativePath(), legacyAutoSyncRoots)
                    && ModpackFileSupport.isWithinManagedRoots(file.relativePath(), legacySeedOnceRoots)
                    ? SyncMode.SEED_ONCE : SyncMode.SYNC;
        };
    }

    static List<String> collectOptionalKeys(List<ModpackFile> files) {
        return files.stream()
                .map(file -> OptionalModKeyResolver.normalizeOptionalKey(file.optionalKey()))
                .filter(key -> !key.isBlank())
                .distinct()
                .sorted()
                .toList();
    }

    static List<OptionalFileState> collectOptionalFiles(List<ModpackFile> files) {
        return files.stream()
                .filter(file -> !OptionalModKeyResolver.normalizeOptionalKey(file.optionalKey()).isBlank())
                .map(file -> new OptionalFileState(
                        ModpackFileSupport.normalizeRelativePath(file.relativePath()),
                        OptionalModKeyResolver.normalizeOptionalKey(file.optionalKey())))
                .toList();
    }

    private static boolean isOptional(ModpackFile file) {
        return "optional".equalsIgnoreCase(file.bucket())
                || ModpackFileSupport.normalizeRelativePath(file.relativePath()).startsWith(OPTIONAL_MOD_STASH_PREFIX);
    }

    /**
     * "mods/foo.jar" becomes "mods/.optional_mods/foo.jar"; a missing key comes from the file name.
     */
    private static ModpackFile toStash(ModpackFile file) {
        String relativePath = ModpackFileSupport.normalizeRelativePath(file.relativePath());
        String fileName = new File(relativePath).getName();
        String stashPath = relativePath.startsWith(OPTIONAL_MOD_STASH_PREFIX) ? relativePath : OPTIONAL_MOD_STASH_PREFIX + fileName;
        String key = OptionalModKeyResolver.normalizeOptionalKey(file.optionalKey());
        return new ModpackFile(stashPath, file.sha256(), file.downloadUrl(), file.bucket(),
                key.isBlank() ? OptionalModKeyResolver.firstOptionalKeyCandidate(fileName) : key, file.disabledByDefault());
    }
}
