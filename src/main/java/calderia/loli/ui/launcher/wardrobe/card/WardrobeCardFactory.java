/*
 * Builds the fixed-size cards shown in the wardrobe grid. One is an "add" card that runs an import
 * action when clicked. The others are skin cards that show pre-rendered front and back previews,
 * flip between them on hover, equip on click, and may carry a delete button. Previews come from
 * the shared WardrobeCardPreviewRenderer, and labels, fonts, colours and the lift animation come
 * from the host. The selected state is captured into each card's handlers when it is built, so a
 * change of selection takes effect only when the card is rebuilt.
 */
package calderia.loli.ui.launcher.wardrobe.card;

import java.util.function.Consumer;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.control.Label;
import javafx.scene.control.Tooltip;
import javafx.scene.image.ImageView;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.TextAlignment;

import calderia.loli.launcher.settings.UISettings;
import calderia.loli.ui.launcher.callbacks.TranslationProvider;
import calderia.loli.ui.launcher.callbacks.UiKitProvider;
import calderia.loli.ui.launcher.wardrobe.model.SkinPreset;

public final class WardrobeCardFactory {
    private final Host host;
    private final WardrobeCardPreviewRenderer previewRenderer;
    /**
     * Every card gets these exact dimensions, because pref, min and max sizes are all set to the
     * same values.
     */
    private final int cardWidth;
    private final int cardHeight;

    public WardrobeCardFactory(Host host, WardrobeCardPreviewRenderer previewRenderer, int cardWidth, int cardHeight) {
        this.host = host;
        this.previewRenderer = previewRenderer;
        this.cardWidth = cardWidth;
        this.cardHeight = cardHeight;
    }

    /**
     * The card runs importAction on any mouse click and passes no argument.
     */
    public StackPane createAddSkinCard(Runnable importAction) {
        StackPane addCard = new StackPane();
        addCard.setPrefSize(cardWidth, cardHeight);
        addCard.setMinSize(cardWidth, cardHeight);
        addCard.setMaxSize(cardWidth, cardHeight);
        addCard.setStyle(WardrobeCardStyles.addCardStyle(false));

        Label plus = host.uiKit().headerLabel("+");
        plus.setFont(host.uiKit().scaleFont(UISettings.fontStyle.bold, 40));
        plus.setTextFill(host.uiKit().titleColor());
        Label title = host.uiKit().secondaryLabel(host.tr("ui.wardrobe.add"));
        title.setFont(host.uiKit().scaleFont(UISettings.fontStyle.bold, 14));
        title.setTextFill(host.uiKit().bodyColor());
        title.setWrapText(true);
        title.setTextAlignment(TextAlignment.CENTER);
        title.setAlignment(Pos.CENTER);
        // Side margins keep text off the border. For example, with a card width of 154 the title
        // wraps at 126 pixels and the content box is capped at 134.
        title.setMaxWidth(cardWidth - 28);

        VBox content = new VBox(4, plus, title);
        content.setAlignment(Pos.CENTER);
        content.setMaxWidth(cardWidth - 20);
        addCard.getChildren().add(content);

        addCard.setCursor(Cursor.HAND);
        addCard.setOnMouseEntered(event -> {
            addCard.setStyle(WardrobeCardStyles.addCardStyle(true));
            // Only the plus sign changes colour on hover. The title is refilled with the same body
            // colour on both enter and exit.
            plus.setTextFill(Color.web("#F0E1BA"));
            title.setTextFill(host.uiKit().bodyColor());
        });
        addCard.setOnMouseExited(event -> {
            addCard.setStyle(WardrobeCardStyles.addCardStyle(false));
            plus.setTextFill(host.uiKit().titleColor());
            title.setTextFill(host.uiKit().bodyColor());
        });
        addCard.setOnMouseClicked(event -> importAction.run());
        // Uses the same lift parameters as skin cards, so both kinds of card behave alike on
        // hover.
        host.uiKit().installLiftAnimation(addCard, 1.0, -2.0);
        return addCard;
    }

    public StackPane createSkinCard(SkinPreset skin,
                                    boolean selected,
                                    boolean removable,
                                    String tooltipText,
                                    Consumer<SkinPreset> equipAction,
                                    Consumer<SkinPreset> deleteAction) {
        // The renderer caches by skin id and model, so rebuilding the grid normally reuses earlier
        // snapshots instead of rendering again.
        SkinCardImages previews = previewRenderer.render(skin);

        ImageView front = WardrobeCardStyles.createCardPreview(previews.front(), cardWidth, cardHeight);
        ImageView back = WardrobeCardStyles.createCardPreview(previews.back(), cardWidth, cardHeight);
        // Both faces are stacked in one pane. The flip animator decides which face is visible,
        // starting from its initialize call below.
        StackPane previewStack = new StackPane(front, back);
        previewStack.setPadding(new Insets(4, 6, 0, 6));
        previewStack.setAlignment(Pos.CENTER);
        // The clip keeps the flip animation from drawing outside the card's bounds.
        previewStack.setClip(WardrobeCardStyles.createCardClip(cardWidth, cardHeight));
        WardrobeCardFlipAnimator.initialize(previewStack, front, back);

        StackPane card = new StackPane(previewStack);

        card.setPrefSize(cardWidth, cardHeight);
        card.setMinSize(cardWidth, cardHeight);
        card.setMaxSize(cardWidth, cardHeight);
        card.setCursor(Cursor.HAND);
        card.setStyle(WardrobeCardStyles.cardStyle(selected, false));
        Tooltip.install(card, new Tooltip(tooltipText));

        // Non-removable cards get no delete button, so deleteAction is never called for them.
        if (removable) {
            WardrobeCardDeleteButton.addDeleteButton(card, host, skin, deleteAction);
        }

        card.setOnMouseEntered(event -> {
            card.setStyle(WardrobeCardStyles.cardStyle(selected, true));
            // Only unselected cards flip on hover. A selected card changes style but keeps its
            // face.
            if (!selected) {
                WardrobeCardFlipAnimator.animateCard(previewStack, front, back, true);
            }
        });
        card.setOnMouseExited(event -> {
            card.setStyle(WardrobeCardStyles.cardStyle(selected, false));
            if (!selected) {
                WardrobeCardFlipAnimator.animateCard(previewStack, front, back, false);
            } else {
                WardrobeCardFlipAnimator.setCardFace(previewStack, front, back, false);
            }
        });
        card.setOnMouseClicked(event -> {
            // Clicking the card that is already selected does nothing, which avoids equipping the
            // same skin twice.
            if (!selected) {
                equipAction.accept(skin);
            }
        });
        host.uiKit().installLiftAnimation(card, 1.0, -2.0);
        return card;
    }

    /**
     * Combines UI-kit and translation access, the only two things card building needs from its
     * owner.
     */
    public interface Host extends UiKitProvider, TranslationProvider {
    }
}
