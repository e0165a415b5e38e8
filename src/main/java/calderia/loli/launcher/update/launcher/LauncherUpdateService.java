/*
 * Performs the launcher's self-update. It compares the backend's current release with the running
 * jar, downloads a replacement and checks its SHA-256, then hands the swap to a detached process.
 * There are two ways to do the swap. On Windows, when WLauncher.exe sits beside the app directory,
 * a generated cmd script replaces the jar and restarts. Otherwise the downloaded jar is launched
 * with the apply-update flag, and processArguments in that new process replaces the old jar and
 * relaunches. Paths, command lines and version ordering come from UpdateCommandBuilder; hashing,
 * replacement and process start come from UpdateApplier. Every member is static and no state is
 * shared between calls.
 */
package calderia.loli.launcher.update.launcher;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.swing.JOptionPane;

import calderia.loli.launcher.app.LauncherMetadata;
import calderia.loli.launcher.backend.LauncherBackendClient;
import calderia.loli.launcher.backend.release.LauncherArtifact;
import calderia.loli.launcher.backend.release.LauncherRelease;
import calderia.loli.utils.functions.ExceptionUtils;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class LauncherUpdateService {
    private static final Logger logger = LogManager.getLogger(LauncherUpdateService.class);
    /**
     * Marker argument: a process started with exactly this flag followed by a target jar path runs
     * in apply mode (see processArguments).
     */
    private static final String APPLY_UPDATE_ARGUMENT = "--apply-update-to";
    /**
     * Name of a pending-update jar that discardLegacyPendingUpdate deletes when it is found beside
     * the current jar.
     */
    private static final String WINDOWS_PENDING_UPDATE_JAR_NAME = "wlauncher-update-pending.jar";

    private LauncherUpdateService() {
    }

    /**
     * Returns true only when args are exactly this flag plus a target path; the update is then
     * applied, or an error dialog is shown. Any other shape returns false with no side effects,
     * including null, a single argument or extra arguments.
     */
    public static boolean processArguments(String... args) {
        if (args == null || args.length != 2 || !APPLY_UPDATE_ARGUMENT.equals(args[0])) {
            return false;
        }
        try {
            applyDownloadedUpdate(Path.of(args[1]));
        } catch (Exception e) {
            logger.error("Failed to apply downloaded launcher update", e);
            showUpdateError(UpdateMessages.updateApplyFailedMessage(), e);
        }
        return true;
    }

    /**
     * Deletes a leftover pending-update jar next to the current jar, on Windows only. Every path
     * returns false, including after a successful delete, and any exception is logged as a warning
     * rather than thrown.
     */
    public static boolean discardLegacyPendingUpdate() {
        if (!UpdateCommandBuilder.isWindows()) {
            return false;
        }
        try {
            Path currentJar = UpdateCommandBuilder.resolveCurrentJarPath();
            // Null when the code source is not an existing regular .jar file, such as a classes
            // directory.
            if (currentJar == null) {
                logger.info("Pending launcher update check skipped: current launcher is not running from a packaged jar.");
                return false;
            }
            Path appDirectory = currentJar.getParent();
            if (appDirectory == null) {
                logger.info("Pending launcher update check skipped: launcher app directory is unavailable.");
                return false;
            }

            Path pendingJar = appDirectory.resolve(WINDOWS_PENDING_UPDATE_JAR_NAME);
            if (!Files.isRegularFile(pendingJar)) {
                return false;
            }

            logger.warn("Discarding legacy pending launcher update {}. Current updater uses direct verified downloads.", pendingJar);
            Files.deleteIfExists(pendingJar);
            return false;
        } catch (Exception e) {
            logger.warn("Failed to clean legacy pending launcher update: {}", ExceptionUtils.getMessages(e));
            return false;
        }
    }

    /**
     * Runs the whole check, download, verify and schedule sequence. It returns true only when a
     * verified jar was handed to requestUpdate; every skip or failure returns false. The checksum
     * match is tested before the version, so a local jar byte-identical to the release is skipped
     * whatever its version string says. The download target is deleted on any exception, and the
     * dialog is closed in finally whether or not an update was scheduled.
     */
    public static boolean updateAndRestartIfNeeded() {
        // Both are declared outside the try so that the catch and finally blocks can clean up
        // whichever of them was created.
        UpdateStatusDialog statusDialog = null;
        Path downloadTarget = null;
        try {
            Path currentJar = UpdateCommandBuilder.resolveCurrentJarPath();
            if (currentJar == null) {
                logger.info("Self-update skipped: current launcher is not running from a packaged jar.");
                return false;
            }

            logger.info("Checking launcher self-update. Local version: {}, jar: {}.", LauncherMetadata.version, currentJar);
            LauncherRelease release = LauncherBackendClient.getCurrentLauncherRelease();
            if (release == null) {
                logger.warn("Self-update skipped: backend returned no current launcher release.");
                return false;
            }

            LauncherArtifact updateArtifact = UpdateCommandBuilder.resolveUpdateArtifact(release);
            if (updateArtifact == null) {
                logger.warn("Self-update skipped: release {} has no compatible update artifact.", release.version());
                return false;
            }
            if (updateArtifact.downloadUrl() == null || updateArtifact.downloadUrl().isBlank()) {
                logger.warn("Self-update skipped: release {} artifact {} has no download URL.", release.version(), updateArtifact.name());
                return false;
            }
            logger.info(
                "Selected launcher update artifact {} from release {} ({} bytes).",
                updateArtifact.name(),
                release.version(),
                updateArtifact.size()
            );

            // Blank or whitespace-only checksums normalize to null, so an artifact without a
            // usable SHA-256 is never downloaded.
            String expectedSha256 = normalizeSha256(updateArtifact.sha256());
            if (expectedSha256 == null) {
                logger.warn("Self-update skipped: release {} artifact {} has no SHA-256 checksum.", release.version(), updateArtifact.name());
                return false;
            }
            // Failing to hash the running jar is not fatal: currentSha256 stays null,
            // equalsIgnoreCase(null) is false, and the decision falls to the version comparison.
            String currentSha256 = null;
            try {
                currentSha256 = UpdateApplier.calculateSha256(currentJar);
            } catch (Exception e) {
                logger.warn("Could not calculate current launcher checksum: {}", ExceptionUtils.getMessages(e));
            }

            // True only when the release is strictly newer. For example, release 1.10.0 against
            // local 1.9.2 compares 10 with 9 and gives a positive result, while equal versions
            // give 0 and are skipped below.
            boolean newerReleaseVersion = UpdateCommandBuilder.compareVersions(release.version(), LauncherMetadata.version) > 0;
            if (expectedSha256.equalsIgnoreCase(currentSha256)) {
                logger.info(
                    "Self-update skipped: local launcher checksum already matches release {} (local version {}, sha256 {}).",
                    release.version(),
                    LauncherMetadata.version,
                    expectedSha256
                );
                return false;
            }
            if (!newerReleaseVersion) {
                logger.info("Self-update skipped: release {} is not newer than local {}.", release.version(), LauncherMetadata.version);
                return false;
            }

            // The dialog is shown only after every skip check has passed, so runs with no update
            // never display it.
            statusDialog = new UpdateStatusDialog();
            statusDialog.show(UpdateMessages.downloadingTitle(), UpdateMessages.downloadingDetail(release.version()));
            // The temp file is created in the jar's own directory rather than the system temp
            // directory, which puts it on the same file system as the jar it replaces.
            downloadTarget = Files.createTempFile(currentJar.getParent(), "wlauncher-update-", ".jar");
            LauncherBackendClient.downloadFile(
                updateArtifact.downloadUrl(),
                downloadTarget.toFile(),
                statusDialog::updateProgress
            );
            // A mismatch throws, the catch below deletes the file and returns false, and the file is
            // never handed to requestUpdate.
            String downloadedSha256 = UpdateApplier.calculateSha256(downloadTarget);
            if (!expectedSha256.equalsIgnoreCase(downloadedSha256)) {
                throw new IllegalStateException("Launcher update checksum mismatch.");
            }

            // The dialog is marked completed before the hand-off, and the finally block closes it
            // in either case.
            statusDialog.setState(UpdateMessages.applyingTitle(), UpdateMessages.applyingDetail());
            statusDialog.markCompleted();
            requestUpdate(downloadTarget, currentJar);
            logger.info("Launcher update {} downloaded. Scheduling restart.", release.version());
            return true;
        } catch (Exception e) {
            logger.warn("Launcher self-update skipped: {}", ExceptionUtils.getMessages(e));
            if (downloadTarget != null) {
                downloadTarget.toFile().delete();
            }
            return false;
        } finally {
            if (statusDialog != null) {
                statusDialog.close();
            }
        }
    }

    /**
     * Chooses the hand-off. On Windows with a resolvable WLauncher.exe, a cmd script does the
     * replacement. Otherwise, including Windows without the exe, the downloaded jar itself is
     * started with the apply flag and the current jar path, which processArguments in the new JVM
     * recognises.
     */
    private static void requestUpdate(Path downloadedJar, Path currentJar) throws Exception {
        if (UpdateCommandBuilder.isWindows()) {
            Path launcherExecutable = UpdateCommandBuilder.resolveLauncherExecutable(currentJar);
            if (launcherExecutable != null) {
                scheduleWindowsDirectUpdate(downloadedJar, currentJar, launcherExecutable);
                return;
            }
        }

        List<String> command = UpdateCommandBuilder.buildJavaLaunchCommand(downloadedJar);
        command.add(APPLY_UPDATE_ARGUMENT);
        command.add(currentJar.toString());
        UpdateApplier.startDetachedProcess(command, currentJar.getParent());
    }

    /**
     * Writes a replace-and-restart script into the app directory and runs it detached through
     * cmd.exe. The script text comes from UpdateApplier and receives this process's PID along with
     * both jar paths and the executable.
     */
    private static void scheduleWindowsDirectUpdate(Path downloadedJar, Path currentJar, Path launcherExecutable) throws Exception {
        Path appDirectory = currentJar.getParent();
        if (appDirectory == null) {
            throw new IOException("Launcher app directory is unavailable.");
        }
        Path scriptPath = Files.createTempFile(appDirectory, "wlauncher-update-", ".cmd");
        long currentProcessId = ProcessHandle.current().pid();
        String script = UpdateApplier.buildWindowsReplaceAndRestartScript(downloadedJar, currentJar, launcherExecutable, currentProcessId);
        Files.writeString(scriptPath, script, Charset.defaultCharset());
        UpdateApplier.startDetachedProcess(List.of("cmd.exe", "/c", scriptPath.toString()), appDirectory);
    }

    /**
     * Runs inside the helper process, where the executing jar is the downloaded update.
     * resolveCurrentJarPath therefore returns the source, and targetJar is the old launcher to
     * overwrite. After the replacement, the restart prefers WLauncher.exe and otherwise runs java
     * -jar on the replaced target.
     */
    private static void applyDownloadedUpdate(Path targetJar) throws Exception {
        Path downloadedJar = UpdateCommandBuilder.resolveCurrentJarPath();
        if (downloadedJar == null) {
            throw new IOException("Downloaded launcher update jar is unavailable.");
        }
        UpdateApplier.replaceTargetWithRetry(downloadedJar, targetJar);
        List<String> restartCommand = UpdateCommandBuilder.buildRestartCommand(targetJar);
        logger.info("Applied launcher update to {}. Restarting with {}.", targetJar, restartCommand);
        UpdateApplier.startDetachedProcess(restartCommand, targetJar.getParent());
    }

    /**
     * Trims only and does not change case, because comparisons use equalsIgnoreCase. Null, empty
     * or whitespace-only input yields null; for example "  " gives null and " ab " gives "ab".
     */
    private static String normalizeSha256(String value) {
        if (value == null) {
            return null;
        }
        String normalized = value.trim();
        return normalized.isEmpty() ? null : normalized;
    }

    /**
     * The dialog text is the message, a blank line, then the exception's messages; a null cause
     * shows the message alone. The null parent means the dialog has no owner frame.
     */
    private static void showUpdateError(String message, Exception cause) {
        String detail = cause == null ? message : message + "\n\n" + ExceptionUtils.getMessages(cause);
        JOptionPane.showMessageDialog(null, detail, "WLauncher", JOptionPane.ERROR_MESSAGE);
    }
}
