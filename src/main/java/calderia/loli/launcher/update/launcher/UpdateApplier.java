package calderia.loli.launcher.update.launcher;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;

import calderia.loli.utils.files.FileHashSupport;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class UpdateApplier {
    private static final Logger logger = LogManager.getLogger(UpdateApplier.class);
    private static final int REPLACE_ATTEMPTS = 120;
    private static final long REPLACE_RETRY_DELAY_MILLIS = 500L;

    private UpdateApplier() {
    }

    static String calculateSha256(Path file) throws IOException {
        return FileHashSupport.sha256(file);
    }

    /**
     * Output is discarded, so the child never blocks on a pipe this process no longer reads.
     */
    static void startDetachedProcess(List<String> command, Path directory) throws IOException {
        ProcessBuilder builder = new ProcessBuilder(command)
            .redirectErrorStream(true)
            .redirectOutput(ProcessBuilder.Redirect.DISCARD);
        if (directory != null) {
            builder.directory(directory.toFile());
        }
        builder.start();
    }

    /**
     * The old launcher may still hold its jar (Windows locks it), so the copy is retried until it
     * succeeds or the attempts run out, then the last failure is thrown.
     */
    static void replaceTargetWithRetry(Path downloadedJar, Path targetJar) throws IOException, InterruptedException {
        IOException lastFailure = null;
        for (int attempt = 0; attempt < REPLACE_ATTEMPTS; attempt++) {
            try {
                Files.copy(downloadedJar, targetJar, StandardCopyOption.REPLACE_EXISTING);
                return;
            } catch (IOException e) {
                lastFailure = e;
                logger.debug("Launcher jar {} is not replaceable yet: {}", targetJar, e.getMessage());
                Thread.sleep(REPLACE_RETRY_DELAY_MILLIS);
            }
        }
        throw lastFailure;
    }

    /**
     * Waits for the process to exit, moves the downloaded jar over the current one, starts the
     * launcher executable and deletes itself.
     */
    static String buildWindowsReplaceAndRestartScript(Path downloadedJar, Path currentJar, Path launcherExecutable, long pid) {
        return String.join("\r\n",
            "@echo off",
            ":wait",
            "tasklist /FI \"PID eq " + pid + "\" 2>NUL | find \"" + pid + "\" >NUL",
            "if not errorlevel 1 (",
            "    ping -n 2 127.0.0.1 >NUL",
            "    goto wait",
            ")",
            "move /Y \"" + downloadedJar + "\" \"" + currentJar + "\" >NUL",
            "start \"\" \"" + launcherExecutable + "\"",
            "del \"%~f0\"",
            "");
    }
}
