package calderia.loli.ui.launcher.wardrobe.preview;

import javafx.animation.Animation;
import javafx.animation.TranslateTransition;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.image.Image;
import javafx.util.Duration;

/**
 * Stand-in for the 3D skin renderer: draws the skin's front or back flat on a plain 2D canvas
 * in its place. The yaw picks the face (front while cos(yaw) < 0) and narrows the figure
 * as it turns; no 3D model is built.
 */
public final class WardrobePreviewCanvas extends Canvas {
    public static final double DEFAULT_YAW = 180.0;
    public static final double DEFAULT_ZOOM = 1.75;

    // {texture x, texture y, width, height, figure x, figure y}. Width -1 is the arm width (3 or 4),
    // a negative texture x is moved right by the arm width, figure x -2 is the arm left of the body.
    private static final int[][] FRONT = {{8, 8, 8, 8, 4, 0}, {20, 20, 8, 12, 4, 8}, {44, 20, -1, 12, -2, 8},
            {36, 52, -1, 12, 12, 8}, {4, 20, 4, 12, 4, 20}, {20, 52, 4, 12, 8, 20}};
    private static final int[][] FRONT_OVERLAY = {{40, 8, 8, 8, 4, 0}, {20, 36, 8, 12, 4, 8}, {44, 36, -1, 12, -2, 8},
            {52, 52, -1, 12, 12, 8}, {4, 36, 4, 12, 4, 20}, {4, 52, 4, 12, 8, 20}};
    // Seen from behind, the left limbs are on the viewer's left.
    private static final int[][] BACK = {{24, 8, 8, 8, 4, 0}, {32, 20, 8, 12, 4, 8}, {-40, 52, -1, 12, -2, 8},
            {-48, 20, -1, 12, 12, 8}, {28, 52, 4, 12, 4, 20}, {12, 20, 4, 12, 8, 20}};
    private static final int[][] BACK_OVERLAY = {{56, 8, 8, 8, 4, 0}, {32, 36, 8, 12, 4, 8}, {-56, 52, -1, 12, -2, 8},
            {-48, 36, -1, 12, 12, 8}, {12, 52, 4, 12, 4, 20}, {12, 36, 4, 12, 8, 20}};

    private Image skin;
    private boolean slim;
    private double yaw = DEFAULT_YAW;
    private double zoom = DEFAULT_ZOOM;
    private double armSpread;
    private double dragX;
    private TranslateTransition idle;

    /**
     * interactive: dragging turns the figure and scrolling zooms; animated: a slow idle bob.
     */
    public WardrobePreviewCanvas(double width, double height, boolean interactive, boolean animated) {
        super(width, height);
        if (interactive) {
            setOnMousePressed(event -> dragX = event.getX());
            setOnMouseDragged(event -> {
                setYaw(yaw + (event.getX() - dragX) * 0.9);
                dragX = event.getX();
            });
            setOnScroll(event -> setZoom(Math.clamp(zoom * (event.getDeltaY() > 0 ? 1.08 : 1 / 1.08), 0.8, 2.4)));
        }
        if (animated) {
            idle = new TranslateTransition(Duration.seconds(1.8), this);
            idle.setByY(-4);
            idle.setAutoReverse(true);
            idle.setCycleCount(Animation.INDEFINITE);
            idle.play();
        }
    }

    public void applySkin(Image image, boolean slimModel) {
        skin = image;
        slim = slimModel;
        redraw();
    }

    /**
     * The still pose of card images: no idle motion, arms held slightly away from the body.
     */
    public void applyCardPreviewPose() {
        if (idle != null) {
            idle.stop();
            setTranslateY(0);
        }
        armSpread = 0.5;
        redraw();
    }

    public void setZoom(double zoom) {
        this.zoom = zoom;
        redraw();
    }

    public void setYaw(double yaw) {
        this.yaw = ((yaw % 360) + 360) % 360;
        redraw();
    }

    private void redraw() {
        GraphicsContext g = getGraphicsContext2D();
        g.clearRect(0, 0, getWidth(), getHeight());
        if (skin == null || skin.isError() || skin.getWidth() != 64 || skin.getHeight() < 32) {
            return;
        }
        double cos = Math.cos(Math.toRadians(yaw));
        double unit = Math.min(getWidth() / 16, getHeight() / 32) * 0.48 * zoom;
        g.save();
        g.setImageSmoothing(false);
        g.translate(getWidth() / 2, getHeight() / 2);
        g.scale(Math.max(Math.abs(cos), 0.08), 1);
        g.translate(-8 * unit, -16 * unit);
        boolean modern = skin.getHeight() >= 64;
        drawParts(g, cos < 0 ? FRONT : BACK, unit, modern, false);
        drawParts(g, cos < 0 ? FRONT_OVERLAY : BACK_OVERLAY, unit, modern, true);
        g.restore();
    }

    private void drawParts(GraphicsContext g, int[][] parts, double unit, boolean modern, boolean overlay) {
        int arm = slim ? 3 : 4;
        for (int[] part : parts) {
            int sx = part[0] < 0 ? -part[0] + arm : part[0];
            int sy = part[1];
            int w = part[2] < 0 ? arm : part[2];
            double fx = part[4] == -2 ? 4 - arm - armSpread : part[4] == 12 && part[5] == 8 ? 12 + armSpread : part[4];
            if (!modern && sy >= 32) {
                // 64x32 textures have no left limbs (they mirror the right ones) and no body overlays.
                if (overlay) {
                    continue;
                }
                sx = sx < 32 ? sx - 16 : sx + 8;
                sy -= 32;
            }
            g.drawImage(skin, sx, sy, w, part[3], fx * unit, part[5] * unit, w * unit, part[3] * unit);
        }
    }
}
