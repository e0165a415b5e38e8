/*
 * Applies a modpack manifest to disk and reports what changed. For each manifest file it picks a
 * sync mode. SYNC files are verified through tracked metadata or a full hash, and downloaded only
 * when both checks fail. SEED_ONCE files are fetched once and then left to the user. Downloads go
 * to a `.part` sibling, are hash-checked, and only then replace the target. The tracked-file map
 * built here is later compared with the previous one by `removeStaleTrackedFiles` to delete files
 * that dropped out of the manifest.
 */
package calderia.loli.launcher.update.modpack;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import calderia.loli.launcher.backend.LauncherBackendClient;
import calderia.loli.launcher.backend.modpack.ModpackFile;
import calderia.loli.utils.files.AtomicFileSupport;

public final class ModpackSyncExecutor {

    private ModpackSyncExecutor() {
    }

    /**
     * `seededPaths` is mutated in place and is the caller's record of seed-once files. SEED_ONCE
     * entries never enter `nextTrackedFiles`, so only SYNC files are tracked. Any download failure
     * propagates and aborts the whole loop.
     */
    static SyncResult synchronizeManifestFiles(List<ModpackFile> manifestFiles,
                                               Map<String, TrackedFileState> previousTrackedFiles,
                                               Set<String> seededPaths,
                                               Consumer<String> statusConsumer,
                                               List<String> legacyAutoSyncRoots,
                                               List<String> legacySeedOnceRoots) throws IOException {
        Map<String, TrackedFileState> nextTrackedFiles = new HashMap<>();
        int downloaded = 0;
        int skipped = 0;
        int total = manifestFiles.size();
        int index = 0;

        for (ModpackFile file : manifestFiles) {
            // The status counter uses the position among all manifest files, so a seed-once entry
            // still advances it, as in "Syncing mods 3/10".
            index += 1;
            String relativePath = ModpackFileSupport.normalizeRelativePath(file.relativePath());
            File target = ModpackFileSupport.resolveManagedFile(relativePath);

            ModpackManifestSupport.SyncMode mode = ModpackManifestSupport.syncModeOf(file, legacyAutoSyncRoots, legacySeedOnceRoots);
            switch (mode) {
                case SYNC -> {
                    statusConsumer.accept("Syncing mods " + index + "/" + total + ": " + target.getName());
                    TrackedFileState previousTrackedFile = previousTrackedFiles.get(relativePath);
                    // This is the cheap path: a prior tracked record whose stored metadata still
                    // matches the file on disk and whose hash equals the manifest's avoids
                    // rehashing the file.
                    if (hasMatchingTrackedState(previousTrackedFile, file, target)) {
                        nextTrackedFiles.put(relativePath, TrackedFileStateSupport.trackedFileState(relativePath, file.sha256(), target));
                        skipped += 1;
                        continue;
                    }

                    // This is the fallback when tracking is absent or stale. The target is hashed
                    // in full, so a correct file already on disk is adopted into tracking without
                    // a download.
                    if (targetHasExpectedHash(file, target)) {
                        nextTrackedFiles.put(relativePath, TrackedFileStateSupport.trackedFileState(relativePath, file.sha256(), target));
                        skipped += 1;
                        continue;
                    }

                    downloadManagedFile(file, target);
                    nextTrackedFiles.put(relativePath, TrackedFileStateSupport.trackedFileState(relativePath, file.sha256(), target));
                    downloaded += 1;
                }
                case SEED_ONCE -> {
                    // Seed-once files are only downloaded if they were never seeded and are absent locally
                    if (seededPaths.contains(relativePath) || target.isFile()) {
                        seededPaths.add(relativePath);
                        skipped += 1;
                    } else {
                        statusConsumer.accept("Downloading initial files " + index + "/" + total + ": " + target.getName());
                        downloadManagedFile(file, target);
                        seededPaths.add(relativePath);
                        downloaded += 1;
                    }
                }
            }
        }

        return new SyncResult(nextTrackedFiles, downloaded, skipped);
    }

    /**
     * A file is removed only if it was tracked before, is no longer tracked, and lies under one of
     * the current sync roots. Files outside those roots are kept even when they have been dropped.
     * Only successful deletions are counted.
     */
    static int removeStaleTrackedFiles(Map<String, TrackedFileState> previousTrackedFiles,
                                       Map<String, TrackedFileState> nextTrackedFiles,
                                       List<String> syncRoots) throws IOException {
        int removed = 0;
        for (TrackedFileState trackedFile : previousTrackedFiles.values()) {
            if (nextTrackedFiles.containsKey(trackedFile.relativePath())) {
                continue;
            }
            if (!ModpackFileSupport.isWithinManagedRoots(trackedFile.relativePath(), syncRoots)) {
                continue;
            }

            File staleFile = ModpackFileSupport.resolveManagedFile(trackedFile.relativePath());
            if (Files.deleteIfExists(staleFile.toPath())) {
                removed += 1;
                ModpackFileSupport.pruneEmptyParents(staleFile.getParentFile());
            }
        }
        return removed;
    }

    /**
     * All three conditions must hold. The hash comparison is case-insensitive, so hex digests in
     * either case match.
     */
    private static boolean hasMatchingTrackedState(TrackedFileState trackedFile, ModpackFile manifestFile, File target) {
        return trackedFile != null
                && TrackedFileStateSupport.matchesTrackedMetadata(trackedFile, target)
                && trackedFile.sha256().equalsIgnoreCase(manifestFile.sha256());
    }

    private static boolean targetHasExpectedHash(ModpackFile file, File target) {
        if (!target.isFile()) {
            return false;
        }

        try {
            String currentHash = ModpackFileSupport.calculateSha256(target.toPath());
            return file.sha256().equalsIgnoreCase(currentHash);
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * The target is replaced only after the downloaded bytes match the manifest hash. On a
     * mismatch or a download error the existing target is left unchanged.
     */
    private static void downloadManagedFile(ModpackFile file, File target) throws IOException {
        File parent = target.getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }

        File tempFile = AtomicFileSupport.createSiblingTempFile(target.toPath(), ".part").toFile();
        try {
            LauncherBackendClient.downloadFile(file.downloadUrl(), tempFile);
            String downloadedHash = ModpackFileSupport.calculateSha256(tempFile.toPath());
            if (!file.sha256().equalsIgnoreCase(downloadedHash)) {
                throw new IOException("Downloaded file hash mismatch for " + file.relativePath());
            }

            AtomicFileSupport.replace(tempFile.toPath(), target.toPath());
        } finally {
            // This runs on every exit path. After a successful replace the temp file is normally
            // already gone, so the delete is a no-op.
            Files.deleteIfExists(tempFile.toPath());
        }
    }

    /**
     * `downloaded` and `skipped` together count every manifest file once, since each loop
     * iteration increments exactly one of them.
     */
    record SyncResult(Map<String, TrackedFileState> nextTrackedFiles, int downloaded, int skipped) {
    }
}
