/*
 * Builds and checks the per-file records the modpack sync saves: trackedFileState pairs a written
 * file's size and modification time with its manifest hash, matchesTrackedMetadata compares a file
 * on disk against that record, and countMissingTrackedFiles counts records whose file is gone
 * under the managed folder.
 */
package calderia.loli.launcher.update.modpack;

import java.io.File;
import java.util.List;

final class TrackedFileStateSupport {
    private TrackedFileStateSupport() {
    }

    static TrackedFileState trackedFileState(String relativePath, String sha256, File file) {
        return new TrackedFileState(relativePath, sha256, file.length(), file.lastModified());
    }

    /**
     * Size and modification time only; the content is not hashed.
     */
    static boolean matchesTrackedMetadata(TrackedFileState trackedFile, File file) {
        return file.isFile() && file.length() == trackedFile.size() && file.lastModified() == trackedFile.lastModified();
    }

    static int countMissingTrackedFiles(List<TrackedFileState> trackedFiles) {
        return (int) trackedFiles.stream()
                .filter(file -> !ModpackFileSupport.resolveManagedFile(file.relativePath()).isFile())
                .count();
    }
}
