/*
 * Runs the launcher's JavaFX lifecycle. init loads configuration, makes sure a server entry
 * exists, starts auto-saving and starts Discord presence. start builds the main window, shows it
 * fully transparent, then runs the startup access flow on a later FX pass before revealing it.
 * stop waits for any Java runtime search to finish, then stops auto-save, does a final save and
 * shuts presence down.
 */
package calderia.loli.launcher.app;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.stage.Stage;

import calderia.loli.launcher.config.LauncherConfigService;
import calderia.loli.launcher.discord.DiscordPresenceManager;
import calderia.loli.launcher.settings.FileSettings;
import calderia.loli.minecraft.java.model.JavaRuntime;
import calderia.loli.minecraft.launch.ServerListManager;
import calderia.loli.ui.UIManager;
import calderia.loli.ui.launcher.root.LauncherWindowContent;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class LauncherApplication extends Application {
    private static final Logger logger = LogManager.getLogger(LauncherApplication.class);

    @Override
    public void init() {
        logger.info("Initializing launcher...");
        // JavaFX calls init before start, so configuration is loaded before any window content is
        // built.
        LauncherConfigService.loadAll();
        ServerListManager.ensureServerEntry(FileSettings.standardRoot, "Skyforge", "play.skyforge.example");
        LauncherConfigService.startAutoSave();
        DiscordPresenceManager.init();
    }

    @Override
    public void start(Stage mainStage) {
        try {
            logger.info("Starting launcher lifecycle...");
            var manager = new UIManager(mainStage);
            var mainContent = new LauncherWindowContent();
            manager.mainWindow.apply(mainContent);
            // The stage is shown while transparent, and the finally below reveals and focuses it
            // even if the access flow throws.
            mainStage.setOpacity(0D);
            mainStage.show();
            // runLater queues the access flow behind the current FX work, so it runs after show
            // has returned.
            Platform.runLater(() -> {
                try {
                    mainContent.beginStartupAccessFlow();
                } finally {
                    mainStage.setOpacity(1D);
                    mainStage.requestFocus();
                }
            });
        } catch (Throwable t) {
            // Any failure is logged here instead of being rethrown, so it does not propagate to
            // JavaFX.
            logger.fatal("Failed in launcher lifecycle: ", t);
        }
    }

    @Override
    public void stop() {
        logger.info("Stopping launcher...");
        // Busy-waits on the stopping thread until the runtime search reports it is done, so the
        // final save comes after it.
        while (JavaRuntime.Collection.isSearching()) {
            Thread.onSpinWait();
        }
        // Auto-save is stopped first so the explicit saveAll below is the last save started here.
        LauncherConfigService.stopAutoSave();
        LauncherConfigService.saveAll();
        DiscordPresenceManager.shutdown();
    }
}
