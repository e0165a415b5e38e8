/*
 * Creates the launcher's main window shell on the stage it is given. The icon is loaded once, when
 * the class is initialized.
 */
package calderia.loli.ui;

import java.io.IOException;
import java.io.InputStream;

import javafx.scene.image.Image;
import javafx.scene.image.WritableImage;
import javafx.stage.Stage;

import calderia.loli.ui.launcher.shell.LauncherWindowShell;
import calderia.loli.ui.launcher.shell.SizeManager;

/**
 * Opens the launcher's main window on the primary stage.
 */
public class UIManager {
    private static final String ICON = "assets/textures/warlords_icon.png";
    private static final String TITLE = "WLauncher";

    /** The launcher icon; a blank image when the resource is missing. */
    public static final Image icon = loadIcon();

    public final LauncherWindowShell mainWindow;

    public UIManager(Stage stage) {
        this.mainWindow = new LauncherWindowShell(stage, SizeManager.Token.MAIN, TITLE);
    }

    /**
     * Read through the system class loader. A missing resource or a failed close gives a 1x1
     * writable image, so icon is never null.
     */
    private static Image loadIcon() {
        try (InputStream stream = ClassLoader.getSystemResourceAsStream(ICON)) {
            return stream == null ? new WritableImage(1, 1) : new Image(stream);
        } catch (IOException e) {
            return new WritableImage(1, 1);
        }
    }
}
