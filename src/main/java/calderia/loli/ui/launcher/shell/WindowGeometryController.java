/*
 * Owns a window's size and position. In the windowed state it records the last position from X/Y
 * change events and the last size in SizeManager under the host's token. Expanding animates to the
 * bounds of the screen the window is on; collapsing animates back to the stored size and position,
 * or to the screen centre if no position was ever recorded. It tells outside size changes from its
 * own with the applying flag, the expanded flag, a running animation and the host's minimising
 * state. Only outside changes are stored and trigger a re-render. Each animation frame sets the
 * bounds and renders, and the finish sets the exact target and asks for a full redraw.
 */
package calderia.loli.ui.launcher.shell;

import javafx.animation.Interpolator;
import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.geometry.Rectangle2D;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.util.Duration;

import calderia.loli.minecraft.launch.options.WindowSize;

/**
 * Tracks a window's size and position, keeps its windowed size in {@link SizeManager} and animates
 * the switch between the windowed bounds and the whole screen ("expanded").
 */
public final class WindowGeometryController {
    private static final Duration TOGGLE_ANIMATION = Duration.millis(200);

    private final Host host;
    private boolean expanded;
    // True while this controller changes the stage itself, so its own changes are not handled
    // again as outside changes.
    private boolean applying;
    /**
     * Non-null only while a toggle animation plays; it is cleared on finish or interruption and
     * serves as the "busy" check for the change handlers.
     */
    private Timeline animation;
    /**
     * NaN means no windowed position has been recorded yet.
     */
    private double windowedX = Double.NaN;
    private double windowedY = Double.NaN;

    public WindowGeometryController(Host host) {
        this.host = host;
    }

    public boolean isExpanded() {
        return expanded;
    }

    /**
     * Applies a windowed size (at least the stage's minimum), stores it and returns it. While
     * expanded the stage keeps the screen's size, which is returned instead.
     */
    public WindowSize refreshSize(WindowSize size) {
        Stage stage = host.stage();
        // While expanded the requested size is neither applied nor stored; the stage's current
        // size is returned.
        if (expanded) {
            return WindowSize.window((int) stage.getWidth(), (int) stage.getHeight());
        }
        // Clamped to the stage minimum. For example, a request for 200×100 with a minimum of
        // 400×300 applies and stores 400×300.
        var applied = WindowSize.window(
                (int) Math.max(size.width(), stage.getMinWidth()),
                (int) Math.max(size.height(), stage.getMinHeight())
        );
        SizeManager.set(host.sizeToken(), applied);
        // A NaN position leaves the window where it is and changes only its size.
        setBounds(Double.NaN, Double.NaN, applied.width(), applied.height());
        return applied;
    }

    public void captureWindowedBounds() {
        windowedX = host.stage().getX();
        windowedY = host.stage().getY();
    }

    public void toggleFullscreenAnimated() {
        // A toggle during the animation turns it around from where the window is now.
        boolean interrupted = animation != null;
        // Stopping leaves the stage midway; the next animateTo starts from those bounds.
        if (interrupted) {
            animation.stop();
            animation = null;
        }
        Stage stage = host.stage();
        Rectangle2D screen = screenOf(stage).getBounds();
        if (!expanded) {
            // An interrupted collapse leaves the window midway, so its position is not the
            // windowed one and the earlier recorded position is kept.
            if (!interrupted) {
                captureWindowedBounds();
            }
            expanded = true;
            animateTo(screen.getMinX(), screen.getMinY(), screen.getWidth(), screen.getHeight());
            return;
        }
        expanded = false;
        // The target is the stored windowed size, not the stage's current size.
        var size = SizeManager.get(host.sizeToken());
        // A window never placed yet (shown before its position was known) returns centred.
        double x = Double.isNaN(windowedX) ? screen.getMinX() + (screen.getWidth() - size.width()) / 2 : windowedX;
        double y = Double.isNaN(windowedY) ? screen.getMinY() + (screen.getHeight() - size.height()) / 2 : windowedY;
        animateTo(x, y, size.width(), size.height());
    }

    /**
     * value is the raw stage value, used for the NaN, zero and source checks; width is what gets
     * stored.
     */
    public void handleWidthChanged(int width, double value) {
        if (!isOutsideChange(value)) {
            return;
        }
        // Updates the width and keeps the stored height; the 0 height asks for a render with that
        // dimension unchanged.
        SizeManager.set(host.sizeToken(), WindowSize.window(width, SizeManager.get(host.sizeToken()).height()));
        host.renderToScene(width, 0, false);
    }

    public void handleHeightChanged(int height, double value) {
        if (!isOutsideChange(value)) {
            return;
        }
        SizeManager.set(host.sizeToken(), WindowSize.window(SizeManager.get(host.sizeToken()).width(), height));
        host.renderToScene(0, height, false);
    }

    public void handleXChanged(double x) {
        // The position is recorded only when windowed, idle and not minimising, so moves made by
        // expanding, animating or minimising never overwrite the position to restore.
        if (!expanded && animation == null && !host.isMinimising() && !Double.isNaN(x)) {
            windowedX = x;
        }
    }

    public void handleYChanged(double y) {
        if (!expanded && animation == null && !host.isMinimising() && !Double.isNaN(y)) {
            windowedY = y;
        }
    }

    private boolean isOutsideChange(double value) {
        // Also rejects NaN and zero values, such as those seen before the stage is shown or while
        // it is minimised.
        return !applying && !expanded && animation == null && !host.isMinimising()
                && !Double.isNaN(value) && value > 0;
    }

    private void animateTo(double x, double y, double width, double height) {
        Stage stage = host.stage();
        // A stage not yet placed or sized reports NaN; starting from the target avoids
        // interpolating from NaN.
        double fromX = Double.isNaN(stage.getX()) ? x : stage.getX();
        double fromY = Double.isNaN(stage.getY()) ? y : stage.getY();
        double fromWidth = Double.isNaN(stage.getWidth()) ? width : stage.getWidth();
        double fromHeight = Double.isNaN(stage.getHeight()) ? height : stage.getHeight();
        var progress = new SimpleDoubleProperty(0);
        progress.addListener((obs, old, value) -> {
            double t = value.doubleValue();
            // Each frame interpolates bounds linearly from the start values along the eased
            // progress t, rounding the size to whole pixels.
            int w = (int) Math.round(fromWidth + (width - fromWidth) * t);
            int h = (int) Math.round(fromHeight + (height - fromHeight) * t);
            setBounds(fromX + (x - fromX) * t, fromY + (y - fromY) * t, w, h);
            host.renderToScene(w, h, false);
        });
        animation = new Timeline(new KeyFrame(TOGGLE_ANIMATION, new KeyValue(progress, 1.0, Interpolator.EASE_BOTH)));
        animation.setOnFinished(event -> {
            // Cleared before the final setBounds; that call still sets applying, so the exact
            // target size is not handled as an outside change.
            animation = null;
            setBounds(x, y, (int) width, (int) height);
            host.renderToScene((int) width, (int) height, true);
        });
        animation.play();
    }

    private void setBounds(double x, double y, int width, int height) {
        Stage stage = host.stage();
        // applying covers only the listeners that run during these setter calls; finally resets it
        // even if a setter throws.
        applying = true;
        try {
            if (!Double.isNaN(x)) {
                stage.setX(x);
            }
            if (!Double.isNaN(y)) {
                stage.setY(y);
            }
            stage.setWidth(width);
            stage.setHeight(height);
        } finally {
            applying = false;
        }
    }

    private static Screen screenOf(Stage stage) {
        // A window not yet placed uses the primary screen.
        if (Double.isNaN(stage.getX()) || Double.isNaN(stage.getWidth())) {
            return Screen.getPrimary();
        }
        var screens = Screen.getScreensForRectangle(stage.getX(), stage.getY(), stage.getWidth(), stage.getHeight());
        // Uses the first screen that intersects the window, or the primary screen when none does.
        return screens.isEmpty() ? Screen.getPrimary() : screens.getFirst();
    }

    public interface Host {
        Stage stage();

        SizeManager.Token sizeToken();

        /** True while the window is being minimised or is minimised. */
        boolean isMinimising();

        /**
         * Called with 0 for a dimension that did not change, and with redrawAll true only when an
         * animation finishes.
         */
        void renderToScene(int width, int height, boolean redrawAll);
    }
}
