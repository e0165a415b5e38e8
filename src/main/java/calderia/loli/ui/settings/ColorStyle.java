/*
 * Defines the launcher's colour palettes and draws buttons from them as three rectangles with
 * shadowed text. A ColorStyle holds five ButtonStyles plus text and shadow colours; Switch decides
 * which ColorStyle is in use, giving laurel unless the policy is CUSTOM and a non-null custom
 * style is set. ButtonStyle.render starts a Renderer, whose text, cursor and click handler setters
 * are optional and chainable, and build assembles the AnchorPane. build reads the bottom thickness
 * and the text colours from UISettings on each call, so a button's text colours follow the current
 * global style, not the ColorStyle its ButtonStyle came from.
 */
package calderia.loli.ui.settings;

import javafx.event.EventHandler;
import javafx.scene.Cursor;
import javafx.scene.control.Button;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;
import javafx.scene.text.Font;
import javafx.scene.text.Text;

import calderia.loli.launcher.settings.UISettings;

/**
 * A set of button styles and text colours. Each button style is drawn as an edge, a face and a
 * darker bottom edge.
 */
public final class ColorStyle {
    /** Warm gold and green on dark wood: the launcher's own style. */
    public static final ColorStyle laurel = new ColorStyle(
            new ButtonStyle(Color.web("#3E7A48"), Color.web("#7DBA72"), Color.web("#1E3D24")),
            new ButtonStyle(Color.web("#A8823A"), Color.web("#E2C074"), Color.web("#59411A")),
            new ButtonStyle(Color.web("#5A4329"), Color.web("#9A7A4C"), Color.web("#2D2013")),
            new ButtonStyle(Color.web("#2E4A40"), Color.web("#5F8A78"), Color.web("#15251F")),
            new ButtonStyle(Color.web("#8A3A2C"), Color.web("#E07F66"), Color.web("#471A12")),
            Color.web("#F4E9D0"),
            Color.rgb(0, 0, 0, 0.55)
    );

    /**
     * The five button palettes; callers pick one per control, for example the wardrobe model
     * buttons use simple.
     */
    public final ButtonStyle launch;
    public final ButtonStyle account;
    public final ButtonStyle simple;
    public final ButtonStyle background;
    public final ButtonStyle close;
    /**
     * build takes these from UISettings.colorStyle.current() rather than from the ColorStyle that
     * holds the ButtonStyle being drawn.
     */
    public final Color text;
    public final Color textShadow;

    public ColorStyle(ButtonStyle launch, ButtonStyle account, ButtonStyle simple, ButtonStyle background,
                      ButtonStyle close, Color text, Color textShadow) {
        this.launch = launch;
        this.account = account;
        this.simple = simple;
        this.background = background;
        this.close = close;
        this.text = text;
        this.textShadow = textShadow;
    }

    /** DEFAULT always draws with {@link #laurel}; CUSTOM draws with the style that was set. */
    public enum Policy {
        DEFAULT, CUSTOM
    }

    /**
     * Holds the chosen style and the policy deciding whether it is used.
     */
    public static final class Switch {
        public Policy policy = Policy.DEFAULT;
        /**
         * Starts as laurel, so switching the policy to CUSTOM before any set still draws laurel; a
         * null set also makes current return laurel.
         */
        private ColorStyle custom = laurel;

        public void set(ColorStyle style) {
            custom = style;
        }

        public ColorStyle current() {
            return policy == Policy.CUSTOM && custom != null ? custom : laurel;
        }
    }

    /**
     * major fills the inner face, edge the 2 px rim around it, and bottom the strip below the
     * face.
     */
    public record ButtonStyle(Color major, Color edge, Color bottom) {
        public Renderer render(int width, int height) {
            return new Renderer(this, width, height);
        }

        /**
         * Builds the button pane. Its children, in order: the edge, face and bottom rectangles, a
         * StackPane with the shadow text and the text, and a transparent Button that takes the
         * clicks.
         */
        public static final class Renderer {
            private final ButtonStyle style;
            private final int width;
            private final int height;
            /**
             * Empty by default, and text(null) also gives empty, so the Text nodes are never built
             * from null.
             */
            private String text = "";
            /**
             * When left null, the Text nodes keep their default font.
             */
            private Font font;
            private Cursor cursor = Cursor.DEFAULT;
            private EventHandler<MouseEvent> clickHandler;

            private Renderer(ButtonStyle style, int width, int height) {
                this.style = style;
                this.width = width;
                this.height = height;
            }

            public Renderer text(String text, Font font) {
                this.text = text == null ? "" : text;
                this.font = font;
                return this;
            }

            public Renderer cursor(Cursor cursor) {
                this.cursor = cursor;
                return this;
            }

            public Renderer clickHandler(EventHandler<MouseEvent> clickHandler) {
                this.clickHandler = clickHandler;
                return this;
            }

            public AnchorPane build() {
                int bottom = UISettings.bottomThickness;
                // The bottom strip's thickness comes from global settings and the face gets the
                // rest, never below 0: height 38 with a 4 px bottom gives a 34 px face.
                int faceHeight = Math.max(height - bottom, 0);
                var colors = UISettings.colorStyle.current();

                var edgeRect = new Rectangle(width, faceHeight, style.edge());
                // The face is inset 2 px from each side of the edge rectangle, hence 4 px smaller
                // each way: a 146 x 34 face area gives a 142 x 30 rectangle at (2, 2). Sizes clamp
                // at 0 for very small buttons.
                var majorRect = new Rectangle(Math.max(width - 4, 0), Math.max(faceHeight - 4, 0), style.major());
                majorRect.setX(2);
                majorRect.setY(2);
                var bottomRect = new Rectangle(width, bottom, style.bottom());
                bottomRect.setY(faceHeight);

                var shadowText = new Text(text);
                shadowText.setFill(colors.textShadow);
                // The shadow is offset 1.5 px right and down and added before the primary text, so
                // the primary text is drawn over it.
                shadowText.setTranslateX(1.5);
                shadowText.setTranslateY(1.5);
                var primaryText = new Text(text);
                primaryText.setFill(colors.text);
                if (font != null) {
                    shadowText.setFont(font);
                    primaryText.setFont(font);
                }
                var textPane = new StackPane(shadowText, primaryText);
                // Sized to the face only, so the text is centred above the bottom strip, not over
                // the whole height.
                textPane.setPrefSize(width, faceHeight);
                textPane.setMaxSize(width, faceHeight);
                textPane.setMouseTransparent(true);

                var hitButton = new Button();
                // Transparent with no padding so only the rectangles and text show; as the last
                // child it lies over everything and spans the full height, bottom strip included.
                hitButton.setStyle("-fx-background-color: transparent; -fx-padding: 0;");
                // Kept out of keyboard focus traversal.
                hitButton.setFocusTraversable(false);
                hitButton.setPrefSize(width, height);
                hitButton.setMinSize(width, height);
                hitButton.setCursor(cursor);
                // Without a handler the button still covers the pane but nothing happens on click.
                if (clickHandler != null) {
                    hitButton.setOnMouseClicked(clickHandler);
                }

                var pane = new AnchorPane(edgeRect, majorRect, bottomRect, textPane, hitButton);
                // Min, pref and max are all equal so the pane keeps exactly width x height in any
                // layout.
                pane.setMinSize(width, height);
                pane.setPrefSize(width, height);
                pane.setMaxSize(width, height);
                pane.setCursor(cursor);
                return pane;
            }
        }
    }
}
