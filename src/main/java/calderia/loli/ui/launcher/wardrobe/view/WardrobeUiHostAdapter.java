/*
 * Implements WardrobeUiController.Host from ready values and functional callbacks, so a caller can
 * wire the controller with lambdas instead of writing a Host class. The UI kit and page chrome are
 * handed back as given, texts are forwarded to the translation provider, and each of the three
 * actions runs only when the controller calls the matching method. Arguments are stored as given;
 * a null callback surfaces only when its host method is called.
 */
package calderia.loli.ui.launcher.wardrobe.view;

import java.util.function.Consumer;

import calderia.loli.ui.launcher.callbacks.TranslationProvider;
import calderia.loli.ui.launcher.components.LauncherUiKit;
import calderia.loli.ui.launcher.page.PageChromeController;

/**
 * Forwards each host method to the callback given at construction.
 */
public final class WardrobeUiHostAdapter implements WardrobeUiController.Host {
    private final LauncherUiKit uiKit;
    private final PageChromeController pageChrome;
    private final TranslationProvider translationProvider;
    /**
     * Receives true for slim and false for classic, as the controller's model buttons pass it.
     */
    private final Consumer<Boolean> modelTypeSetter;
    private final Runnable populateCardsAction;
    private final Runnable refreshSelectionAction;

    public WardrobeUiHostAdapter(LauncherUiKit uiKit,
                                 PageChromeController pageChrome,
                                 TranslationProvider translationProvider,
                                 Consumer<Boolean> modelTypeSetter,
                                 Runnable populateCardsAction,
                                 Runnable refreshSelectionAction) {
        this.uiKit = uiKit;
        this.pageChrome = pageChrome;
        this.translationProvider = translationProvider;
        this.modelTypeSetter = modelTypeSetter;
        this.populateCardsAction = populateCardsAction;
        this.refreshSelectionAction = refreshSelectionAction;
    }

    @Override
    public LauncherUiKit uiKit() {
        return uiKit;
    }

    @Override
    public PageChromeController pageChrome() {
        return pageChrome;
    }

    @Override
    public String tr(String key, Object... args) {
        // Key and arguments are passed on unchanged.
        return translationProvider.tr(key, args);
    }

    @Override
    public void setModelType(boolean slim) {
        modelTypeSetter.accept(slim);
    }

    @Override
    public void populateCards() {
        populateCardsAction.run();
    }

    @Override
    public void refreshSelection() {
        refreshSelectionAction.run();
    }
}
