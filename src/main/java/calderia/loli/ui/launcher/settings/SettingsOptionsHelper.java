package calderia.loli.ui.launcher.settings;

import java.util.ArrayList;

import calderia.loli.minecraft.launch.options.LaunchOptions;
import calderia.loli.utils.containers.Switchable;

public final class SettingsOptionsHelper {
    private SettingsOptionsHelper() {
    }

    /**
     * Fills, in place, the values a saved config may lack with the defaults (switched off), so the
     * settings page can edit them. Returns the same options.
     */
    public static LaunchOptions normalize(LaunchOptions options) {
        LaunchOptions defaults = LaunchOptions.defaultOptions;
        if (options.gameDir == null) {
            options.gameDir = Switchable.ofDisabled(null);
        }
        if (options.javaRuntime == null) {
            options.javaRuntime = Switchable.ofDisabled(null);
        }
        if (options.memoryRange == null || options.memoryRange.get() == null) {
            options.memoryRange = Switchable.ofDisabled(defaults.memoryRange.get());
        }
        if (options.windowSize == null) {
            options.windowSize = defaults.windowSize;
        }
        if (options.jvmArguments == null) {
            options.jvmArguments = new ArrayList<>();
        }
        return options;
    }
}
