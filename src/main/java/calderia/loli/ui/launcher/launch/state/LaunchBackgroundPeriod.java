package calderia.loli.ui.launcher.launch.state;

import java.util.Locale;

/**
 * Time of day picking the page backdrop image.
 */
public enum LaunchBackgroundPeriod {
    MORNING, DAY, EVENING, NIGHT;

    public String path() {
        return "assets/textures/backgrounds/" + name().toLowerCase(Locale.ROOT) + ".png";
    }
}
