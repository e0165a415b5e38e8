package calderia.loli.ui.settings;

import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;

/**
 * The three base fonts the launcher draws with; pages scale them to the size they need.
 */
public final class FontStyle {
    public static final FontStyle standard = new FontStyle(
            Font.font("System", FontWeight.BOLD, 14),
            Font.font("System", FontWeight.NORMAL, 14),
            Font.font("System", FontWeight.BOLD, 16)
    );

    public final Font bold;
    public final Font simple;
    public final Font title;

    public FontStyle(Font bold, Font simple, Font title) {
        this.bold = bold;
        this.simple = simple;
        this.title = title;
    }

    /**
     * The same face (family and weight, as named by the font) at another size.
     */
    public static Font scale(Font font, double size) {
        return new Font(font.getName(), size);
    }
}
