package calderia.loli.launcher.app;

import javafx.application.Application;

import calderia.loli.launcher.update.launcher.LauncherUpdateService;

/**
 * The jar's start class. It is no Application subclass, so the JavaFX runtime on the class path
 * starts from a plain jar; it runs the self-update steps before the window.
 */
public final class LauncherMain {
    private LauncherMain() {
    }

    public static void main(String[] args) {
        if (LauncherUpdateService.processArguments(args)) {
            System.exit(0);
        }
        LauncherUpdateService.discardLegacyPendingUpdate();
        if (LauncherUpdateService.updateAndRestartIfNeeded()) {
            System.exit(0);
        }
        Application.launch(LauncherApplication.class, args);
    }
}
