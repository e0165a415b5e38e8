package calderia.loli.ui.launcher.wardrobe.preview;

import javafx.scene.image.Image;
import javafx.scene.image.PixelReader;

/**
 * Tells slim (3 px arms) from classic (4 px arms) textures.
 */
public final class WardrobeSkinModelDetector {
    private WardrobeSkinModelDetector() {
    }

    /**
     * Slim when the texture is 64x64 and the right arm's fourth column on its back face
     * (x 54-55, y 20-31, unused by a slim arm) is fully transparent. A 64x32 texture is classic.
     */
    public static boolean detectSlimModel(Image image) {
        if (image == null || image.isError() || image.getWidth() != 64 || image.getHeight() != 64) {
            return false;
        }
        PixelReader reader = image.getPixelReader();
        if (reader == null) {
            return false;
        }
        for (int y = 20; y < 32; y++) {
            for (int x = 54; x < 56; x++) {
                if ((reader.getArgb(x, y) >>> 24) != 0) {
                    return false;
                }
            }
        }
        return true;
    }
}
