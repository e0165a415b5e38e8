package calderia.loli.minecraft.client;

import calderia.loli.minecraft.client.version.Version;
import calderia.loli.minecraft.launch.options.LaunchOptions;
import calderia.loli.utils.containers.Switchable;

/**
 * A named way to start one game version, with its icon and its own launch options (used when
 * enabled).
 */
public class Profile {
    public final String name;
    public final String iconPath;
    public final Version version;
    public final Switchable<LaunchOptions> options;

    private Profile(String name, String iconPath, Version version, Switchable<LaunchOptions> options) {
        this.name = name;
        this.iconPath = iconPath;
        this.version = version;
        this.options = options;
    }

    public static Profile of(String name, String iconPath, Version version, Switchable<LaunchOptions> options) {
        return new Profile(name, iconPath, version, options);
    }
}
