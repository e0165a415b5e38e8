/*
 * Fills the launch page's summary labels from the current launch options and account, and checks
 * the modpack build status off the FX thread. refreshSummary writes each label and then asks the
 * host to refresh the accounts summary and the button availability. refreshBuildStatusAsync runs
 * the inspection on a daemon thread and posts the result back with Platform.runLater. There, a
 * generation counter drops results from older requests; a successful result is cached in the
 * state, shown as a message, and followed by a full refreshSummary.
 */
package calderia.loli.ui.launcher.launch.view;

import java.io.File;

import javafx.application.Platform;

import calderia.loli.launcher.app.LauncherBranding;
import calderia.loli.launcher.settings.FileSettings;
import calderia.loli.launcher.update.modpack.ModpackSynchronizer;
import calderia.loli.minecraft.auth.Account;
import calderia.loli.minecraft.java.model.JavaRuntime;
import calderia.loli.minecraft.launch.options.LaunchOptions;
import calderia.loli.minecraft.launch.options.MemoryRange;
import calderia.loli.ui.launcher.launch.state.LaunchState;
import calderia.loli.utils.containers.Switchable;

public final class LaunchOverviewController {

    /**
     * Callbacks supplied by the owning screen; LaunchOverviewHostAdapter implements them by
     * delegating to functions.
     */
    public interface Host {
        LaunchOptions currentLaunchOptions();

        Account resolveAccount();

        void setActiveLauncherAccount(Account account);

        String describeRuntime(Switchable<JavaRuntime> runtime);

        String describeMemory(Switchable<MemoryRange> memoryRange);

        String tr(String key, Object... args);

        void refreshAccountsSummary();

        void refreshLaunchActionAvailability();

        void setBuildStatusMessage(String text, boolean warning);
    }

    private final Host host;
    private final LaunchState state;
    /**
     * Incremented for each build-status request, and each posted callback compares it with the
     * value it captured. For example, when requests 1 and 2 overlap and result 1 arrives after the
     * counter has reached 2, result 1 is discarded.
     */
    private long buildStatusGeneration;

    public LaunchOverviewController(Host host, LaunchState state) {
        this.host = host;
        this.state = state;
    }

    public void refreshSummary() {
        // Fields of the returned options are read without a null check, so the host must return
        // non-null options.
        LaunchOptions options = host.currentLaunchOptions();

        if (state.selectedProfileLabel != null) {
            state.selectedProfileLabel.setText(LauncherBranding.buildProfileSummary(state.activeRuntimeTarget));
        }

        Account account = host.resolveAccount();
        // A null account leaves the previously active launcher account unchanged.
        if (account != null) {
            host.setActiveLauncherAccount(account);
        }
        if (state.selectedAccountLabel != null) {
            state.selectedAccountLabel.setText(account == null ? host.tr("ui.accounts.no_selected") : account.username());
        }
        if (state.selectedRuntimeLabel != null) {
            state.selectedRuntimeLabel.setText(host.describeRuntime(options.javaRuntime));
        }
        if (state.selectedMemoryLabel != null) {
            state.selectedMemoryLabel.setText(host.describeMemory(options.memoryRange));
        }
        if (state.selectedDirectoryLabel != null) {
            state.selectedDirectoryLabel.setText(resolveDirectoryPath(options));
        }

        host.refreshAccountsSummary();
        host.refreshLaunchActionAvailability();
    }

    public void refreshBuildStatusAsync() {
        final long generation = ++buildStatusGeneration;
        // "Checking" is only shown when nothing is cached yet or the label is blank, so an
        // existing status message stays visible during a recheck.
        if (state.buildStatusLabel != null && (state.cachedBuildStatus == null || state.buildStatusLabel.getText().isBlank())) {
            host.setBuildStatusMessage(host.tr("ui.launch.status.checking_build"), false);
        }
        Thread buildStatusThread = new Thread(() -> {
            try {
                ModpackSynchronizer.BuildStatus status = ModpackSynchronizer.inspectBuildStatus();
                Platform.runLater(() -> {
                    if (generation != buildStatusGeneration) {
                        return;
                    }
                    state.cachedBuildStatus = status;
                    updateBuildStatusSummary(status);
                    refreshSummary();
                });
            } catch (Exception ignored) {
                Platform.runLater(() -> {
                    if (generation != buildStatusGeneration) {
                        return;
                    }
                    state.cachedBuildStatus = null;
                    updateBuildStatusSummary(null);
                    host.refreshLaunchActionAvailability();
                });
            }
        }, "build-status-check");
        // A daemon thread, so a pending check does not keep the JVM alive on exit.
        buildStatusThread.setDaemon(true);
        buildStatusThread.start();
    }

    /**
     * A null status shows the "unavailable" text. A status that requires an update shows a warning
     * with a count of at least 1, so zero missing files is still reported as 1. Otherwise the
     * message is cleared.
     */
    public void updateBuildStatusSummary(ModpackSynchronizer.BuildStatus status) {
        if (state.buildStatusLabel == null) {
            return;
        }
        if (status == null) {
            host.setBuildStatusMessage(host.tr("ui.launch.status.unavailable"), false);
            return;
        }
        if (status.requiresUpdate()) {
            host.setBuildStatusMessage(
                    host.tr("ui.launch.status.update_available", Math.max(status.missingFiles(), 1)),
                    true
            );
            return;
        }
        host.setBuildStatusMessage("", false);
    }

    private String resolveDirectoryPath(LaunchOptions options) {
        // A custom game directory is used only when its switch is enabled and a value is set.
        // Otherwise the standard root is used, or the "unavailable" text when that is null.
        if (options.gameDir != null && options.gameDir.enabled && options.gameDir.get() != null) {
            return options.gameDir.get().root.getAbsolutePath();
        }
        return asPath(FileSettings.standardRoot);
    }

    private String asPath(File file) {
        return file == null ? host.tr("generic.unavailable") : file.getAbsolutePath();
    }
}
