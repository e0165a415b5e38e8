package calderia.loli.launcher.backend.runtime;

import java.util.List;

/**
 * downloadUrls are mirrors of the same file, tried in order.
 */
public record RuntimeFile(String relativePath, String sha256, long size, List<String> downloadUrls) {
}
