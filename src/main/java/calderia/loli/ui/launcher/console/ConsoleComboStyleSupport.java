/*
 * Restyles a ComboBox as a console-themed dropdown: cells drawn in a given colour and font, a
 * placeholder shown when nothing is selected, presses blocked while it is disabled or empty, and
 * animated arrow and popup transitions. styleComboBox stores state and registers listeners.
 * installComboBehavior reapplies skin-dependent styling whenever the skin or disabled state
 * changes, deferred with Platform.runLater so it runs after the change has been handled. Timelines
 * and the placeholder live in node properties maps under string keys, which is how later calls
 * find and stop earlier animations.
 */
package calderia.loli.ui.launcher.console;

import javafx.animation.Interpolator;
import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.skin.ComboBoxListViewSkin;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Region;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.util.Duration;
import javafx.util.StringConverter;

public final class ConsoleComboStyleSupport {
    private static final Duration COMBO_ARROW_ANIMATION = Duration.millis(170);
    private static final Duration COMBO_POPUP_ANIMATION = Duration.millis(190);
    private static final double COMBO_HEIGHT = 34;
    private static final double COMBO_POPUP_WIDTH_PAD = 12;

    private static final String COMBO_ARROW_TIMELINE_KEY = "laurelComboArrowTimeline";
    private static final String COMBO_POPUP_TIMELINE_KEY = "laurelComboPopupTimeline";
    private static final String COMBO_PLACEHOLDER_TEXT_KEY = "laurelComboPlaceholderText";

    private ConsoleComboStyleSupport() {
    }

    public static <T> void styleComboBox(ComboBox<T> comboBox, String placeholderText, Color bodyColor, Font font) {
        // The placeholder is stored on the combo box so comboPlaceholderText can read it later;
        // null becomes an empty placeholder.
        comboBox.getProperties().put(COMBO_PLACEHOLDER_TEXT_KEY, placeholderText == null ? "" : placeholderText);
        // Guarded so that styling the same box again adds the class only once.
        if (!comboBox.getStyleClass().contains("laurel-console-combo")) {
            comboBox.getStyleClass().add("laurel-console-combo");
        }
        comboBox.setMinHeight(COMBO_HEIGHT);
        comboBox.setPrefHeight(COMBO_HEIGHT);
        comboBox.setButtonCell(new ListCell<>() {
            @Override
            protected void updateItem(T item, boolean empty) {
                super.updateItem(item, empty);
                // Empty cells show nothing, while a non-empty cell holding a null value shows the
                // placeholder, so an unselected combo displays its prompt.
                if (empty) {
                    setText("");
                } else if (item == null) {
                    setText(comboPlaceholderText(comboBox));
                } else {
                    setText(comboItemText(comboBox, item));
                }
                setTextFill(bodyColor);
                setFont(font);
            }
        });
        comboBox.setCellFactory(list -> new ListCell<>() {
            @Override
            protected void updateItem(T item, boolean empty) {
                super.updateItem(item, empty);
                // Dropdown rows never show the placeholder; a null or empty row is blank.
                setText(empty || item == null ? "" : comboItemText(comboBox, item));
                setTextFill(bodyColor);
                setFont(font);
                setStyle("-fx-background-color: rgba(31,21,13,0.96);");
            }
        });
        // A filter runs before the control's own handlers, so consuming the press here keeps the
        // popup closed when the box is disabled or has nothing to pick.
        comboBox.addEventFilter(MouseEvent.MOUSE_PRESSED, event -> {
            if (comboBox.isDisabled() || comboBox.getItems().isEmpty()) {
                event.consume();
            }
        });
        // Skin nodes such as the arrow and the popup content change with the skin, so styling is
        // reapplied after each skin or disabled-state change.
        comboBox.skinProperty().addListener((obs, oldSkin, newSkin) -> Platform.runLater(() -> installComboBehavior(comboBox)));
        comboBox.disableProperty().addListener((obs, wasDisabled, isDisabled) -> Platform.runLater(() -> installComboBehavior(comboBox)));
        // The arrow turns on both opening and closing, while the popup entrance runs only on
        // opening and is deferred with runLater.
        comboBox.showingProperty().addListener((obs, wasShowing, isShowing) -> {
            animateComboArrow(comboBox, isShowing);
            if (isShowing) {
                Platform.runLater(() -> animateComboPopup(comboBox));
            }
        });
        Platform.runLater(() -> installComboBehavior(comboBox));
    }

    private static <T> void installComboBehavior(ComboBox<T> comboBox) {
        if (comboBox == null) {
            return;
        }
        // Disabled boxes are dimmed to 0.72 opacity. The arrow is snapped without animation to 180
        // degrees when open or 0 when closed.
        comboBox.setOpacity(comboBox.isDisabled() ? 0.72 : 1.0);
        Node arrow = comboBox.lookup(".arrow");
        if (arrow != null) {
            arrow.setRotate(comboBox.isShowing() ? 180 : 0);
        }
        // Popup content is reached only through a ComboBoxListViewSkin. A ListView popup also gets
        // a width matched to the combo and 36-pixel rows, while other content gets only the style
        // class.
        if (comboBox.getSkin() instanceof ComboBoxListViewSkin<?> skin) {
            Node popupContent = skin.getPopupContent();
            if (popupContent instanceof ListView<?> listView) {
                if (!listView.getStyleClass().contains("laurel-console-combo-popup")) {
                    listView.getStyleClass().add("laurel-console-combo-popup");
                }
                updateComboPopupWidth(comboBox, listView);
                listView.setFixedCellSize(36);
            } else if (popupContent != null && !popupContent.getStyleClass().contains("laurel-console-combo-popup")) {
                popupContent.getStyleClass().add("laurel-console-combo-popup");
            }
        }
    }

    private static void animateComboArrow(ComboBox<?> comboBox, boolean expanded) {
        Node arrow = comboBox.lookup(".arrow");
        if (arrow == null) {
            return;
        }
        // Stopping the previous timeline and starting from the current angle lets a quick reversal
        // stay smooth. For example, an arrow closed at 90 degrees turns from 90 to 0 over 170 ms.
        Object previous = arrow.getProperties().get(COMBO_ARROW_TIMELINE_KEY);
        if (previous instanceof Timeline timeline) {
            timeline.stop();
        }
        Timeline timeline = new Timeline(
                new KeyFrame(Duration.ZERO, new KeyValue(arrow.rotateProperty(), arrow.getRotate(), Interpolator.EASE_BOTH)),
                new KeyFrame(COMBO_ARROW_ANIMATION, new KeyValue(arrow.rotateProperty(), expanded ? 180.0 : 0.0, Interpolator.EASE_BOTH))
        );
        arrow.getProperties().put(COMBO_ARROW_TIMELINE_KEY, timeline);
        timeline.play();
    }

    private static void animateComboPopup(ComboBox<?> comboBox) {
        if (comboBox.getSkin() instanceof ComboBoxListViewSkin<?> skin) {
            Node popupContent = skin.getPopupContent();
            if (popupContent == null) {
                return;
            }
            // Width is refreshed on every opening, since the combo's size may have changed since
            // styling.
            updateComboPopupWidth(comboBox, popupContent);
            Object previous = popupContent.getProperties().get(COMBO_POPUP_TIMELINE_KEY);
            if (previous instanceof Timeline timeline) {
                timeline.stop();
            }
            // These values are set before play so the popup starts hidden, 8 pixels up and
            // slightly squashed, then eases to full opacity, position and height over 190 ms.
            popupContent.setOpacity(0.0);
            popupContent.setTranslateY(-8.0);
            popupContent.setScaleY(0.97);
            Timeline timeline = new Timeline(
                    new KeyFrame(
                            Duration.ZERO,
                            new KeyValue(popupContent.opacityProperty(), 0.0, Interpolator.EASE_OUT),
                            new KeyValue(popupContent.translateYProperty(), -8.0, Interpolator.EASE_OUT),
                            new KeyValue(popupContent.scaleYProperty(), 0.97, Interpolator.EASE_OUT)
                    ),
                    new KeyFrame(
                            COMBO_POPUP_ANIMATION,
                            new KeyValue(popupContent.opacityProperty(), 1.0, Interpolator.EASE_BOTH),
                            new KeyValue(popupContent.translateYProperty(), 0.0, Interpolator.EASE_BOTH),
                            new KeyValue(popupContent.scaleYProperty(), 1.0, Interpolator.EASE_BOTH)
                    )
            );
            popupContent.getProperties().put(COMBO_POPUP_TIMELINE_KEY, timeline);
            timeline.play();
        }
    }

    private static void updateComboPopupWidth(ComboBox<?> comboBox, Node popupContent) {
        // Uses the larger of the laid-out and preferred widths, since either may be unset; for
        // example, a width of 200 gives a 212-pixel popup. Nothing changes while both are zero or
        // negative, and only Region content can take the size.
        double width = Math.max(comboBox.getWidth(), comboBox.getPrefWidth());
        if (width <= 0) {
            return;
        }
        double popupWidth = width + COMBO_POPUP_WIDTH_PAD;
        if (popupContent instanceof Region region) {
            region.setMinWidth(popupWidth);
            region.setPrefWidth(popupWidth);
        }
    }

    private static String comboPlaceholderText(ComboBox<?> comboBox) {
        Object placeholder = comboBox.getProperties().get(COMBO_PLACEHOLDER_TEXT_KEY);
        return placeholder instanceof String text ? text : "";
    }

    /**
     * Uses the combo's converter when one is set, otherwise toString; a null item gives an empty
     * string.
     */
    private static <T> String comboItemText(ComboBox<T> comboBox, T item) {
        if (item == null) {
            return "";
        }
        StringConverter<T> converter = comboBox.getConverter();
        if (converter != null) {
            return converter.toString(item);
        }
        return item.toString();
    }
}
