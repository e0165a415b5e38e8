/*
 * Implements AccountsUiController.Host by forwarding each call to a collaborator passed in at
 * construction. The UI kit is returned as given, translation goes to the TranslationProvider, the
 * account comes from a supplier, and each action method runs its Runnable. No argument is checked
 * here, so a null one fails only when its method is first called.
 */
package calderia.loli.ui.launcher.accounts.view;

import java.util.function.Supplier;

import calderia.loli.minecraft.auth.Account;
import calderia.loli.ui.launcher.callbacks.TranslationProvider;
import calderia.loli.ui.launcher.components.LauncherUiKit;

public final class AccountsUiHostAdapter implements AccountsUiController.Host {
    private final LauncherUiKit uiKit;
    private final TranslationProvider translationProvider;

    /**
     * The supplier is asked anew on every resolveAccount call, so the controller's signed-in
     * checks see whatever the supplier returns at that moment, not the account at construction.
     */
    private final Supplier<Account> accountSupplier;

    /**
     * The controller binds these to the sign-in and sign-out buttons, and each Runnable runs
     * synchronously inside the button's event handler.
     */
    private final Runnable startDiscordAccountLoginAction;
    private final Runnable signOutManagedAccountAction;

    /**
     * populateAccounts calls these wardrobe hooks in a fixed order after each account refresh; the
     * clear action runs only when no account is present and the list exists.
     */
    private final Runnable refreshWardrobeSelectionAction;
    private final Runnable populateWardrobeCardsAction;
    private final Runnable refreshRemoteWardrobeSkinsAction;
    private final Runnable clearRemoteWardrobeSkinsAction;

    public AccountsUiHostAdapter(
            LauncherUiKit uiKit,
            TranslationProvider translationProvider,
            Supplier<Account> accountSupplier,
            Runnable startDiscordAccountLoginAction,
            Runnable signOutManagedAccountAction,
            Runnable refreshWardrobeSelectionAction,
            Runnable populateWardrobeCardsAction,
            Runnable refreshRemoteWardrobeSkinsAction,
            Runnable clearRemoteWardrobeSkinsAction
    ) {
        this.uiKit = uiKit;
        this.translationProvider = translationProvider;
        this.accountSupplier = accountSupplier;
        this.startDiscordAccountLoginAction = startDiscordAccountLoginAction;
        this.signOutManagedAccountAction = signOutManagedAccountAction;
        this.refreshWardrobeSelectionAction = refreshWardrobeSelectionAction;
        this.populateWardrobeCardsAction = populateWardrobeCardsAction;
        this.refreshRemoteWardrobeSkinsAction = refreshRemoteWardrobeSkinsAction;
        this.clearRemoteWardrobeSkinsAction = clearRemoteWardrobeSkinsAction;
    }

    @Override
    public LauncherUiKit uiKit() {
        return this.uiKit;
    }

    @Override
    public String tr(String key, Object... args) {
        // The varargs array is passed straight through, so format arguments reach the provider
        // unchanged.
        return this.translationProvider.tr(key, args);
    }

    @Override
    public Account resolveAccount() {
        return this.accountSupplier.get();
    }

    @Override
    public void startDiscordAccountLogin() {
        this.startDiscordAccountLoginAction.run();
    }

    @Override
    public void signOutManagedAccount() {
        this.signOutManagedAccountAction.run();
    }

    @Override
    public void refreshWardrobeSelection() {
        this.refreshWardrobeSelectionAction.run();
    }

    @Override
    public void populateWardrobeCards() {
        this.populateWardrobeCardsAction.run();
    }

    @Override
    public void refreshRemoteWardrobeSkins() {
        this.refreshRemoteWardrobeSkinsAction.run();
    }

    @Override
    public void clearRemoteWardrobeSkins() {
        this.clearRemoteWardrobeSkinsAction.run();
    }
}
