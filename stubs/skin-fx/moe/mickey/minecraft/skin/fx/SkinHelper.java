/*
 * Stand-in for the skin library's SkinHelper (the skin check of its JavaFX skin renderer).
 * Only the member the launcher calls: isSkin(Image).
 */
package moe.mickey.minecraft.skin.fx;

import javafx.scene.image.Image;

public final class SkinHelper {
    private SkinHelper() {
    }

    /**
     * A skin texture is 64x64 (the current layout) or 64x32 (the legacy layout).
     */
    public static boolean isSkin(Image image) {
        return image != null && !image.isError() && image.getWidth() == 64 && (image.getHeight() == 64 || image.getHeight() == 32);
    }
}
