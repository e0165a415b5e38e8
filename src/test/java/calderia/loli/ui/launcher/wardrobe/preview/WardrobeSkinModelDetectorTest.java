/*
 * Checks slim-model detection on textures built in memory. A fully opaque 64x64 texture is
 * classic, and clearing columns 54 and 55 over rows 20 to 31 makes it slim. A single texel there
 * with alpha 1 makes it classic again. A 64x32 texture and null both give false.
 */
package calderia.loli.ui.launcher.wardrobe.preview;

import javafx.application.Platform;
import javafx.scene.image.WritableImage;
import javafx.scene.paint.Color;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class WardrobeSkinModelDetectorTest {
    @BeforeAll
    static void startToolkit() {
        // Platform.startup throws IllegalStateException when the toolkit is already running, so
        // the already running toolkit is used instead.
        try {
            Platform.startup(() -> {
            });
        } catch (IllegalStateException alreadyStarted) {
            // started by an earlier test class
        }
    }

    /**
     * Every pixel is set to an opaque colour, so no region counts as transparent until the test
     * clears it.
     */
    private static WritableImage opaque(int width, int height) {
        WritableImage image = new WritableImage(width, height);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                image.getPixelWriter().setColor(x, y, Color.SIENNA);
            }
        }
        return image;
    }

    @Test
    void slimWhenTheFourthArmColumnIsTransparent() {
        WritableImage texture = opaque(64, 64);
        assertFalse(WardrobeSkinModelDetector.detectSlimModel(texture));
        for (int y = 20; y < 32; y++) {
            texture.getPixelWriter().setArgb(54, y, 0);
            texture.getPixelWriter().setArgb(55, y, 0);
        }
        assertTrue(WardrobeSkinModelDetector.detectSlimModel(texture));
        // One visible texel there makes it classic again.
        texture.getPixelWriter().setArgb(55, 31, 0x01000000);
        assertFalse(WardrobeSkinModelDetector.detectSlimModel(texture));
        // Legacy 64x32 textures have no slim form.
        assertFalse(WardrobeSkinModelDetector.detectSlimModel(new WritableImage(64, 32)));
        assertFalse(WardrobeSkinModelDetector.detectSlimModel(null));
    }
}
