/*
 * Holds the game data folder as a static constant taken from LauncherDirectories.gameDataRoot; the
 * private constructor blocks instances.
 */
package calderia.loli.launcher.settings;

import java.io.File;

import calderia.loli.launcher.files.LauncherDirectories;

public final class FileSettings {
    /**
     * The game folder.
     */
    public static final File standardRoot = LauncherDirectories.gameDataRoot;

    private FileSettings() {
    }
}
