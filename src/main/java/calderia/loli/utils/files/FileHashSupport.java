/*
 * Computes SHA-256 digests of files and strings as lower-case hex and checks a file against an
 * expected hash. Files are read in 64 KiB chunks, so a large file is never held in memory whole.
 * matchesSha256 turns every failure, including read errors, into false instead of throwing.
 */
package calderia.loli.utils.files;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

public final class FileHashSupport {
    private FileHashSupport() {
    }

    /**
     * Lower-case hex SHA-256 of the file's bytes.
     */
    public static String sha256(Path path) throws IOException {
        MessageDigest digest = newDigest();
        try (InputStream input = Files.newInputStream(path)) {
            byte[] buffer = new byte[64 * 1024];
            int read;
            while ((read = input.read(buffer)) != -1) {
                digest.update(buffer, 0, read);
            }
        }
        return HexFormat.of().formatHex(digest.digest());
    }

    public static String sha256(String content) {
        // Hashes the string's UTF-8 bytes.
        return HexFormat.of().formatHex(newDigest().digest(content.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * False when the file is missing or unreadable, or the expected hash is blank.
     */
    public static boolean matchesSha256(Path path, String expectedSha256) {
        if (expectedSha256 == null || expectedSha256.isBlank() || !Files.isRegularFile(path)) {
            return false;
        }
        try {
            // Case and surrounding whitespace of the expected value are ignored, so an upper-case
            // hash with a trailing newline still matches.
            return sha256(path).equalsIgnoreCase(expectedSha256.trim());
        } catch (IOException e) {
            return false;
        }
    }

    private static MessageDigest newDigest() {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            // Every Java SE platform must provide SHA-256, so this is not reached on a conforming
            // runtime.
            throw new IllegalStateException(e);
        }
    }
}
