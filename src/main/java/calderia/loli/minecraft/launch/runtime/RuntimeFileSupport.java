/*
 * Decides whether each runtime file on disk can be kept, and if not, downloads a verified
 * replacement under the launcher root. The cheap check compares size and modification time against
 * the previous sync's record, adding a SHA-256 check for files outside assets/objects. The
 * fallback check compares size and full hash against the manifest. Downloads go to a sibling
 * temporary file that is hashed before it replaces the target.
 */
package calderia.loli.minecraft.launch.runtime;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import calderia.loli.launcher.backend.LauncherBackendClient;
import calderia.loli.launcher.backend.runtime.RuntimeFile;
import calderia.loli.launcher.settings.FileSettings;
import calderia.loli.utils.files.AtomicFileSupport;
import calderia.loli.utils.files.FileHashSupport;

final class RuntimeFileSupport {
    private RuntimeFileSupport() {
    }

    static boolean matchesRecordedState(RuntimeFile file, File target, LocalRuntimeState state) {
        if (state == null || state.files() == null) {
            return false;
        }
        LocalRuntimeFileState recorded = state.files().get(file.relativePath());
        if (recorded == null || !target.isFile()) {
            return false;
        }
        // For example, a file under assets/objects/ with matching size and timestamp is accepted
        // without hashing, whereas a file under libraries/ must also match its SHA-256.
        return target.length() == recorded.size()
                && target.lastModified() == recorded.lastModified()
                && (!requiresStrongValidation(file.relativePath()) || matchesSha256(target.toPath(), file.sha256()));
    }

    static boolean canReuseFile(RuntimeFile file, File target, LocalRuntimeState state, boolean sameRuntime) {
        // The recorded state is trusted only when the local snapshot describes the same runtime;
        // otherwise, or if the record disagrees, the manifest size and a fresh hash decide.
        if (sameRuntime && matchesRecordedState(file, target, state)) {
            return true;
        }
        return target.isFile()
                && target.length() == file.size()
                && matchesSha256(target.toPath(), file.sha256());
    }

    static boolean requiresStrongValidation(String relativePath) {
        // Backslashes are normalized so Windows-style paths classify the same way; a null path
        // counts as needing strong validation.
        String normalizedPath = relativePath == null ? "" : relativePath.replace('\\', '/');
        return !normalizedPath.startsWith("assets/objects/");
    }

    static void downloadRuntimeFile(RuntimeFile file, File target) throws IOException {
        File parent = target.getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }

        // Downloading into a sibling temp file means an interrupted or mismatched download does
        // not overwrite the existing target.
        Path temp = AtomicFileSupport.createSiblingTempFile(target.toPath(), ".part");
        try {
            LauncherBackendClient.downloadFile(file.downloadUrls(), temp.toFile());

            if (!matchesSha256(temp, file.sha256())) {
                throw new IOException("Downloaded runtime file hash mismatch for " + file.relativePath());
            }

            AtomicFileSupport.replace(temp, target.toPath());
        } finally {
            // Removes the temp file on every exit path, including the hash-mismatch exception.
            Files.deleteIfExists(temp);
        }
    }

    static File resolveTarget(String relativePath) throws IOException {
        File target = new File(FileSettings.standardRoot, relativePath.replace('/', File.separatorChar));
        // Both paths are made absolute and normalized before comparing, so a path like ../x that
        // climbs out of the root is rejected with an IOException; the normalized path is what gets
        // returned.
        Path rootPath = FileSettings.standardRoot.toPath().toAbsolutePath().normalize();
        Path targetPath = target.toPath().toAbsolutePath().normalize();
        if (!targetPath.startsWith(rootPath)) {
            throw new IOException("Runtime file escapes the launcher root: " + relativePath);
        }
        return targetPath.toFile();
    }

    static boolean matchesSha256(Path file, String expectedSha256) {
        return FileHashSupport.matchesSha256(file, expectedSha256);
    }

    /**
     * Captures only size and modification time, the two values matchesRecordedState compares on
     * the next sync.
     */
    static LocalRuntimeFileState toLocalRuntimeFileState(File file) {
        return new LocalRuntimeFileState(file.length(), file.lastModified());
    }
}
