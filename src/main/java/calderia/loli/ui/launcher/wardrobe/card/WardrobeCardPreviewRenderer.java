/*
 * Produces the front and back card images for a skin. It renders the skin on a 3D preview canvas,
 * snapshots it at two yaws 180 degrees apart, and caches the pair in a caller-supplied map keyed
 * by skin id and model variant. When the texture is missing, errored or not recognised by
 * SkinHelper as a skin, when a snapshot comes out fully transparent, or when rendering throws,
 * both faces fall back to the raw texture. The texture loader and the slim/classic decision are
 * supplied as interfaces, so the caller controls where textures come from.
 */
package calderia.loli.ui.launcher.wardrobe.card;

import java.util.Map;

import javafx.geometry.Pos;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.SnapshotParameters;
import javafx.scene.image.Image;
import javafx.scene.image.WritableImage;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;

import moe.mickey.minecraft.skin.fx.SkinHelper;

import calderia.loli.ui.launcher.wardrobe.model.SkinPreset;
import calderia.loli.ui.launcher.wardrobe.preview.WardrobePreviewCanvas;

public final class WardrobeCardPreviewRenderer {
    private static final int SNAPSHOT_WIDTH = 154;
    private static final int SNAPSHOT_HEIGHT = 220;

    /**
     * The map is owned by the caller, so it can be shared between renderers or cleared from
     * outside to force re-rendering.
     */
    private final Map<String, SkinCardImages> cache;
    private final SkinImageProvider imageProvider;
    private final ModelResolver modelResolver;

    public WardrobeCardPreviewRenderer(Map<String, SkinCardImages> cache,
                                       SkinImageProvider imageProvider,
                                       ModelResolver modelResolver) {
        this.cache = cache;
        this.imageProvider = imageProvider;
        this.modelResolver = modelResolver;
    }

    public SkinCardImages render(SkinPreset skin) {
        // The texture is loaded even on a cache hit, because the model resolver needs it to pick
        // the variant before the key can be built.
        Image texture = imageProvider.load(skin);
        boolean slimModel = modelResolver.slim(skin, texture);
        // For example, id "abc" with a slim model gives "abc:slim". The slim and classic renders
        // of one skin are stored as separate entries.
        String cacheKey = skin.id() + ":" + (slimModel ? "slim" : "classic");
        // Fallback pairs are cached too, so a skin that failed to render is not retried for the
        // same key until the entry is removed.
        return cache.computeIfAbsent(cacheKey, ignored -> renderUncached(skin, texture, slimModel));
    }

    private SkinCardImages renderUncached(SkinPreset skin, Image texture, boolean slimModel) {
        try {
            if (texture == null || texture.isError() || !SkinHelper.isSkin(texture)) {
                return new SkinCardImages(texture, texture);
            }

            WardrobePreviewCanvas renderer = new WardrobePreviewCanvas(154, 222, false, false);
            renderer.applySkin(texture, slimModel);
            renderer.applyCardPreviewPose();
            renderer.setZoom(1.60);
            // The yaws 202.5 and 22.5 differ by exactly 180 degrees, which gives opposite views of
            // the same pose.
            renderer.setYaw(202.5);
            Image front = snapshotNode(renderer, SNAPSHOT_WIDTH, SNAPSHOT_HEIGHT);
            renderer.setYaw(22.5);
            Image back = snapshotNode(renderer, SNAPSHOT_WIDTH, SNAPSHOT_HEIGHT);
            // A fully transparent snapshot is treated as a failed render and replaced by the flat
            // texture on both faces.
            if (!hasVisiblePixels(front) || !hasVisiblePixels(back)) {
                return new SkinCardImages(texture, texture);
            }
            return new SkinCardImages(front, back);
        } catch (Exception exception) {
            // The texture is reloaded here because the one passed in may itself be the cause of
            // the failure.
            Image fallback = imageProvider.load(skin);
            return new SkinCardImages(fallback, fallback);
        }
    }

    private Image snapshotNode(Node node, int width, int height) {
        SnapshotParameters params = new SnapshotParameters();
        params.setFill(Color.TRANSPARENT);
        // A detached node needs a temporary scene so CSS and layout are applied before the snapshot.
        if (node.getParent() == null && node.getScene() == null) {
            // After this wrapping the node has a parent, so later snapshots of the same canvas,
            // such as the back view, take the direct path below inside the same temporary scene.
            StackPane snapshotRoot = new StackPane(node);
            snapshotRoot.setAlignment(Pos.CENTER);
            snapshotRoot.setPrefSize(width, height);
            snapshotRoot.setMinSize(width, height);
            snapshotRoot.setMaxSize(width, height);
            snapshotRoot.setStyle("-fx-background-color: transparent;");
            Group snapshotGroup = new Group(snapshotRoot);
            // The final argument requests a depth buffer, which the 3D model needs to draw its
            // faces in the right order.
            Scene snapshotScene = new Scene(snapshotGroup, width, height, true);
            snapshotScene.setFill(Color.TRANSPARENT);
            snapshotGroup.applyCss();
            snapshotGroup.layout();
            snapshotRoot.applyCss();
            snapshotRoot.layout();
            return snapshotRoot.snapshot(params, new WritableImage(width, height));
        }
        return node.snapshot(params, new WritableImage(width, height));
    }

    /**
     * Stops at the first pixel whose alpha byte, taken as the top 8 bits of the ARGB value, is
     * non-zero. A blank 154 by 220 image is scanned in full, which is 33,880 pixels.
     */
    private boolean hasVisiblePixels(Image image) {
        if (image == null || image.isError() || image.getPixelReader() == null) {
            return false;
        }
        int width = (int) Math.round(image.getWidth());
        int height = (int) Math.round(image.getHeight());
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                if (((image.getPixelReader().getArgb(x, y) >>> 24)) != 0) {
                    return true;
                }
            }
        }
        return false;
    }

    public interface SkinImageProvider {
        Image load(SkinPreset skin);
    }

    public interface ModelResolver {
        boolean slim(SkinPreset skin, Image texture);
    }
}
