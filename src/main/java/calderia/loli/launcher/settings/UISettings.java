package calderia.loli.launcher.settings;

import calderia.loli.ui.settings.ColorStyle;
import calderia.loli.ui.settings.FontStyle;

/**
 * The UI kit's global settings: the colour style in use, the fonts and the height of a button's
 * bottom edge.
 */
public final class UISettings {
    public static final ColorStyle.Switch colorStyle = new ColorStyle.Switch();
    public static FontStyle fontStyle = FontStyle.standard;
    public static int bottomThickness = 4;

    private UISettings() {
    }
}
