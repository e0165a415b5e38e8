package calderia.loli.ui.launcher.wardrobe.card;

import javafx.scene.image.Image;

/**
 * The front and back images of one skin card.
 */
public record SkinCardImages(Image front, Image back) {
}
