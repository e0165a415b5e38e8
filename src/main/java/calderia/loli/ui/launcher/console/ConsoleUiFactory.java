package calderia.loli.ui.launcher.console;

import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;

import calderia.loli.launcher.settings.UISettings;
import calderia.loli.ui.launcher.components.LauncherButtons;
import calderia.loli.ui.launcher.theme.LauncherTheme;
import calderia.loli.ui.settings.ColorStyle;

/**
 * Builds console window UI components and applies consistent styling tokens.
 */
public final class ConsoleUiFactory {

    /**
     * JavaFX color used for hero title text.
     */
    public static final Color HEADER_COLOR = LauncherTheme.TITLE_TEXT;
    /**
     * JavaFX color used for main body text and default labels.
     */
    public static final Color BODY_COLOR = LauncherTheme.BODY_TEXT;
    /**
     * JavaFX color used for secondary hero text.
     */
    public static final Color SUBTITLE_COLOR = BODY_COLOR;
    /**
     * JavaFX color used for de-emphasized metadata labels.
     */
    public static final Color MUTE_COLOR = Color.web("#D0BF97");
    /**
     * Font scaler used to resolve base fonts to absolute sizes.
     */
    private final FontScaler fontScaler;

    /**
     * Resolves monospace fonts used by the console log area.
     */
    private final ConsoleFontProvider consoleFontProvider;

    /**
     * Creates the console UI factory with font scaling and console-font dependencies.
     *
     * @param fontScaler font scaler used for font sizing
     * @param consoleFontProvider monospace font provider used by console output rendering
     */
    public ConsoleUiFactory(FontScaler fontScaler, ConsoleFontProvider consoleFontProvider) {
        this.fontScaler = fontScaler;
        this.consoleFontProvider = consoleFontProvider;
    }

    /**
     * Creates the top hero panel containing the console title and descriptive subtitle.
     *
     * @param titleText hero title text
     * @param subtitleText hero subtitle text
     * @return configured hero container
     */
    public VBox hero(String titleText, String subtitleText) {
        // 4 px between title and subtitle. The 10 px radius here is larger than the 6 px used by
        // panels and the log frame.
        VBox hero = new VBox(4);
        hero.setPadding(new Insets(14));
        hero.setStyle(
                "-fx-background-color: linear-gradient(to right, rgba(39,27,16,0.82), rgba(16,38,31,0.66));" +
                "-fx-background-radius: 10; -fx-border-color: rgba(201,168,90,0.55);" +
                "-fx-border-radius: 10; -fx-border-width: 1;"
        );

        Label title = new Label(titleText);
        title.setTextFill(HEADER_COLOR);
        // Sizes are absolute and are passed to the scaler together with the base font from
        // UISettings.
        title.setFont(fontScaler.scale(UISettings.fontStyle.bold, 24));

        Label subtitle = new Label(subtitleText);
        // Wrapping lets a long subtitle grow the hero's height instead of being cut off.
        subtitle.setWrapText(true);
        subtitle.setTextFill(SUBTITLE_COLOR);
        subtitle.setFont(fontScaler.scale(UISettings.fontStyle.simple, 12));

        hero.getChildren().addAll(title, subtitle);
        return hero;
    }

    /**
     * Creates a horizontal control panel row with shared spacing and background styling.
     *
     * @param spacing horizontal spacing between child nodes
     * @param children row child nodes
     * @return configured panel row
     */
    public HBox panelRow(double spacing, Node... children) {
        HBox row = new HBox(spacing, children);
        row.setAlignment(Pos.CENTER_LEFT);
        // Insets run top, right, bottom, left: 12 px vertical and 14 px horizontal.
        row.setPadding(new Insets(12, 14, 12, 14));
        row.setStyle(panelStyle());
        return row;
    }

    /**
     * Creates the footer row with the summary label on the left and the state label on the right.
     *
     * @param summaryLabel textual summary of current session selection
     * @param stateLabel textual lifecycle status for selected session
     * @return configured footer row
     */
    public HBox footer(Label summaryLabel, Label stateLabel) {
        Region footerSpacer = new Region();
        // The spacer takes all spare width, pushing stateLabel to the right edge however long the
        // summary is.
        HBox.setHgrow(footerSpacer, Priority.ALWAYS);

        HBox footer = new HBox(10, summaryLabel, footerSpacer, stateLabel);
        footer.setAlignment(Pos.CENTER_LEFT);
        footer.setPadding(new Insets(10, 12, 10, 12));
        footer.setStyle(panelStyle());
        return footer;
    }

    /**
     * Creates a styled action button with launcher-standard text button behavior.
     *
     * @param text button label text
     * @param style semantic button style token
     * @param width preferred button width
     * @param handler click handler
     * @return configured action button container
     */
    public AnchorPane actionButton(String text, ColorStyle.ButtonStyle style, int width, EventHandler<MouseEvent> handler) {
        // Height is fixed at 34 so buttons of different widths line up in one row.
        return LauncherButtons.textButton(
                style,
                width,
                34,
                text,
                fontScaler.scale(UISettings.fontStyle.title, 12),
                handler
        );
    }

    /**
     * Creates a small caption label styled for console control groups.
     *
     * @param text caption text
     * @return styled caption label
     */
    public Label caption(String text) {
        Label label = new Label(text);
        // Captions use SUBTITLE_COLOR, which is BODY_COLOR, so changing BODY_COLOR changes them
        // too.
        label.setTextFill(SUBTITLE_COLOR);
        label.setFont(fontScaler.scale(UISettings.fontStyle.bold, 12));
        return label;
    }

    /**
     * Creates a footer-sized label using the supplied status color.
     *
     * @param color label text color
     * @return configured footer label
     */
    public Label footerLabel(Color color) {
        Label label = new Label();
        label.setTextFill(color);
        label.setFont(fontScaler.scale(UISettings.fontStyle.simple, 12));
        return label;
    }

    /**
     * Applies the console-themed text field styles.
     *
     * @param field text field to style
     */
    public void styleTextField(TextField field) {
        // The text fill equals BODY_COLOR, and the prompt uses the same color at 0.45 alpha. Keep
        // both in step when changing the palette.
        field.setStyle(
                "-fx-control-inner-background: rgba(42,28,17,0.88);" +
                "-fx-border-color: rgba(194,159,86,0.50); -fx-border-width: 1;" +
                "-fx-background-radius: 4; -fx-border-radius: 4;" +
                "-fx-text-fill: #F1E8D6; -fx-prompt-text-fill: rgba(241,232,214,0.45);" +
                "-fx-highlight-fill: rgba(196,161,96,0.35);"
        );
    }

    /**
     * Applies console-themed combo-box styles and prompt text.
     *
     * @param comboBox combo box to style
     * @param placeholderText placeholder label shown as prompt text
     * @param <T> combo box value type
     */
    public <T> void styleComboBox(ComboBox<T> comboBox, String placeholderText) {
        // Body color and the 12 pt simple font are passed in so combo boxes match the other
        // controls.
        ConsoleComboStyleSupport.styleComboBox(
                comboBox,
                placeholderText,
                BODY_COLOR,
                fontScaler.scale(UISettings.fontStyle.simple, 12)
        );
    }

    /**
     * Applies console-themed checkbox text styling.
     *
     * @param checkBox checkbox to style
     */
    public void styleCheckBox(CheckBox checkBox) {
        checkBox.setTextFill(BODY_COLOR);
        checkBox.setFont(fontScaler.scale(UISettings.fontStyle.simple, 12));
        // In JavaFX an inline style outranks setTextFill, so this CSS fill decides the color. It
        // holds the same value as BODY_COLOR.
        checkBox.setStyle("-fx-text-fill: #F1E8D6;");
    }

    /**
     * Returns the shared frame style applied around the log view.
     *
     * @return CSS string for log frame background and border
     */
    public String logFrameStyle() {
        // Radius 6 matches panelStyle, so the log frame and the panels share the same corners.
        return "-fx-background-color: linear-gradient(to bottom, rgba(37,25,15,0.54), rgba(16,29,27,0.50));" +
                "-fx-border-color: rgba(201,168,90,0.28); -fx-border-width: 1;" +
                "-fx-background-radius: 6; -fx-border-radius: 6;";
    }

    /**
     * Returns the shared translucent style used by top panel rows and footer.
     *
     * @return CSS string for panel backgrounds and borders
     */
    private String panelStyle() {
        // Shared by panelRow and footer. The border alpha of 0.26 is slightly fainter than the log
        // frame's 0.28.
        return "-fx-background-color: linear-gradient(to right, rgba(36,25,15,0.56), rgba(15,30,28,0.46));" +
                "-fx-border-color: rgba(201,168,90,0.26);" +
                "-fx-border-width: 1;" +
                "-fx-background-radius: 6;" +
                "-fx-border-radius: 6;";
    }
    /**
     * Maps a launcher base font to an absolute size; every font built in this factory goes through
     * it.
     */
    interface FontScaler {
        /**
         * Resolves a launcher base font to the given absolute size.
         *
         * @param font base font
         * @param size absolute font size
         * @return resolved JavaFX font
         */
        Font scale(Font font, double size);
    }

    /**
     * Supplies the monospace font for the log area by size alone, separate from the scaled
     * launcher fonts.
     */
    interface ConsoleFontProvider {
        /**
         * Resolves the monospace font used by console log rendering.
         *
         * @param size absolute font size
         * @return resolved monospace font
         */
        Font font(double size);
    }

}
