/*
 * Keeps modpack file operations inside the game directory: relative paths are normalized to
 * forward slashes and checked so they cannot resolve outside `FileSettings.standardRoot`. Copying
 * skips identical content by comparing SHA-256 hashes. Files under the managed roots that are
 * neither listed nor explicitly allowed are deleted, and any directories left empty are pruned
 * upward. Every path-taking method first passes its input through `normalizeRelativePath`, so
 * callers may supply backslashes or leading slashes.
 */
package calderia.loli.launcher.update.modpack;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

import calderia.loli.launcher.settings.FileSettings;
import calderia.loli.utils.files.AtomicFileSupport;
import calderia.loli.utils.files.FileHashSupport;

public final class ModpackFileSupport {

    private ModpackFileSupport() {
    }

    /**
     * The containment check runs on an absolute, normalized path, so `..` segments are collapsed
     * first. For example, `mods/../../x` resolves above the base and throws, while `mods/./a.jar`
     * passes. The returned `File` is built from the root and the un-collapsed normalized string.
     */
    static File resolveManagedFile(String relativePath) {
        String normalized = normalizeRelativePath(relativePath);
        Path base = FileSettings.standardRoot.toPath().toAbsolutePath().normalize();
        Path resolved = base.resolve(normalized).normalize();
        if (!resolved.startsWith(base)) {
            throw new IllegalArgumentException("Path is outside the game directory: " + relativePath);
        }
        return new File(FileSettings.standardRoot, normalized);
    }

    static String normalizeRelativePath(String value) {
        // Null becomes the empty string, backslashes become slashes, and every leading slash is
        // dropped. For example, `\\mods\\a.jar` becomes `mods/a.jar`. Dot segments are left
        // untouched here.
        return value == null ? "" : value.replace('\\', '/').replaceFirst("^/+", "");
    }

    static boolean isWithinManagedRoots(String relativePath, List<String> managedRoots) {
        String normalized = normalizeRelativePath(relativePath);
        // The match is by whole path segment: with root `mods`, both `mods` and `mods/a.jar`
        // match, but `modsextra/a.jar` does not, because of the appended slash.
        return managedRoots.stream().anyMatch(root -> normalized.equals(root) || normalized.startsWith(root + "/"));
    }

    /**
     * Returns true only when bytes were actually copied. A missing source is a silent no-op that
     * returns false.
     */
    static boolean copyIfChanged(File source, File target) throws IOException {
        if (!source.isFile()) {
            return false;
        }

        File parent = target.getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }

        if (target.isFile()) {
            // If either hash fails, the exception is swallowed and the code falls through to an
            // unconditional copy, so an unreadable target is overwritten rather than trusted.
            try {
                String sourceHash = calculateSha256(source.toPath());
                String targetHash = calculateSha256(target.toPath());
                if (sourceHash.equalsIgnoreCase(targetHash)) {
                    return false;
                }
            } catch (Exception ignored) {
            }
        }

        Files.copy(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        return true;
    }

    static String calculateSha256(Path path) throws IOException {
        return FileHashSupport.sha256(path);
    }

    static String calculateSha256(String content) throws IOException {
        return FileHashSupport.sha256(content);
    }

    static void writeStringAtomically(File file, String content) throws IOException {
        AtomicFileSupport.writeString(file.toPath(), content, StandardCharsets.UTF_8);
    }

    /**
     * Allowed paths are the union of manifest paths and generated paths, compared as normalized
     * relative strings. Only roots that exist are walked, and the return value counts only files
     * that were actually deleted.
     */
    static int removeUnexpectedManagedFiles(Set<String> manifestPaths,
                                            Set<String> allowedGeneratedPaths,
                                            List<String> managedRoots,
                                            List<String> preservedRuntimePrefixes) throws IOException {
        int removedFiles = 0;
        Set<String> allowedPaths = new HashSet<>(manifestPaths);
        allowedPaths.addAll(allowedGeneratedPaths);

        for (String rootName : managedRoots) {
            File root = resolveManagedFile(rootName);
            if (!root.exists()) {
                continue;
            }

            try (Stream<Path> stream = Files.walk(root.toPath())) {
                // Only regular files are collected, so directories are removed solely through
                // `pruneEmptyParents` after a deletion empties them.
                List<Path> files = stream
                        .filter(Files::isRegularFile)
                        .sorted(Comparator.reverseOrder())
                        .toList();

                for (Path file : files) {
                    // Paths are relativized against the game root and then normalized, so on
                    // Windows a walked file like `mods\\x.jar` compares equal to the manifest
                    // entry `mods/x.jar`.
                    String relativePath = normalizeRelativePath(FileSettings.standardRoot.toPath().relativize(file).toString());
                    if (allowedPaths.contains(relativePath)) {
                        continue;
                    }
                    if (isPreservedGeneratedRuntimePath(relativePath, preservedRuntimePrefixes)) {
                        continue;
                    }
                    if (Files.deleteIfExists(file)) {
                        removedFiles += 1;
                        pruneEmptyParents(file.getParent().toFile());
                    }
                }
            }
        }

        return removedFiles;
    }

    /**
     * Walks upward from the given directory, deleting while each one is empty. It stops at the
     * game root itself, at the first non-empty directory, or at the first delete that fails. A
     * null result from `listFiles` is treated as empty, so a delete is still attempted.
     */
    static void pruneEmptyParents(File directory) {
        File root = FileSettings.standardRoot;
        File current = directory;
        while (current != null && !current.equals(root)) {
            File[] children = current.listFiles();
            if (children != null && children.length > 0) {
                return;
            }
            if (!current.delete()) {
                return;
            }
            current = current.getParentFile();
        }
    }

    /**
     * This is a plain string-prefix test with no segment boundary. An empty prefix list preserves
     * nothing.
     */
    private static boolean isPreservedGeneratedRuntimePath(String relativePath, List<String> preservedRuntimePrefixes) {
        if (relativePath == null || relativePath.isBlank()) {
            return false;
        }

        String normalized = normalizeRelativePath(relativePath);
        for (String prefix : preservedRuntimePrefixes) {
            if (normalized.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }
}
