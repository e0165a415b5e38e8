/*
 * Remembers a synced file's size and last modification time.
 */
package calderia.loli.minecraft.launch.runtime;

record LocalRuntimeFileState(long size, long lastModified) {
}
