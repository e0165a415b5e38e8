/*
 * Supplies shared launcher widgets styled from two colours fixed at construction: the title colour
 * for headings and the body colour for paragraphs and messages. Fonts come from
 * UISettings.fontStyle scaled to fixed sizes, and an ornamental serif is chosen from the installed
 * families. Message labels are created hidden and are shown or hidden later by setMessage. Images
 * load from the system class path, falling back to a default asset and then to a blank pixel.
 * Hover lift animations can be attached to any node, and the running timeline is kept in the
 * node's properties map so that a newer one can stop it.
 */
package calderia.loli.ui.launcher.components;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import javafx.animation.Interpolator;
import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.image.WritableImage;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.util.Duration;

import calderia.loli.launcher.settings.UISettings;
import calderia.loli.ui.launcher.theme.LauncherTheme;
import calderia.loli.ui.settings.FontStyle;

public final class LauncherUiKit {
    /**
     * Class-path location tried when a requested asset is absent.
     */
    private static final String DEFAULT_FALLBACK_ASSET = "assets/textures/warlords_icon.png";

    private final Color titleColor;
    private final Color bodyColor;

    public LauncherUiKit(Color titleColor, Color bodyColor) {
        this.titleColor = titleColor;
        this.bodyColor = bodyColor;
    }

    public Font scaleFont(Font base, double size) {
        return FontStyle.scale(base, size);
    }

    public Font ornamentalFont(double size) {
        List<String> preferred = List.of(
                "Palatino Linotype",
                "Book Antiqua",
                "Garamond",
                "Times New Roman",
                "Serif"
        );
        // The preferred families are tried in order, and the first installed one is used in bold.
        // For example, a system with Garamond and Times New Roman but neither Palatino face gets
        // bold Garamond. If none is installed, the bold app font is scaled to the size instead.
        List<String> fonts = Font.getFamilies();
        for (String family : preferred) {
            if (fonts.contains(family)) {
                return Font.font(family, FontWeight.BOLD, size);
            }
        }
        return scaleFont(UISettings.fontStyle.bold, size);
    }

    public VBox sectionLayout() {
        // Children are spaced 8 apart and padded 10 vertically and 12 horizontally.
        VBox box = new VBox(8);
        box.setAlignment(Pos.TOP_LEFT);
        box.setPadding(new Insets(10, 12, 10, 12));
        box.setStyle(LauncherTheme.SECTION_SURFACE);
        return box;
    }

    public Label headerLabel(String text) {
        Label label = new Label(text);
        label.setFont(scaleFont(UISettings.fontStyle.bold, 24));
        label.setTextFill(titleColor);
        return label;
    }

    public Label sectionLabel(String text) {
        Label label = new Label(text);
        label.setFont(scaleFont(UISettings.fontStyle.bold, 18));
        label.setTextFill(titleColor);
        return label;
    }

    public Label secondaryLabel(String text) {
        Label label = new Label(text);
        label.setFont(scaleFont(UISettings.fontStyle.simple, 16));
        label.setTextFill(bodyColor);
        label.setWrapText(true);
        return label;
    }

    public Label paragraph(String text) {
        Label label = new Label(text);
        label.setWrapText(true);
        label.setFont(scaleFont(UISettings.fontStyle.simple, 15));
        label.setTextFill(bodyColor);
        return label;
    }

    public Color titleColor() {
        return titleColor;
    }

    public Color bodyColor() {
        return bodyColor;
    }

    public Label messageLabel() {
        // The label starts unmanaged and invisible, so it takes no layout space until setMessage
        // gives it text.
        Label message = paragraph("");
        message.setManaged(false);
        message.setVisible(false);
        return message;
    }

    public TextField textField(String prompt) {
        TextField field = new TextField();
        field.setPromptText(prompt);
        field.setPrefHeight(34);
        field.setFont(scaleFont(UISettings.fontStyle.simple, 14));
        field.setStyle(LauncherTheme.TEXT_FIELD);
        return field;
    }

    public Image assetImage(String location) {
        // The fallback stream is opened only when the requested one is missing. Try-with-resources
        // skips closing null resources, so either stream may be null here.
        try (InputStream source = ClassLoader.getSystemResourceAsStream(location);
             InputStream fallback = source != null ? null : ClassLoader.getSystemResourceAsStream(DEFAULT_FALLBACK_ASSET)) {
            if (source != null) {
                return new Image(source);
            }
            // With neither resource found, a 1 by 1 blank image is returned, so callers always
            // receive an Image.
            return fallback != null ? new Image(fallback) : new WritableImage(1, 1);
        } catch (IOException e) {
            return new WritableImage(1, 1);
        }
    }

    public void setMessage(Label label, String text, boolean isError) {
        if (label == null) {
            return;
        }
        // Null or blank text hides the label and removes it from layout, while any other text
        // shows it. Errors take the major close colour of the current colour style, and other
        // messages take the body colour.
        boolean hasText = text != null && !text.isBlank();
        label.setManaged(hasText);
        label.setVisible(hasText);
        label.setText(hasText ? text : "");
        label.setTextFill(isError ? UISettings.colorStyle.current().close.major() : bodyColor);
    }

    /**
     * The enter and exit handlers present at install time are kept and run first. A handler set on
     * the node later replaces this animation. Enter scales to hoverScale and moves by
     * hoverTranslateY over 140 ms, and exit returns to 1.0 and 0 over 180 ms.
     */
    public void installLiftAnimation(Node node, double hoverScale, double hoverTranslateY) {
        // The existing handlers are captured before replacement so the new handlers can chain to
        // them.
        EventHandler<? super MouseEvent> previousEnter = node.getOnMouseEntered();
        EventHandler<? super MouseEvent> previousExit = node.getOnMouseExited();
        node.setOnMouseEntered(event -> {
            if (previousEnter != null) {
                previousEnter.handle(event);
            }
            animateNodeLift(node, hoverScale, hoverTranslateY, 140);
        });
        node.setOnMouseExited(event -> {
            if (previousExit != null) {
                previousExit.handle(event);
            }
            animateNodeLift(node, 1.0, 0.0, 180);
        });
    }

    /**
     * Each frame 0 starts from the node's current values, so a reversal mid-animation continues
     * without a jump. A new animation stops the node's running one, so the latest target wins.
     */
    private void animateNodeLift(Node node, double targetScale, double targetTranslateY, int millis) {
        Timeline timeline = new Timeline(
                new KeyFrame(
                        Duration.ZERO,
                        new KeyValue(node.scaleXProperty(), node.getScaleX(), Interpolator.LINEAR),
                        new KeyValue(node.scaleYProperty(), node.getScaleY(), Interpolator.LINEAR),
                        new KeyValue(node.translateYProperty(), node.getTranslateY(), Interpolator.LINEAR)
                ),
                new KeyFrame(
                        Duration.millis(millis),
                        new KeyValue(node.scaleXProperty(), targetScale, Interpolator.EASE_BOTH),
                        new KeyValue(node.scaleYProperty(), targetScale, Interpolator.EASE_BOTH),
                        new KeyValue(node.translateYProperty(), targetTranslateY, Interpolator.EASE_BOTH)
                )
        );
        // The node's properties map, keyed by Timeline.class, holds the node's lift timeline.
        // Because put returns the entry it replaces, one call both stores the new timeline and
        // yields the running one to stop.
        if (node.getProperties().put(Timeline.class, timeline) instanceof Timeline running) {
            running.stop();
        }
        timeline.play();
    }
}
