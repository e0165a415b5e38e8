/*
 * Implements WardrobeRemoteSyncController.Host by forwarding each call to a callback supplied at
 * construction. The sync controller uses it to read the current account, clear remote skins,
 * refresh the selection, rebuild the cards, report status and format messages. The adapter imposes
 * no order among clearing, refreshing and repopulating. Any sequence comes from the controller's
 * calls, each of which runs its Runnable synchronously.
 */
package calderia.loli.ui.launcher.wardrobe.adapter;

import java.util.function.BiConsumer;
import java.util.function.Supplier;

import calderia.loli.minecraft.auth.Account;
import calderia.loli.ui.launcher.callbacks.ExceptionSummaryProvider;
import calderia.loli.ui.launcher.callbacks.TranslationProvider;
import calderia.loli.ui.launcher.wardrobe.controller.WardrobeRemoteSyncController;

public final class WardrobeRemoteSyncHostAdapter implements WardrobeRemoteSyncController.Host {
    private final Supplier<Account> accountSupplier;
    /**
     * These three Runnables let the sync controller drive UI updates without holding the grid.
     * Each runs to completion before the corresponding method returns.
     */
    private final Runnable clearRemoteSkinsAction;
    private final Runnable refreshSelectionAction;
    private final Runnable populateCardsAction;
    private final BiConsumer<String, Boolean> statusSetter;
    private final TranslationProvider translationProvider;
    private final ExceptionSummaryProvider exceptionSummaryProvider;

    public WardrobeRemoteSyncHostAdapter(Supplier<Account> accountSupplier,
                                         Runnable clearRemoteSkinsAction,
                                         Runnable refreshSelectionAction,
                                         Runnable populateCardsAction,
                                         BiConsumer<String, Boolean> statusSetter,
                                         TranslationProvider translationProvider,
                                         ExceptionSummaryProvider exceptionSummaryProvider) {
        this.accountSupplier = accountSupplier;
        this.clearRemoteSkinsAction = clearRemoteSkinsAction;
        this.refreshSelectionAction = refreshSelectionAction;
        this.populateCardsAction = populateCardsAction;
        this.statusSetter = statusSetter;
        this.translationProvider = translationProvider;
        this.exceptionSummaryProvider = exceptionSummaryProvider;
    }

    @Override
    public Account resolveAccount() {
        // The account is fetched on every call, so a sync started after an account switch sees the
        // new account rather than one captured when the adapter was built.
        return accountSupplier.get();
    }

    @Override
    public void clearRemoteSkins() {
        clearRemoteSkinsAction.run();
    }

    @Override
    public void refreshSelection() {
        refreshSelectionAction.run();
    }

    @Override
    public void populateCards() {
        populateCardsAction.run();
    }

    @Override
    public void setStatus(String text, boolean error) {
        // Text and error flag pass through unchanged to the status callback.
        statusSetter.accept(text, error);
    }

    @Override
    public String tr(String key, Object... args) {
        return translationProvider.tr(key, args);
    }

    @Override
    public String summarizeException(Exception exception) {
        return exceptionSummaryProvider.summarizeException(exception);
    }
}
