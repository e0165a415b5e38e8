/*
 * Tracks the started game process as the single active one and clears that tracking when it exits,
 * restoring idle feedback only when no new launch is busy.
 */
package calderia.loli.ui.launcher.launch.flow;

import javafx.application.Platform;

import calderia.loli.minecraft.launch.ProcessListener;
import calderia.loli.ui.launcher.launch.state.LaunchState;

public final class LaunchFlowProcessSupport {
  private LaunchFlowProcessSupport() {
  }

  public static void monitorMinecraftProcess(
    LaunchFlowController.Host host,
    LaunchState state,
    ProcessListener listener
  ) {
    // A null listener leaves the tracked id unchanged.
    if (listener == null) {
      return;
    }

    state.activeMinecraftProcessId = listener.processID;
    // onExit completes on a non-FX thread, so the handling is posted to the FX thread.
    listener.minecraftInstance.onExit().thenRun(() -> Platform.runLater(() -> {
      // Ignores the exit of a process that is no longer the tracked one.
      if (state.activeMinecraftProcessId != listener.processID) {
        return;
      }
      state.activeMinecraftProcessId = Long.MIN_VALUE;
      // While a new launch is busy, its progress text is left in place.
      if (!state.busy) {
        host.setLaunchFeedback("", false);
        host.refreshLaunchSummary();
      }
    }));
  }
}
