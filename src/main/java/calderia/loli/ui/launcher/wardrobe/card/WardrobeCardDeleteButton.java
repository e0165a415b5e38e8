/*
 * Builds a 22-pixel square delete control drawn as two crossed bars and pins it to a card's
 * top-right corner. The control swallows mouse presses, releases and clicks, so interacting with
 * it never reaches the card's own handlers, such as the one that equips the skin. A click runs the
 * delete action with the skin captured when the button was created. Hovering swaps the button
 * style and restyles both bars together.
 */
package calderia.loli.ui.launcher.wardrobe.card;

import java.util.function.Consumer;

import javafx.event.Event;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.control.Tooltip;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;

import calderia.loli.ui.launcher.wardrobe.model.SkinPreset;

public final class WardrobeCardDeleteButton {
    private WardrobeCardDeleteButton() {
    }

    /**
     * Adds the button as the card's last child, so it is painted above the preview stack. Returns
     * it so the caller can adjust it further.
     */
    public static StackPane addDeleteButton(StackPane card,
                                            WardrobeCardFactory.Host host,
                                            SkinPreset skin,
                                            Consumer<SkinPreset> deleteAction) {
        StackPane deleteButton = createDeleteButton(host, skin, deleteAction);
        StackPane.setAlignment(deleteButton, Pos.TOP_RIGHT);
        // An 8-pixel margin from the top and right edges keeps the button inside the card's
        // border.
        StackPane.setMargin(deleteButton, new Insets(8, 8, 0, 0));
        card.getChildren().add(deleteButton);
        return deleteButton;
    }

    private static StackPane createDeleteButton(WardrobeCardFactory.Host host,
                                                SkinPreset skin,
                                                Consumer<SkinPreset> deleteAction) {
        Region slashA = createDeleteSlash(45);
        Region slashB = createDeleteSlash(-45);
        StackPane glyph = new StackPane(slashA, slashB);
        // The glyph ignores the mouse, so every event targets the button itself and its filters
        // always see it.
        glyph.setMouseTransparent(true);
        StackPane deleteButton = new StackPane(glyph);
        // Equal pref, min and max sizes stop the StackPane from stretching the button to fill the
        // card.
        deleteButton.setPrefSize(22, 22);
        deleteButton.setMinSize(22, 22);
        deleteButton.setMaxSize(22, 22);
        deleteButton.setCursor(Cursor.HAND);
        deleteButton.setStyle(WardrobeCardStyles.deleteButtonStyle(false));
        Tooltip.install(deleteButton, new Tooltip(host.tr("ui.wardrobe.delete")));

        deleteButton.setOnMouseEntered(event -> {
            deleteButton.setStyle(WardrobeCardStyles.deleteButtonStyle(true));
            WardrobeCardStyles.applyDeleteSlashStyle(slashA, true);
            WardrobeCardStyles.applyDeleteSlashStyle(slashB, true);
        });
        deleteButton.setOnMouseExited(event -> {
            deleteButton.setStyle(WardrobeCardStyles.deleteButtonStyle(false));
            WardrobeCardStyles.applyDeleteSlashStyle(slashA, false);
            WardrobeCardStyles.applyDeleteSlashStyle(slashB, false);
        });
        // Filters run before handlers, and consuming here stops press and release from being
        // delivered to the card underneath.
        deleteButton.addEventFilter(MouseEvent.MOUSE_PRESSED, Event::consume);
        deleteButton.addEventFilter(MouseEvent.MOUSE_RELEASED, Event::consume);
        // The click is consumed before deletion runs, so the card's click handler cannot also
        // equip the skin being deleted.
        deleteButton.addEventFilter(MouseEvent.MOUSE_CLICKED, event -> {
            event.consume();
            deleteAction.accept(skin);
        });
        return deleteButton;
    }

    /**
     * Each bar is 11 by 2.2 pixels. Rotating one by 45 degrees and the other by -45 degrees
     * crosses them into an X.
     */
    private static Region createDeleteSlash(double rotate) {
        Region slash = new Region();
        slash.setPrefSize(11, 2.2);
        slash.setMinSize(11, 2.2);
        slash.setMaxSize(11, 2.2);
        slash.setRotate(rotate);
        slash.setMouseTransparent(true);
        WardrobeCardStyles.applyDeleteSlashStyle(slash, false);
        return slash;
    }
}
