/*
 * Static helpers that keep the launch button's clickability, look and idle feedback in step with
 * the flags in a LaunchState. setLaunchBusy and clearLaunchBusy change the busy and cancel flags
 * and then recompute availability, so the button reflects the new phase at once.
 * ensureLaunchNotCancelled is the check a launch worker calls between steps: it throws
 * LaunchCancelledException once a cancel was requested or the thread was interrupted.
 */
package calderia.loli.ui.launcher.launch.state;

import javafx.scene.Cursor;

import calderia.loli.launcher.backend.LauncherBackendClient;
import calderia.loli.minecraft.auth.Account;
import calderia.loli.ui.launcher.launch.flow.LaunchCancelledException;
import calderia.loli.ui.launcher.launch.flow.LaunchFlowController;

public final class LaunchFlowStateSupport {

    private LaunchFlowStateSupport() {
    }

    /**
     * Returns early until the launch page has created the button. The button stays interactive
     * while busy even when a blocked reason exists, because a click while busy means cancel; it is
     * dimmed to 0.58 opacity only when blocked and idle.
     */
    public static void updateLaunchActionAvailability(LaunchFlowController.Host host, LaunchState state) {
        if (state.actionButton == null) {
            return;
        }
        String blockedReason = resolveLaunchBlockedReason(host, state, host.resolveAccount());
        boolean blocked = !blockedReason.isBlank();
        boolean interactive = state.busy || !blocked;
        state.actionButton.setDisable(!interactive);
        state.actionButton.setMouseTransparent(!interactive);
        state.actionButton.setCursor(interactive ? Cursor.HAND : Cursor.DEFAULT);
        state.actionButton.setOpacity(blocked && !state.busy ? 0.58D : 1.0D);
        host.refreshLaunchActionButtonStyle();
        // Idle feedback is only rewritten when nothing is running and no error is shown, so
        // progress text or an error message is not overwritten.
        if (!state.busy && !state.errorState) {
            host.setLaunchFeedback(blocked ? host.resolveIdleLaunchFeedback(blockedReason) : "", false);
        }
    }

    /**
     * Cancel and error flags are reset before availability is recomputed; feedback text is shown
     * only when non-blank.
     */
    public static void setLaunchBusy(LaunchFlowController.Host host, LaunchState state, String text) {
        state.busy = true;
        state.cancelRequested = false;
        state.errorState = false;
        updateLaunchActionAvailability(host, state);
        if (text != null && !text.isBlank()) {
            host.setLaunchFeedback(text, false);
        }
    }

    /**
     * errorState is left untouched here, so an error message set during the run stays visible
     * after the busy state ends.
     */
    public static void clearLaunchBusy(LaunchFlowController.Host host, LaunchState state) {
        state.busy = false;
        state.cancelRequested = false;
        state.workerThread = null;
        updateLaunchActionAvailability(host, state);
    }

    public static void ensureLaunchNotCancelled(LaunchState state) {
        if (!state.cancelRequested && !Thread.currentThread().isInterrupted()) {
            return;
        }
        throw new LaunchCancelledException();
    }

    private static String resolveLaunchBlockedReason(LaunchFlowController.Host host, LaunchState state, Account account) {
        // Long.MIN_VALUE marks "no game process running"; any other value blocks a new launch.
        if (state.activeMinecraftProcessId != Long.MIN_VALUE) {
            return host.tr("ui.launch.status.already_running");
        }
        String blockedReason = LauncherBackendClient.launchBlockedReason(account);
        return blockedReason.isBlank() ? "" : blockedReason;
    }
}
