/*
 * Implements WardrobeController.Host by handing each call to an object supplied at construction.
 * The UI kit is returned as the stored instance. Translation and exception summaries go to their
 * providers. The account and owner window are read fresh from suppliers on every call. The two
 * refresh methods run their Runnables synchronously. The adapter holds no mutable state of its
 * own.
 */
package calderia.loli.ui.launcher.wardrobe.adapter;

import java.util.function.BiConsumer;
import java.util.function.Supplier;

import javafx.stage.Window;

import calderia.loli.minecraft.auth.Account;
import calderia.loli.ui.launcher.callbacks.ExceptionSummaryProvider;
import calderia.loli.ui.launcher.callbacks.TranslationProvider;
import calderia.loli.ui.launcher.components.LauncherUiKit;
import calderia.loli.ui.launcher.wardrobe.controller.WardrobeController;

public final class WardrobeControllerHostAdapter implements WardrobeController.Host {
    private final LauncherUiKit uiKit;
    private final TranslationProvider translationProvider;
    private final ExceptionSummaryProvider exceptionSummaryProvider;
    private final Supplier<Account> accountSupplier;
    private final Supplier<Window> ownerWindowSupplier;
    /**
     * These two actions only redraw in response to state the controller already changed. Running
     * them does not feed any value back into this adapter.
     */
    private final Runnable refreshGridLayoutAction;
    private final Runnable refreshModelTypeButtonsAction;
    private final BiConsumer<String, Boolean> statusAction;

    public WardrobeControllerHostAdapter(LauncherUiKit uiKit,
                                         TranslationProvider translationProvider,
                                         ExceptionSummaryProvider exceptionSummaryProvider,
                                         Supplier<Account> accountSupplier,
                                         Supplier<Window> ownerWindowSupplier,
                                         Runnable refreshGridLayoutAction,
                                         Runnable refreshModelTypeButtonsAction,
                                         BiConsumer<String, Boolean> statusAction) {
        this.uiKit = uiKit;
        this.translationProvider = translationProvider;
        this.exceptionSummaryProvider = exceptionSummaryProvider;
        this.accountSupplier = accountSupplier;
        this.ownerWindowSupplier = ownerWindowSupplier;
        this.refreshGridLayoutAction = refreshGridLayoutAction;
        this.refreshModelTypeButtonsAction = refreshModelTypeButtonsAction;
        this.statusAction = statusAction;
    }

    @Override
    public LauncherUiKit uiKit() {
        // Always the same instance passed to the constructor, unlike the account and window, which
        // are re-read on every call.
        return uiKit;
    }

    @Override
    public String tr(String key, Object... args) {
        return translationProvider.tr(key, args);
    }

    @Override
    public String summarizeException(Exception exception) {
        return exceptionSummaryProvider.summarizeException(exception);
    }

    @Override
    public Account resolveAccount() {
        return accountSupplier.get();
    }

    @Override
    public Window ownerWindow() {
        return ownerWindowSupplier.get();
    }

    @Override
    public void refreshGridLayout() {
        // Runs on the caller's thread and returns only after the action finishes, so the
        // controller can rely on the layout being refreshed once this returns.
        refreshGridLayoutAction.run();
    }

    @Override
    public void refreshModelTypeButtons() {
        refreshModelTypeButtonsAction.run();
    }

    @Override
    public void setStatus(String text, boolean error) {
        statusAction.accept(text, error);
    }
}
