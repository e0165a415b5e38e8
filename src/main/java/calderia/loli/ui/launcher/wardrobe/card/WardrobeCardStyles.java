/*
 * Builds JavaFX inline CSS strings and preconfigured nodes for wardrobe cards: the skin card and
 * add-card backgrounds with borders, a delete button and its slash bar, a scaled preview image and
 * a rounded clip. The style methods return a new string chosen from their boolean flags and keep
 * no state, so a caller must call again and reapply the result whenever selection or hover
 * changes. The preview and clip factories take the same card width and height and size themselves
 * relative to them.
 */
package calderia.loli.ui.launcher.wardrobe.card;

import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.Region;
import javafx.scene.shape.Rectangle;

public final class WardrobeCardStyles {
    private WardrobeCardStyles() {
    }

    /**
     * Selected wins over hovered: when selected is true the hovered flag is ignored, so a selected
     * card keeps its green border and sheen while the pointer is over it. All three properties use
     * the same three-way choice, so the border, sheen and base always change together.
     */
    public static String cardStyle(boolean selected, boolean hovered) {
        var borderColor = selected
                ? "rgba(88,214,126,0.92)"
                : hovered
                ? "rgba(210,181,112,0.56)"
                : "rgba(203,170,94,0.24)";
        var sheenColor = selected
                ? "linear-gradient(to bottom right, rgba(72,182,108,0.22), rgba(72,182,108,0.04))"
                : hovered
                ? "linear-gradient(to bottom right, rgba(205,175,108,0.14), rgba(205,175,108,0.02))"
                : "linear-gradient(to bottom right, rgba(255,245,218,0.035), rgba(255,245,218,0.01))";
        var bgColor = selected
                ? "linear-gradient(to bottom, rgba(45,31,19,0.94), rgba(19,34,31,0.96))"
                : hovered
                ? "linear-gradient(to bottom, rgba(44,31,20,0.92), rgba(18,33,31,0.95))"
                : "linear-gradient(to bottom, rgba(41,29,18,0.90), rgba(17,31,29,0.94))";
        // The two background layers pair in order with the two insets and are painted first to
        // last. The base fills at 0, and the sheen is painted over it, inset by 1 inside the
        // border. Reordering either list swaps which layer is inset.
        return "-fx-background-color: " + bgColor + ", " + sheenColor + ";"
                + "-fx-background-insets: 0, 1;"
                + "-fx-border-color: " + borderColor + "; "
                + "-fx-border-width: 1.2;"
                + "-fx-border-radius: 10; -fx-background-radius: 10;";
    }

    /**
     * Uses the same two-layer layout and insets as cardStyle. It has no selected state and its
     * base gradient is fixed, so only the border and sheen react to hover. The hovered sheen is a
     * little fainter than a hovered skin card (0.12 against 0.14 alpha).
     */
    public static String addCardStyle(boolean hovered) {
        var borderColor = hovered
                ? "rgba(210,181,112,0.56)"
                : "rgba(203,170,94,0.24)";
        var sheenColor = hovered
                ? "linear-gradient(to bottom right, rgba(205,175,108,0.12), rgba(205,175,108,0.02))"
                : "linear-gradient(to bottom right, rgba(255,245,218,0.03), rgba(255,245,218,0.01))";
        var bgColor = "linear-gradient(to bottom, rgba(39,28,18,0.88), rgba(16,30,28,0.94))";
        return "-fx-background-color: " + bgColor + ", " + sheenColor + ";"
                + "-fx-background-insets: 0, 1;"
                + "-fx-border-color: " + borderColor + "; "
                + "-fx-border-width: 1.2;"
                + "-fx-border-radius: 10; -fx-background-radius: 10;";
    }

    /**
     * A single background layer with radius 8 and border width 1.1, slightly tighter than the
     * card's 10 and 1.2.
     */
    public static String deleteButtonStyle(boolean hovered) {
        var borderColor = hovered ? "rgba(242,166,166,0.96)" : "rgba(219,129,129,0.82)";
        var bgColor = hovered
                ? "linear-gradient(to bottom, rgba(117,44,44,0.95), rgba(73,21,21,0.98))"
                : "linear-gradient(to bottom, rgba(91,32,32,0.94), rgba(58,18,18,0.97))";
        return "-fx-background-color: " + bgColor + ";"
                + "-fx-border-color: " + borderColor + "; "
                + "-fx-border-width: 1.1;"
                + "-fx-border-radius: 8; -fx-background-radius: 8;";
    }

    /**
     * Sets the style on the given region directly instead of returning a string. A radius of 999
     * is larger than half the height of a thin bar, so both ends are drawn fully rounded.
     */
    public static void applyDeleteSlashStyle(Region slash, boolean hovered) {
        var slashColor = hovered ? "rgba(255,244,231,0.98)" : "rgba(247,229,210,0.94)";
        slash.setStyle("-fx-background-color: " + slashColor + "; -fx-background-radius: 999;");
    }

    /**
     * The fit box is 14 narrower and 6 shorter than the card, and preserveRatio scales the image
     * to fit inside it; for example, a 120x160 card gives a 106x154 box. The image is shifted 8
     * down, and it is mouse transparent so clicks pass through to the nodes beneath it.
     */
    public static ImageView createCardPreview(Image image, int cardWidth, int cardHeight) {
        var preview = new ImageView(image);
        preview.setFitWidth(cardWidth - 14);
        preview.setFitHeight(cardHeight - 6);
        preview.setPreserveRatio(true);
        preview.setSmooth(true);
        preview.setMouseTransparent(true);
        preview.setTranslateY(8);
        return preview;
    }

    /**
     * The clip is 4 smaller each way than the card, for example 116x156 for a 120x160 card. An arc
     * of 20 gives a corner radius of 10, which matches the card's background radius.
     */
    public static Rectangle createCardClip(int cardWidth, int cardHeight) {
        var clip = new Rectangle(cardWidth - 4, cardHeight - 4);
        clip.setArcWidth(20);
        clip.setArcHeight(20);
        return clip;
    }
}
