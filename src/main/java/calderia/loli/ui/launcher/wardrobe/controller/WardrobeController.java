/*
 * Builds the wardrobe's sub-controllers around one shared WardrobeState and gives the host view a
 * small facade over them. The constructor creates them in dependency order: remote coordinator,
 * remote sync, resolver, selection, actions, card factory and cards controller, then the built-in
 * loader. Method references on this let the coordinator, sync and actions call back into the
 * facade (clearRemoteSkins, refreshSelection, populateCards, refreshRemoteSkins) without holding a
 * reference to it. A remote refresh therefore runs from the sync controller back into selection
 * and card repopulation.
 */
package calderia.loli.ui.launcher.wardrobe.controller;

import javafx.stage.Window;

import calderia.loli.ui.launcher.callbacks.ExceptionSummaryProvider;
import calderia.loli.ui.launcher.wardrobe.adapter.WardrobeActionHostAdapter;
import calderia.loli.ui.launcher.wardrobe.adapter.WardrobeRemoteSyncHostAdapter;
import calderia.loli.ui.launcher.wardrobe.card.WardrobeCardFactory;
import calderia.loli.ui.launcher.wardrobe.card.WardrobeCardPreviewRenderer;
import calderia.loli.ui.launcher.wardrobe.data.WardrobeBuiltInSkinLoader;
import calderia.loli.ui.launcher.wardrobe.state.WardrobeState;

public final class WardrobeController {
    private final WardrobeState state;
    private final WardrobeBuiltInSkinsController builtInSkinsController;
    private final WardrobeRemoteSkinCoordinator remoteSkinCoordinator;
    private final WardrobeRemoteSyncController remoteSyncController;
    private final WardrobeActionController actionController;
    private final WardrobeSkinResolver skinResolver;
    private final WardrobeSelectionController selectionController;
    private final WardrobeCardsController cardsController;

    public WardrobeController(Host host, WardrobeState state, int cardWidth, int cardHeight) {
        this.state = state;
        // this::refreshRemoteSkins reads remoteSyncController only when it is called, and that
        // field is assigned on the next statement. The coordinator must therefore not call it
        // while this constructor is running.
        this.remoteSkinCoordinator = new WardrobeRemoteSkinCoordinator(state, host::tr, host::summarizeException, host::setStatus, this::refreshRemoteSkins);
        this.remoteSyncController = new WardrobeRemoteSyncController(new WardrobeRemoteSyncHostAdapter(
                host::resolveAccount,
                this::clearRemoteSkins,
                this::refreshSelection,
                this::populateCards,
                host::setStatus,
                host::tr,
                host::summarizeException
        ), state, remoteSkinCoordinator);
        this.skinResolver = new WardrobeSkinResolver(host, state, remoteSkinCoordinator);
        this.selectionController = new WardrobeSelectionController(host, state, skinResolver);
        // Each callback the action controller needs is routed either to the outer host or to the
        // selection and resolver controllers. The arguments must stay in the order the adapter
        // constructor expects.
        this.actionController = new WardrobeActionController(
                new WardrobeActionHostAdapter(
                        host::resolveAccount,
                        host::ownerWindow,
                        host::tr,
                        host::summarizeException,
                        host::setStatus,
                        selectionController::syncModelTypeFromSkin,
                        selectionController::applySkinToPreview,
                        skinResolver::formatWardrobeSkinName,
                        this::refreshRemoteSkins,
                        selectionController::removeSkinFromCaches,
                        selectionController::resolvedSkinId,
                        selectionController::setResolvedSkinId
                ),
                remoteSkinCoordinator
        );
        // Card previews share state.cardPreviewCache and get both the skin image and the slim
        // detection from the resolver.
        var cardPreviewRenderer = new WardrobeCardPreviewRenderer(
                state.cardPreviewCache,
                skinResolver::loadSkinImage,
                skinResolver::resolveDetectedSlimModel
        );
        var cardFactory = new WardrobeCardFactory(host, cardPreviewRenderer, cardWidth, cardHeight);
        this.cardsController = new WardrobeCardsController(
                host,
                state,
                cardFactory,
                remoteSkinCoordinator,
                skinResolver,
                actionController
        );
        var builtInSkinLoader = new WardrobeBuiltInSkinLoader(host);
        this.builtInSkinsController = new WardrobeBuiltInSkinsController(state, builtInSkinLoader, host::tr);
    }

    /**
     * Has an effect only while state.skins is empty. If this has not run before populateCards, the
     * default section has no presets to show.
     */
    public void initializeBuiltInSkins() {
        builtInSkinsController.initialize();
    }

    public void setModelType(boolean slim) {
        selectionController.setModelType(slim);
    }

    /**
     * Clears only the data; the visible cards stay the same until populateCards runs.
     */
    public void clearRemoteSkins() {
        state.remoteSkins.clear();
        state.activeRemoteSkinId = null;
    }

    public void populateCards() {
        cardsController.populateCards();
    }

    public void refreshSelection() {
        selectionController.refreshSelection();
    }

    /**
     * Shorthand for a refresh with no success message and preferAuthoritativeRemote set to false.
     */
    public void refreshRemoteSkins() {
        refreshRemoteSkins(null, false);
    }

    public void refreshRemoteSkins(String successStatus, boolean preferAuthoritativeRemote) {
        remoteSyncController.refresh(successStatus, preferAuthoritativeRemote);
    }

    /**
     * One interface that gathers every callback the sub-controllers need, so a single view object
     * can serve all of them.
     */
    public interface Host extends
            WardrobeCardFactory.Host,
            WardrobeCardsController.Host,
            WardrobeSelectionController.Host,
            WardrobeSkinResolver.Host,
            WardrobeBuiltInSkinLoader.Host,
            ExceptionSummaryProvider {
        Window ownerWindow();

        @Override
        void refreshModelTypeButtons();

        @Override
        void setStatus(String statusText, boolean hasError);
    }
}
