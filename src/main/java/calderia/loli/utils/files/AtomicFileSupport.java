/*
 * Writes a file by first writing a hidden temporary file in the same directory and then moving it
 * over the target. writeString chains createSiblingTempFile and replace, and removes the temporary
 * file whether or not the move succeeded. When the file system supports atomic moves, readers see
 * either the old content or the complete new one.
 */
package calderia.loli.utils.files;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

/**
 * Writes files through a temporary sibling that replaces the target in one move.
 */
public final class AtomicFileSupport {
    private AtomicFileSupport() {
    }

    public static Path createSiblingTempFile(Path target, String suffix) throws IOException {
        Path parent = target.toAbsolutePath().getParent();
        Files.createDirectories(parent);
        // The temp file sits beside the target, so the move stays on one file system; its name is
        // "." + target name + "." + a random part + suffix.
        return Files.createTempFile(parent, "." + target.getFileName() + ".", suffix);
    }

    public static void replace(Path source, Path target) throws IOException {
        try {
            Files.move(source, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException e) {
            // Fallback when atomic moves are unsupported: a plain replacing move, which is not
            // atomic.
            Files.move(source, target, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    public static void writeString(Path target, String content, Charset charset) throws IOException {
        Path temp = createSiblingTempFile(target, ".tmp");
        try {
            Files.writeString(temp, content, charset);
            replace(temp, target);
        } finally {
            // After a successful move the temp path no longer exists and this does nothing; after
            // a failure it removes the leftover file.
            Files.deleteIfExists(temp);
        }
    }
}
