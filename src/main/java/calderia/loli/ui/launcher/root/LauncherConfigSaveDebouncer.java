/*
 * Coalesces bursts of save requests. Each request restarts a 420 ms pause, and the full
 * configuration is saved on a fresh daemon thread only when the pause runs out undisturbed.
 */
package calderia.loli.ui.launcher.root;

import javafx.animation.PauseTransition;
import javafx.application.Platform;
import javafx.util.Duration;

import calderia.loli.launcher.config.LauncherConfigService;

final class LauncherConfigSaveDebouncer {
    private final PauseTransition debounce = new PauseTransition(Duration.millis(420));

    LauncherConfigSaveDebouncer() {
        debounce.setOnFinished(e -> saveInBackground());
    }

    void requestSave() {
        if (Platform.isFxApplicationThread()) {
            debounce.playFromStart();
            return;
        }
        // The pause transition is driven from the FX thread, so calls from other threads hand the
        // restart over to that thread.
        Platform.runLater(debounce::playFromStart);
    }

    private void saveInBackground() {
        Thread saveThread = new Thread(LauncherConfigService::saveAll, "launcher-config-save");
        saveThread.setDaemon(true);
        saveThread.start();
    }
}
