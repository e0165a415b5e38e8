/*
 * Record that picks out the launch button's three decorative rectangles and its shadow and main
 * text nodes by their child order, so callers can restyle them later. Returns null when the button
 * is missing or contains no text.
 */
package calderia.loli.ui.launcher.launch.view;

import java.util.ArrayList;

import javafx.scene.Node;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.StackPane;
import javafx.scene.shape.Rectangle;
import javafx.scene.text.Text;

public record LaunchButtonNodeBinding(
        Rectangle edgeRect,
        Rectangle majorRect,
        Rectangle bottomRect,
        Text shadowText,
        Text primaryText
) {
    public static LaunchButtonNodeBinding from(AnchorPane actionButton) {
        if (actionButton == null) {
            return null;
        }

        // Only direct Rectangle children are collected, and Text nodes only from direct StackPane
        // children; any deeper nesting is not searched.
        ArrayList<Text> texts = new ArrayList<>();
        ArrayList<Rectangle> rectangles = new ArrayList<>();
        for (Node child : actionButton.getChildren()) {
            if (child instanceof Rectangle rectangle) {
                rectangles.add(rectangle);
            }
            if (!(child instanceof StackPane pane)) {
                continue;
            }
            for (Node nested : pane.getChildren()) {
                if (nested instanceof Text text) {
                    texts.add(text);
                }
            }
        }

        if (texts.isEmpty()) {
            return null;
        }

        // All three rectangles are taken only when at least three exist, in child order as edge,
        // major and bottom; with fewer, all three stay null and the button cannot be recoloured.
        Rectangle edgeRect = rectangles.size() >= 3 ? rectangles.get(0) : null;
        Rectangle majorRect = rectangles.size() >= 3 ? rectangles.get(1) : null;
        Rectangle bottomRect = rectangles.size() >= 3 ? rectangles.get(2) : null;
        // With two or more texts, the first is the shadow and the second is the primary, for
        // example [shadow, label]. With a single text, it becomes the primary and there is no
        // shadow.
        Text shadowText = texts.size() >= 2 ? texts.getFirst() : null;
        Text primaryText = texts.size() >= 2 ? texts.get(1) : texts.getFirst();
        return new LaunchButtonNodeBinding(edgeRect, majorRect, bottomRect, shadowText, primaryText);
    }
}
