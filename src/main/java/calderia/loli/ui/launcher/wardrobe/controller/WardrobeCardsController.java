/*
 * Rebuilds the saved and default card grids held in the shared state. resolveCardSections picks
 * the selected skin and sorts the two lists, and the render helpers link each card's click and
 * delete callbacks to the action controller. The saved grid shows the account's uploaded skins
 * after a leading add card, and the default grid shows the local non-custom presets. Nothing
 * happens until both grids have been created.
 */
package calderia.loli.ui.launcher.wardrobe.controller;

import java.util.Comparator;
import java.util.List;

import javafx.scene.layout.StackPane;

import calderia.loli.minecraft.auth.Account;
import calderia.loli.ui.launcher.callbacks.TranslationProvider;
import calderia.loli.ui.launcher.callbacks.UiKitProvider;
import calderia.loli.ui.launcher.wardrobe.card.WardrobeCardFactory;
import calderia.loli.ui.launcher.wardrobe.model.SkinPreset;
import calderia.loli.ui.launcher.wardrobe.state.WardrobeState;

public final class WardrobeCardsController {
    private final Host host;
    private final WardrobeState state;
    private final WardrobeCardFactory cardFactory;
    private final WardrobeRemoteSkinCoordinator remoteSkinCoordinator;
    private final WardrobeSkinResolver skinResolver;
    private final WardrobeActionController actionController;

    public WardrobeCardsController(
            Host host,
            WardrobeState state,
            WardrobeCardFactory cardFactory,
            WardrobeRemoteSkinCoordinator remoteSkinCoordinator,
            WardrobeSkinResolver skinResolver,
            WardrobeActionController actionController
    ) {
        this.host = host;
        this.state = state;
        this.cardFactory = cardFactory;
        this.remoteSkinCoordinator = remoteSkinCoordinator;
        this.skinResolver = skinResolver;
        this.actionController = actionController;
    }

    /**
     * Both grids are cleared and refilled on every call, so cards are recreated rather than
     * updated in place. The add card always comes first in the saved grid, and an empty section
     * shows a translated placeholder paragraph instead of cards.
     */
    public void populateCards() {
        if (state.savedGrid == null || state.defaultGrid == null) {
            return;
        }

        state.savedGrid.getChildren().clear();
        state.defaultGrid.getChildren().clear();

        var sections = resolveCardSections();
        SkinPreset selected = sections.selected();
        List<SkinPreset> savedSkins = sections.savedSkins();
        List<SkinPreset> defaultSkins = sections.defaultSkins();

        state.savedGrid.getChildren().add(renderAddSkinCard());
        if (savedSkins.isEmpty()) {
            state.savedGrid.getChildren().add(host.uiKit().paragraph(host.tr("ui.wardrobe.empty.saved")));
        } else {
            savedSkins.forEach(skin -> state.savedGrid.getChildren().add(renderWardrobeCard(skin, skin.equals(selected))));
        }

        if (defaultSkins.isEmpty()) {
            state.defaultGrid.getChildren().add(host.uiKit().paragraph(host.tr("ui.wardrobe.empty.default")));
        } else {
            defaultSkins.forEach(skin -> state.defaultGrid.getChildren().add(renderWardrobeCard(skin, skin.equals(selected))));
        }

        // This runs after every child has been added, so the host lays out the final set of cards.
        host.refreshGridLayout();
    }

    private StackPane renderAddSkinCard() {
        return cardFactory.createAddSkinCard(actionController::importSkin);
    }

    /**
     * The delete control is enabled only for custom skins that the coordinator does not treat as
     * built-in remote copies, so built-in copies can be equipped but not deleted.
     */
    private StackPane renderWardrobeCard(SkinPreset skin, boolean selected) {
        return cardFactory.createSkinCard(
                skin,
                selected,
                skin.custom() && !remoteSkinCoordinator.isBuiltInRemoteSkin(skin),
                skinResolver.formatWardrobeSkinName(skin),
                actionController::equipSkin,
                actionController::deleteSkin
        );
    }

    /**
     * The saved list is the remote skins minus the built-in remote copies, sorted by name ignoring
     * case. The default list is the local non-custom presets, sorted by name and then by slim, so
     * a classic "Alex" comes before a slim "Alex" because false sorts before true. Both lists come
     * from toList and cannot be modified.
     */
    private WardrobeCardSections resolveCardSections() {
        var selected = skinResolver.resolveWardrobeSkin(host.resolveAccount());
        List<SkinPreset> savedSkins = state.remoteSkins.stream()
                .filter(skin -> !remoteSkinCoordinator.isBuiltInRemoteSkin(skin))
                .sorted(Comparator.comparing(SkinPreset::name, String.CASE_INSENSITIVE_ORDER))
                .toList();
        List<SkinPreset> defaultSkins = state.skins.stream()
                .filter(skin -> !skin.custom())
                .sorted(Comparator.comparing(SkinPreset::name, String.CASE_INSENSITIVE_ORDER)
                        .thenComparing(SkinPreset::slim))
                .toList();
        return new WardrobeCardSections(selected, savedSkins, defaultSkins);
    }

    public interface Host extends UiKitProvider, TranslationProvider {
        Account resolveAccount();

        void refreshGridLayout();
    }
}
