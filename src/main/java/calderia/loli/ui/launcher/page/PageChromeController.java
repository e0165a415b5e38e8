/*
 * Builds the shared visual framing for launcher pages: hero headers, padded base layouts, scroll
 * wrappers and a mouse-transparent backdrop whose image follows the local time of day. Each built
 * backdrop registers its image layer in backdropLayers. updateBackdrop later swaps the image in
 * every registered layer, either instantly or with a fade out and back in.
 * ensureBackdropTimelineRunning calls updateBackdrop with animation once a minute, and
 * backdropPeriod records the last period applied so that unchanged periods cost nothing.
 */
package calderia.loli.ui.launcher.page;

import java.time.LocalTime;
import java.util.ArrayList;
import java.util.List;

import javafx.animation.FadeTransition;
import javafx.animation.Interpolator;
import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Parent;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.effect.DropShadow;
import javafx.scene.image.Image;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundImage;
import javafx.scene.layout.BackgroundPosition;
import javafx.scene.layout.BackgroundRepeat;
import javafx.scene.layout.BackgroundSize;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.util.Duration;

import calderia.loli.launcher.settings.UISettings;
import calderia.loli.ui.launcher.components.LauncherUiKit;
import calderia.loli.ui.launcher.launch.state.LaunchBackgroundPeriod;
import calderia.loli.ui.launcher.theme.LauncherTheme;

public final class PageChromeController {
    private final LauncherUiKit uiKit;
    /**
     * Resting opacity that every image layer is set to on creation and returns to after a fade.
     */
    private final double backdropOpacity;

    /**
     * Filled only by createBackdropLayer and never pruned here, so every backdrop ever built keeps
     * receiving image updates.
     */
    private final List<Region> backdropLayers = new ArrayList<>();
    /**
     * Null until ensureBackdropTimelineRunning first runs; being non-null is what stops a second
     * timeline from starting.
     */
    private Timeline backdropTimeline;
    /**
     * Set only by updateBackdrop, not at layer creation, so the first update after building a
     * backdrop always reapplies the image even when the period has not changed.
     */
    private LaunchBackgroundPeriod backdropPeriod;

    public PageChromeController(LauncherUiKit uiKit, double backdropOpacity) {
        this.uiKit = uiKit;
        this.backdropOpacity = backdropOpacity;
    }

    /**
     * Stacks a bold 24-point shadowed title over a paragraph subtitle, using the kit's title and
     * body colours.
     */
    public VBox buildPageHero(String titleText, String subtitleText) {
        VBox hero = new VBox(6.0);
        hero.setAlignment(Pos.CENTER_LEFT);
        hero.setPadding(new Insets(12.0));
        hero.setStyle(LauncherTheme.PAGE_HERO);

        Label title = new Label(titleText);
        title.setFont(uiKit.scaleFont(UISettings.fontStyle.bold, 24.0));
        title.setTextFill(uiKit.titleColor());
        title.setEffect(new DropShadow(8.0, Color.rgb(0, 0, 0, 0.6)));

        Label note = uiKit.paragraph(subtitleText);
        note.setTextFill(uiKit.bodyColor());

        hero.getChildren().addAll(title, note);
        return hero;
    }

    public VBox basePageLayout() {
        VBox layout = new VBox(12.0);
        layout.setPadding(new Insets(24.0));
        layout.setAlignment(Pos.TOP_LEFT);
        layout.setFillWidth(true);
        layout.setMaxSize(Double.MAX_VALUE, Double.MAX_VALUE);
        layout.setStyle(LauncherTheme.PAGE_BASE);
        return layout;
    }

    /**
     * Scrolls vertically only: content is stretched to the viewport width, so a horizontal bar is
     * never needed.
     */
    public ScrollPane scroll(Parent content) {
        ScrollPane pane = new ScrollPane(content);
        pane.setFitToWidth(true);
        pane.setPannable(true);
        pane.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        pane.setVbarPolicy(ScrollPane.ScrollBarPolicy.AS_NEEDED);
        pane.setPadding(Insets.EMPTY);
        pane.setSnapToPixel(false);
        pane.setStyle(LauncherTheme.TRANSPARENT_SCROLL);
        return pane;
    }

    /**
     * Each call creates and registers a new image layer. The image sits at the bottom, with the
     * blend and vignette overlays painted over it in that order. Mouse transparency lets clicks
     * pass through to nodes stacked above.
     */
    public Parent buildContentBackdrop() {
        Region backgroundLayer = createBackdropLayer();
        StackPane backdrop = new StackPane(
            backgroundLayer,
            createOverlay(LauncherTheme.BACKDROP_BLEND),
            createOverlay(LauncherTheme.BACKDROP_VIGNETTE)
        );
        backdrop.setMouseTransparent(true);
        backdrop.setMaxSize(Double.MAX_VALUE, Double.MAX_VALUE);
        backdrop.setStyle(LauncherTheme.CONTENT_AREA);
        return backdrop;
    }

    /**
     * Adds no backdrop node itself. It returns the scroll pane, with the content also stretched to
     * the viewport height, in the flush transparent style.
     */
    public Parent wrapScrollableWithBackdrop(Parent content) {
        ScrollPane pane = scroll(content);
        pane.setFitToHeight(true);
        pane.setStyle(LauncherTheme.FLUSH_TRANSPARENT_SCROLL);
        if (content instanceof Region region) {
            region.setSnapToPixel(false);
        }
        return pane;
    }

    /**
     * Returns the same node; a Region is allowed to grow to fill its parent, and any other Parent
     * is returned untouched.
     */
    public Parent wrapWithBackdrop(Parent content) {
        if (content instanceof Region region) {
            region.setSnapToPixel(false);
            region.setMaxSize(Double.MAX_VALUE, Double.MAX_VALUE);
        }
        return content;
    }

    public void ensureBackdropTimelineRunning() {
        if (backdropTimeline != null) {
            return;
        }
        // The first tick fires one minute after start, not immediately, so a period change is
        // picked up within a minute of the hour boundary.
        backdropTimeline = new Timeline(new KeyFrame(Duration.minutes(1.0), event -> updateBackdrop(true)));
        backdropTimeline.setCycleCount(Timeline.INDEFINITE);
        backdropTimeline.play();
    }

    /**
     * Returns early when the period is unchanged and every layer has an image.
     */
    public void updateBackdrop(boolean animate) {
        if (backdropLayers.isEmpty()) {
            return;
        }

        LaunchBackgroundPeriod nextPeriod = resolveBackgroundPeriod();
        // A layer can lack a background when assetImage returned null earlier; in that case the
        // image is retried even if the period is the same.
        boolean allReady = backdropLayers.stream().allMatch(layer -> layer.getBackground() != null);
        if (backdropPeriod == nextPeriod && allReady) {
            return;
        }

        // If target is null, applyBackdrop leaves each layer as it was, so allReady stays false
        // and the next tick tries again.
        var target = uiKit.assetImage(nextPeriod.path());
        backdropPeriod = nextPeriod;

        for (Region layer : backdropLayers) {
            // An empty layer has nothing to fade from, so it gets the image at full resting
            // opacity straight away.
            if (!animate || layer.getBackground() == null) {
                applyBackdrop(layer, target);
                layer.setOpacity(backdropOpacity);
                continue;
            }

            // The image is swapped only once the layer has dimmed to 0.16, hiding the change. It
            // then fades back to backdropOpacity, for 500 ms in all.
            FadeTransition fadeOut = new FadeTransition(Duration.millis(220), layer);
            fadeOut.setFromValue(layer.getOpacity());
            fadeOut.setToValue(0.16);
            fadeOut.setInterpolator(Interpolator.EASE_BOTH);
            fadeOut.setOnFinished(event -> {
                applyBackdrop(layer, target);
                FadeTransition fadeIn = new FadeTransition(Duration.millis(280), layer);
                fadeIn.setFromValue(0.16);
                fadeIn.setToValue(backdropOpacity);
                fadeIn.setInterpolator(Interpolator.EASE_BOTH);
                fadeIn.play();
            });
            fadeOut.play();
        }
    }

    /**
     * Uses the system clock's hour: 5–10 is MORNING, 11–16 is DAY, 17–21 is EVENING, and 22–4
     * falls through to NIGHT. For example, 04:59 gives hour 4 and therefore NIGHT, and 17:30 gives
     * EVENING.
     */
    public LaunchBackgroundPeriod resolveBackgroundPeriod() {
        int hour = LocalTime.now().getHour();
        if (hour >= 5 && hour < 11) {
            return LaunchBackgroundPeriod.MORNING;
        }
        if (hour >= 11 && hour < 17) {
            return LaunchBackgroundPeriod.DAY;
        }
        if (hour >= 17 && hour < 22) {
            return LaunchBackgroundPeriod.EVENING;
        }
        return LaunchBackgroundPeriod.NIGHT;
    }

    private Region createOverlay(String style) {
        Region overlay = new Region();
        overlay.setMouseTransparent(true);
        overlay.setMaxSize(Double.MAX_VALUE, Double.MAX_VALUE);
        overlay.setStyle(style);
        return overlay;
    }

    private Region createBackdropLayer() {
        Region backgroundLayer = new Region();
        backgroundLayer.setMaxSize(Double.MAX_VALUE, Double.MAX_VALUE);
        backgroundLayer.setOpacity(backdropOpacity);
        backdropLayers.add(backgroundLayer);
        // Shows the current period's image at once rather than waiting for the first timeline
        // tick.
        applyBackdrop(backgroundLayer, uiKit.assetImage(resolveBackgroundPeriod().path()));
        return backgroundLayer;
    }

    private void applyBackdrop(Region layer, Image image) {
        if (layer == null || image == null) {
            return;
        }
        // With cover set to true, the image scales, keeping its aspect ratio, until it covers the
        // whole region, and the centred position crops the overflow evenly; the 100 by 100
        // percentage size is then ignored.
        BackgroundImage backgroundImage = new BackgroundImage(
            image,
            BackgroundRepeat.NO_REPEAT,
            BackgroundRepeat.NO_REPEAT,
            BackgroundPosition.CENTER,
            new BackgroundSize(100.0, 100.0, true, true, false, true)
        );
        layer.setBackground(new Background(backgroundImage));
    }
}
