/*
 * Builds launcher button panes from a ColorStyle.ButtonStyle builder, either with a text label or
 * with an icon laid over an empty-text button, and provides a small terminal-style glyph that can
 * serve as such an icon. Both builders set a hand cursor and attach the click handler through the
 * style's builder chain. bindStyledButtonClick rewires a click handler on an already built pane,
 * preferring its first Button child over the pane itself.
 */
package calderia.loli.ui.launcher.components;

import javafx.event.EventHandler;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Tooltip;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.paint.Paint;
import javafx.scene.shape.Rectangle;
import javafx.scene.text.Font;
import javafx.scene.text.Text;

import calderia.loli.launcher.settings.UISettings;
import calderia.loli.ui.settings.ColorStyle;

public final class LauncherButtons {
    private LauncherButtons() {
    }

    public static AnchorPane textButton(
            ColorStyle.ButtonStyle style,
            int width,
            int height,
            String text,
            Font font,
            EventHandler<MouseEvent> onClick
    ) {
        return style.render(width, height)
                .text(text, font)
                .cursor(Cursor.HAND)
                .clickHandler(onClick)
                .build();
    }

    public static AnchorPane iconButton(
            ColorStyle.ButtonStyle style,
            int width,
            int height,
            Node icon,
            String tooltipText,
            EventHandler<MouseEvent> onClick
    ) {
        // Built with empty text so that the icon host added below supplies the visible content.
        AnchorPane button = style.render(width, height)
                .text("", UISettings.fontStyle.title)
                .cursor(Cursor.HAND)
                .clickHandler(onClick)
                .build();

        // The host's height is the button height minus UISettings.bottomThickness, so height 48
        // with a thickness of 4 gives a 44-pixel host. Mouse transparency lets presses pass
        // through it to the nodes beneath.
        StackPane iconHost = new StackPane(icon);
        iconHost.setPrefSize(width, height - UISettings.bottomThickness);
        iconHost.setMaxSize(width, height - UISettings.bottomThickness);
        iconHost.setMouseTransparent(true);
        // Inserted just before the last child, so that last child still paints above the icon.
        button.getChildren().add(button.getChildren().size() - 1, iconHost);

        // Null or blank tooltip text installs no tooltip.
        if (tooltipText != null && !tooltipText.isBlank()) {
            Tooltip.install(button, new Tooltip(tooltipText));
        }
        return button;
    }

    /**
     * The glyph is a fixed 40 by 28 rounded screen with the prompt text centred over it by the
     * StackPane. The whole glyph ignores the mouse, so it can sit inside a button without taking
     * its clicks.
     */
    public static VBox consoleGlyph(Font promptFont, Paint promptColor) {
        final double w = 40;
        final double h = 28;
        Rectangle screen = new Rectangle(w, h);
        screen.setArcWidth(7);
        screen.setArcHeight(7);
        screen.setFill(Color.rgb(14, 18, 18, 0.62));
        screen.setStroke(Color.rgb(213, 191, 140, 0.94));
        screen.setStrokeWidth(1.6);

        Text prompt = new Text(">_");
        prompt.setFont(promptFont);
        prompt.setFill(promptColor);

        StackPane screenStack = new StackPane(screen, prompt);
        screenStack.setPrefSize(w, h);
        screenStack.setMaxSize(w, h);

        VBox icon = new VBox(screenStack);
        icon.setAlignment(Pos.CENTER);
        icon.setMouseTransparent(true);
        return icon;
    }

    public static void bindStyledButtonClick(AnchorPane button, EventHandler<MouseEvent> onClick) {
        if (button == null || onClick == null) {
            return;
        }
        // Only the first Button child receives the handler; if there is none, the pane itself gets
        // it. A null pane or handler leaves everything unchanged.
        for (Node node : button.getChildren()) {
            if (node instanceof Button hiddenButton) {
                hiddenButton.setOnMouseClicked(onClick);
                return;
            }
        }
        button.setOnMouseClicked(onClick);
    }
}
