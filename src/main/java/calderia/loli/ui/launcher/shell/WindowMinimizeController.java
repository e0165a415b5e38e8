/*
 * Plays a fade, slide-down and shrink on the stage's scene root before iconifying the stage, and
 * plays the reverse once the stage is shown again. minimizeAnimated sets pendingRestoreAnimation,
 * and the owner must pass every iconified change of the stage to handleIconifiedChanged: a restore
 * consumes that flag and starts the restore timeline. Both directions share one Timeline field and
 * one minimizeRoot reference. stopAnimation cancels whichever timeline is active, drops the root's
 * bitmap cache and, if asked, puts its opacity, offset and scale back to identity.
 */
package calderia.loli.ui.launcher.shell;

import javafx.animation.Interpolator;
import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.scene.CacheHint;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.stage.Stage;
import javafx.util.Duration;

public final class WindowMinimizeController {

    /**
     * Duration of both the minimize and the restore timelines.
     */
    private static final Duration WINDOW_MINIMIZE_ANIMATION = Duration.millis(180);
    /**
     * Downward offset the root reaches when minimizing and starts from when restoring.
     */
    private static final double WINDOW_MINIMIZE_TRANSLATE_Y = 200.0;
    /**
     * Scale on both axes at the minimized end, so restore grows the root from 0.4 back to 1.0.
     */
    private static final double WINDOW_MINIMIZE_SCALE = 0.4;
    /**
     * Control points (0.25, 0.1) and (0.25, 1.0), the same curve as the CSS ease timing function.
     * Every key value uses it, so all four properties move in step.
     */
    private static final Interpolator WINDOW_MINIMIZE_INTERPOLATOR = Interpolator.SPLINE(0.25, 0.1, 0.25, 1.0);

    private final Stage stage;
    /**
     * True while a timeline runs. Only the iconified callback clears it after a minimize, because
     * the minimize timeline's onFinished does not.
     */
    private boolean animating;
    /**
     * Set only by minimizeAnimated and cleared by every stopAnimation call, so a de-iconify after
     * a plain iconify plays no restore animation.
     */
    private boolean pendingRestoreAnimation;
    /**
     * Holds whichever timeline ran last, minimize or restore, and is null after stopAnimation.
     */
    private Timeline minimizeAnimation;
    /**
     * The root that is cached and possibly transformed, kept so releaseRoot undoes it even if the
     * scene's root has since changed.
     */
    private Parent minimizeRoot;

    public WindowMinimizeController(Stage stage) {
        this.stage = stage;
    }

    public boolean isAnimating() {
        return animating;
    }

    public void handleIconifiedChanged(boolean iconified) {
        // Reaching the iconified state ends the minimize animation, so new minimize requests are
        // accepted again.
        if (iconified) {
            animating = false;
            return;
        }
        if (pendingRestoreAnimation) {
            pendingRestoreAnimation = false;
            playRestoreAnimation();
        }
    }

    public void minimizeAnimated() {
        // Ignores requests while a timeline runs or the stage is already iconified, so repeated
        // shortcuts don't restart the animation.
        if (animating || stage.isIconified()) {
            return;
        }
        Parent root = currentRoot();
        // With no scene there is nothing to animate, so the stage is iconified at once.
        if (root == null) {
            stage.setIconified(true);
            return;
        }
        // stopAnimation clears pendingRestoreAnimation, so the flag has to be set after this call
        // and not before it.
        stopAnimation(true);
        prepareRoot(root);
        pendingRestoreAnimation = true;
        animating = true;
        // Animates from the root's current values, normally opacity 1, offset 0 and scale 1, to
        // opacity 0, offset 200 and scale 0.4.
        minimizeAnimation = new Timeline(
                new KeyFrame(
                        Duration.ZERO,
                        new KeyValue(root.opacityProperty(), root.getOpacity(), WINDOW_MINIMIZE_INTERPOLATOR),
                        new KeyValue(root.translateYProperty(), root.getTranslateY(), WINDOW_MINIMIZE_INTERPOLATOR),
                        new KeyValue(root.scaleXProperty(), root.getScaleX(), WINDOW_MINIMIZE_INTERPOLATOR),
                        new KeyValue(root.scaleYProperty(), root.getScaleY(), WINDOW_MINIMIZE_INTERPOLATOR)
                ),
                new KeyFrame(
                        WINDOW_MINIMIZE_ANIMATION,
                        new KeyValue(root.opacityProperty(), 0.0, WINDOW_MINIMIZE_INTERPOLATOR),
                        new KeyValue(root.translateYProperty(), WINDOW_MINIMIZE_TRANSLATE_Y, WINDOW_MINIMIZE_INTERPOLATOR),
                        new KeyValue(root.scaleXProperty(), WINDOW_MINIMIZE_SCALE, WINDOW_MINIMIZE_INTERPOLATOR),
                        new KeyValue(root.scaleYProperty(), WINDOW_MINIMIZE_SCALE, WINDOW_MINIMIZE_INTERPOLATOR)
                )
        );
        // Iconifies only after the fade completes. The root stays faded and shrunk while iconified
        // until the restore animation resets it.
        minimizeAnimation.setOnFinished(event -> stage.setIconified(true));
        minimizeAnimation.play();
    }

    public void stopAnimation() {
        stopAnimation(true);
    }

    /**
     * The restore path passes false because it sets its own start values right after. Passing true
     * snaps the root back to fully visible and full size.
     */
    public void stopAnimation(boolean resetTransform) {
        pendingRestoreAnimation = false;
        // Even with no timeline the root is still released; releaseRoot returns early when none is
        // held.
        if (minimizeAnimation == null) {
            releaseRoot(resetTransform);
            return;
        }
        minimizeAnimation.stop();
        minimizeAnimation = null;
        animating = false;
        releaseRoot(resetTransform);
    }

    private void playRestoreAnimation() {
        // If the scene is gone there is nothing to restore. The pending flag was already cleared
        // by the caller.
        Parent root = currentRoot();
        if (root == null) {
            return;
        }
        // The transform reset is skipped here because the following lines set the start values
        // explicitly.
        stopAnimation(false);
        prepareRoot(root);
        // Sets the start state directly so it matches the first key frame even if the root was
        // reset or replaced while iconified.
        root.setOpacity(0.0);
        root.setTranslateY(WINDOW_MINIMIZE_TRANSLATE_Y);
        root.setScaleX(WINDOW_MINIMIZE_SCALE);
        root.setScaleY(WINDOW_MINIMIZE_SCALE);
        animating = true;
        minimizeAnimation = new Timeline(
                new KeyFrame(
                        Duration.ZERO,
                        new KeyValue(root.opacityProperty(), 0.0, WINDOW_MINIMIZE_INTERPOLATOR),
                        new KeyValue(root.translateYProperty(), WINDOW_MINIMIZE_TRANSLATE_Y, WINDOW_MINIMIZE_INTERPOLATOR),
                        new KeyValue(root.scaleXProperty(), WINDOW_MINIMIZE_SCALE, WINDOW_MINIMIZE_INTERPOLATOR),
                        new KeyValue(root.scaleYProperty(), WINDOW_MINIMIZE_SCALE, WINDOW_MINIMIZE_INTERPOLATOR)
                ),
                new KeyFrame(
                        WINDOW_MINIMIZE_ANIMATION,
                        new KeyValue(root.opacityProperty(), 1.0, WINDOW_MINIMIZE_INTERPOLATOR),
                        new KeyValue(root.translateYProperty(), 0.0, WINDOW_MINIMIZE_INTERPOLATOR),
                        new KeyValue(root.scaleXProperty(), 1.0, WINDOW_MINIMIZE_INTERPOLATOR),
                        new KeyValue(root.scaleYProperty(), 1.0, WINDOW_MINIMIZE_INTERPOLATOR)
                )
        );
        // Unlike the minimize timeline, this one clears animating itself and releases the cache.
        // The reset lands on the values the timeline already ended at.
        minimizeAnimation.setOnFinished(event -> {
            animating = false;
            releaseRoot(true);
        });
        minimizeAnimation.play();
    }

    private Parent currentRoot() {
        Scene scene = stage.getScene();
        return scene == null ? null : scene.getRoot();
    }

    /**
     * Bitmap caching with the SPEED hint lets JavaFX redraw opacity, scale and offset changes from
     * a cached image instead of re-rendering the subtree on every frame.
     */
    private void prepareRoot(Parent root) {
        minimizeRoot = root;
        minimizeRoot.setCache(true);
        minimizeRoot.setCacheHint(CacheHint.SPEED);
    }

    /**
     * Safe to call repeatedly: after the first call minimizeRoot is null and later calls return
     * immediately.
     */
    private void releaseRoot(boolean resetTransform) {
        if (minimizeRoot == null) {
            return;
        }
        if (resetTransform) {
            minimizeRoot.setOpacity(1.0);
            minimizeRoot.setTranslateY(0.0);
            minimizeRoot.setScaleX(1.0);
            minimizeRoot.setScaleY(1.0);
        }
        minimizeRoot.setCache(false);
        minimizeRoot = null;
    }
}
