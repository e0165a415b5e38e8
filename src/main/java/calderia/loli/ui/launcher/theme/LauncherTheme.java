/*
 * Holds constant colours, sizes, opacities and inline JavaFX CSS declaration strings for the
 * launcher's appearance. It has no behaviour, and the private constructor keeps it from being
 * instantiated. Each style string is a complete declaration list in the form that Node.setStyle
 * accepts.
 */
package calderia.loli.ui.launcher.theme;

import javafx.scene.paint.Color;

public final class LauncherTheme {
    /**
     * Private so the class only serves as a namespace for constants.
     */
    private LauncherTheme() {
    }

    /**
     * Color.web parses the hex strings when the class initializes.
     */
    public static final Color TITLE_TEXT = Color.web("#E8D4A2");
    public static final Color BODY_TEXT = Color.web("#F1E8D6");
    public static final int SIDEBAR_WIDTH = 260;
    public static final int SIDEBAR_LOGO_SIZE = 140;
    public static final int SIDEBAR_BUTTON_HEIGHT = 44;
    public static final int SIDEBAR_BUTTON_HORIZONTAL_INSET = 32;
    /**
     * Opacity values in the 0 to 1 range that JavaFX uses for node opacity.
     */
    public static final double INACTIVE_NAV_BUTTON_OPACITY = 0.78;
    public static final double LAUNCH_BACKGROUND_IMAGE_OPACITY = 0.42;

    /**
     * Unlike most styles here it uses an opaque colour with no alpha.
     */
    public static final String WINDOW_BACKGROUND = "-fx-background-color: rgb(24, 24, 24);";
    public static final String CONTENT_AREA = "-fx-background-color: rgba(13,10,7,0.42);";
    public static final String PAGE_BASE = "-fx-background-color: transparent;";
    /**
     * Border widths follow CSS order top, right, bottom, left, so 0 2 0 1 gives a 2-wide right
     * edge, a 1-wide left edge and none on top or bottom.
     */
    public static final String SIDEBAR =
            "-fx-background-color: linear-gradient(to bottom, rgba(31,20,11,0.97), rgba(14,32,27,0.94));"
            + "-fx-border-color: rgba(197,160,84,0.58); -fx-border-width: 0 2 0 1;";
    /**
     * The border is transparent with zero width, so only the rounded background shows.
     */
    public static final String SIDEBAR_BRAND =
            "-fx-background-color: linear-gradient(to bottom, rgba(18,12,7,0.68), rgba(26,54,42,0.48));"
            + "-fx-background-radius: 8;"
            + "-fx-border-color: transparent; -fx-border-width: 0;";
    /**
     * Background and border share radius 10, so the border follows the rounded corners.
     */
    public static final String PAGE_HERO =
            "-fx-background-color: linear-gradient(to right, rgba(39,27,16,0.78), rgba(16,38,31,0.64));"
            + "-fx-background-radius: 10; -fx-border-color: rgba(201,168,90,0.55);"
            + "-fx-border-radius: 10; -fx-border-width: 1;";
    public static final String SECTION_SURFACE =
            "-fx-background-color: rgba(0,0,0,0.18); -fx-background-radius: 7; -fx-border-radius: 7;"
            + "-fx-border-color: rgba(195,161,89,0.26); -fx-border-width: 1;";
    public static final String TEXT_FIELD =
            "-fx-background-color: rgba(46,32,18,0.70);"
            + "-fx-border-color: rgba(194,159,86,0.58); -fx-border-width: 1;"
            + "-fx-background-radius: 6; -fx-border-radius: 6;"
            + "-fx-text-fill: #EFE2C8; -fx-prompt-text-fill: rgba(239,226,200,0.58);";
    /**
     * Sets both the looked-up -fx-background colour and the node's own background colour to
     * transparent.
     */
    public static final String TRANSPARENT_SCROLL =
            "-fx-background: transparent; -fx-background-color: transparent;";
    /**
     * Adds zero background insets so the transparent fill covers the whole node with no inset
     * ring.
     */
    public static final String FLUSH_TRANSPARENT_SCROLL =
            "-fx-background: transparent; -fx-background-color: transparent; -fx-background-insets: 0;";
    public static final String BACKDROP_BLEND =
            "-fx-background-color: linear-gradient(to bottom, rgba(42,29,18,0.36), rgba(17,30,31,0.46));";
    /**
     * A radial gradient centred at 50% horizontally and 45% vertically with a 72% radius, running
     * from nearly clear at the centre to 0.56 alpha black at the rim.
     */
    public static final String BACKDROP_VIGNETTE =
            "-fx-background-color: radial-gradient("
            + "center 50% 45%, radius 72%, rgba(0,0,0,0.02), rgba(0,0,0,0.56)"
            + ");";
    /**
     * Zero radii on background and border give square corners.
     */
    public static final String ONBOARDING_LOGO_FRAME =
            "-fx-background-color: radial-gradient("
            + "center 50% 45%, radius 72%, rgba(54,39,23,0.92), rgba(18,29,28,0.82)"
            + ");"
            + "-fx-border-color: rgba(206,171,93,0.38); -fx-border-width: 1;"
            + "-fx-background-radius: 0; -fx-border-radius: 0;";
    public static final String ONBOARDING_BLEND =
            "-fx-background-color: linear-gradient(to bottom, rgba(39,27,16,0.92), rgba(15,33,30,0.94));";
    /**
     * The same vignette colours, with the centre raised to 34% and the radius widened to 84%.
     */
    public static final String ONBOARDING_VIGNETTE =
            "-fx-background-color: radial-gradient("
            + "center 50% 34%, radius 84%, rgba(0,0,0,0.02), rgba(0,0,0,0.56)"
            + ");";
    public static final String ONBOARDING_SURFACE =
            "-fx-background-color: rgba(19,14,10,0.96);"
            + "-fx-border-color: rgba(197,160,84,0.52); -fx-border-width: 1;"
            + "-fx-background-radius: 0; -fx-border-radius: 0;";
    /**
     * Fades to 0.01 alpha at the rim, so the edges are almost fully transparent.
     */
    public static final String ONBOARDING_CONTAINER =
            "-fx-background-color: radial-gradient("
            + "center 50% 30%, radius 80%, rgba(28,20,13,0.22), rgba(8,8,8,0.01)"
            + ");";
}
