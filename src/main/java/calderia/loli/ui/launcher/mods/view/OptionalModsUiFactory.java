/*
 * Builds the card row for one optional mod: an icon frame, a block with title, version and
 * description, a flexible spacer, and an enable/disable button. Clicking the button hands the
 * entry back through the caller's toggle handler. The button's label and colour are chosen once
 * from the entry's enabled flag when the card is built, so a new card is needed to show a changed
 * state. The translations and the description colour come from the constructor.
 */
package calderia.loli.ui.launcher.mods.view;

import java.util.function.Consumer;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;

import calderia.loli.launcher.settings.UISettings;
import calderia.loli.ui.launcher.callbacks.TranslationProvider;
import calderia.loli.ui.launcher.components.LauncherButtons;
import calderia.loli.ui.launcher.components.LauncherUiKit;
import calderia.loli.ui.launcher.mods.model.OptionalModEntry;

public final class OptionalModsUiFactory {
    private final LauncherUiKit uiKit;
    private final TranslationProvider translations;
    private final Color bodyColor;

    public OptionalModsUiFactory(LauncherUiKit uiKit,
                                 TranslationProvider translations,
                                 Color bodyColor) {
        this.uiKit = uiKit;
        this.translations = translations;
        this.bodyColor = bodyColor;
    }

    public HBox card(OptionalModEntry entry, Consumer<OptionalModEntry> toggleHandler) {
        // Min and pref height are both 104, so cards in a list keep the same height even when
        // their text wraps.
        HBox card = new HBox(16);
        card.setAlignment(Pos.CENTER_LEFT);
        card.setPadding(new Insets(14, 18, 14, 18));
        card.setMinHeight(104);
        card.setPrefHeight(104);
        card.setMaxWidth(Double.MAX_VALUE);
        card.setStyle("-fx-background-color: rgba(17,13,10,0.34);"
                + "-fx-border-color: rgba(197,160,84,0.34); -fx-border-width: 1;");

        VBox text = textBlock(entry);
        HBox.setHgrow(text, Priority.ALWAYS);
        // An enabled entry gets the close colour style and the disable label, and a disabled one
        // gets the launch style and the enable label. The button is fixed at 150 by 38.
        AnchorPane toggle = LauncherButtons.textButton(
                entry.enabled() ? UISettings.colorStyle.current().close : UISettings.colorStyle.current().launch,
                150,
                38,
                entry.enabled() ? tr("ui.mods.action.disable") : tr("ui.mods.action.enable"),
                UISettings.fontStyle.title,
                event -> toggleHandler.accept(entry)
        );
        // The spacer and the text block both grow, so they split any extra width between them and
        // the toggle stays against the right edge.
        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);
        card.getChildren().addAll(iconFrame(entry), text, spacer, toggle);
        uiKit.installLiftAnimation(card, 1.008, -1.5);
        return card;
    }

    private StackPane iconFrame(OptionalModEntry entry) {
        // When the entry has no image of its own, the shared launcher icon asset is shown instead.
        ImageView modIcon = new ImageView(entry.iconImage() != null
                ? entry.iconImage()
                : uiKit.assetImage("assets/textures/warlords_icon.png"));
        modIcon.setFitWidth(68);
        modIcon.setFitHeight(68);
        modIcon.setPreserveRatio(true);
        // With smoothing off, the icon is scaled to fit 68 by 68 with hard pixel edges instead of
        // filtered ones.
        modIcon.setSmooth(false);

        StackPane iconFrame = new StackPane(modIcon);
        // The frame is locked at 74 by 74, six pixels more than the icon's fit size, so icons of
        // any aspect ratio take the same slot.
        iconFrame.setPrefSize(74, 74);
        iconFrame.setMinSize(74, 74);
        iconFrame.setMaxSize(74, 74);
        iconFrame.setAlignment(Pos.CENTER);
        return iconFrame;
    }

    private VBox textBlock(OptionalModEntry entry) {
        Label title = uiKit.headerLabel(entry.displayName());
        title.setFont(uiKit.scaleFont(UISettings.fontStyle.bold, 20));
        title.setWrapText(true);

        HBox titleRow = new HBox(10);
        titleRow.setAlignment(Pos.CENTER_LEFT);
        titleRow.getChildren().add(title);
        // The version badge is added only for a non-blank version. version() is called with
        // isBlank() directly, so it is expected to be non-null.
        if (!entry.version().isBlank()) {
            Label version = uiKit.secondaryLabel(entry.version());
            version.setStyle("-fx-background-color: rgba(197,160,84,0.16);"
                    + "-fx-border-color: rgba(197,160,84,0.28); -fx-border-width: 1;"
                    + "-fx-padding: 3 8 3 8;");
            titleRow.getChildren().add(version);
        }

        Label description = uiKit.paragraph(entry.description());
        description.setTextFill(bodyColor);
        description.setWrapText(true);
        // Capping the width at 520 makes long descriptions wrap onto more lines instead of
        // widening the card.
        description.setMaxWidth(520);

        VBox text = new VBox(6, titleRow, description);
        text.setAlignment(Pos.CENTER_LEFT);
        text.setFillWidth(true);
        return text;
    }

    /**
     * Shorthand for looking up a translated string with the provider given to the constructor.
     */
    private String tr(String key, Object... args) {
        return translations.tr(key, args);
    }
}
