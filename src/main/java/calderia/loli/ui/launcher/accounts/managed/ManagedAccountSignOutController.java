/*
 * Signs the user out by removing every launcher-managed account and clearing the selection. It
 * then asks the host to refresh the account, summary and wardrobe views, save the config and show
 * a translated confirmation. Accounts that are not launcher-managed stay.
 */
package calderia.loli.ui.launcher.accounts.managed;

import java.util.List;

import calderia.loli.launcher.backend.LauncherBackendClient;
import calderia.loli.minecraft.auth.Account;
import calderia.loli.minecraft.launch.Launcher;

/**
 * Removes the managed accounts and clears launcher identity-bound UI and runtime state.
 */
public final class ManagedAccountSignOutController {
    private final Host host;

    public ManagedAccountSignOutController(Host host) {
        this.host = host;
    }

    public void signOutManagedAccount() {
        // The host calls come after the collection and selection change so each view rebuilds from
        // the emptied state. Saving follows so the stored config no longer holds the removed
        // accounts.
        List<Account> managedAccounts = Account.Collection.get().stream()
                .filter(LauncherBackendClient::isLauncherManaged)
                .toList();
        managedAccounts.forEach(Account.Collection::remove);
        Launcher.account = null;
        host.clearWardrobeRemoteSkins();
        host.populateAccounts();
        host.refreshLaunchSummary();
        host.refreshWardrobeSelection();
        host.populateWardrobeCards();
        host.persistLauncherConfigAsync();
        host.setAccountsFeedback(host.tr("ui.accounts.feedback.removed"), false);
    }

    public interface Host {
        void clearWardrobeRemoteSkins();

        void populateAccounts();

        void refreshLaunchSummary();

        void refreshWardrobeSelection();

        void populateWardrobeCards();

        void persistLauncherConfigAsync();

        void setAccountsFeedback(String text, boolean error);

        String tr(String key, Object... args);
    }
}
