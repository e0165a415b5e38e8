package calderia.loli.launcher.update.modpack;

/**
 * A synced file as it was written: its manifest hash and the size and modification time on disk.
 */
record TrackedFileState(String relativePath, String sha256, long size, long lastModified) {
}
