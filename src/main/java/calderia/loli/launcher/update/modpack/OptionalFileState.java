package calderia.loli.launcher.update.modpack;

/**
 * An optional mod's stash path and its normalized key.
 */
record OptionalFileState(String relativePath, String optionalKey) {
}
