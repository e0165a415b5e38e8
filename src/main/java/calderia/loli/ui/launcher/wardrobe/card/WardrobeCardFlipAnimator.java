/*
 * Swaps a card's visible face either at once or through a two-step horizontal scale animation. The
 * running flip is kept in the stack's properties map under a single key. Each entry point first
 * stops and removes any flip already stored on that same stack before it starts a new flip or
 * jumps to a face, so two flips never drive scaleX at the same time.
 */
package calderia.loli.ui.launcher.wardrobe.card;

import javafx.animation.Interpolator;
import javafx.animation.ScaleTransition;
import javafx.animation.SequentialTransition;
import javafx.scene.image.ImageView;
import javafx.scene.layout.StackPane;
import javafx.util.Duration;

/**
 * Flips a card's preview between its front and back image by squeezing the stack to zero width,
 * swapping the faces, and widening it again.
 */
public final class WardrobeCardFlipAnimator {
    private static final String ANIMATION_KEY = "wardrobe.flip";

    private WardrobeCardFlipAnimator() {
    }

    public static void initialize(StackPane previewStack, ImageView front, ImageView back) {
        setCardFace(previewStack, front, back, false);
    }

    public static void animateCard(StackPane previewStack, ImageView front, ImageView back, boolean showBack) {
        stop(previewStack);
        // The stack squeezes to zero width over 110 ms and swaps the visible face when the card is
        // edge-on, then widens back to full width over 130 ms, so the whole flip takes 240 ms.
        ScaleTransition squeeze = new ScaleTransition(Duration.millis(110), previewStack);
        squeeze.setToX(0.0);
        squeeze.setInterpolator(Interpolator.EASE_IN);
        squeeze.setOnFinished(event -> showFace(front, back, showBack));
        ScaleTransition widen = new ScaleTransition(Duration.millis(130), previewStack);
        widen.setToX(1.0);
        widen.setInterpolator(Interpolator.EASE_OUT);
        SequentialTransition flip = new SequentialTransition(squeeze, widen);
        previewStack.getProperties().put(ANIMATION_KEY, flip);
        flip.play();
    }

    /**
     * Shows one face at once, cancelling a running flip.
     */
    public static void setCardFace(StackPane previewStack, ImageView front, ImageView back, boolean showBack) {
        stop(previewStack);
        // A stopped flip can leave scaleX anywhere between 0 and 1, so it is reset to full width
        // before the face is shown.
        previewStack.setScaleX(1.0);
        showFace(front, back, showBack);
    }

    private static void showFace(ImageView front, ImageView back, boolean showBack) {
        front.setVisible(!showBack);
        back.setVisible(showBack);
    }

    private static void stop(StackPane previewStack) {
        if (previewStack.getProperties().remove(ANIMATION_KEY) instanceof SequentialTransition running) {
            running.stop();
        }
    }
}
