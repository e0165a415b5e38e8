/*
 * Trims the account collection to launcher-managed accounts, removes every managed account but the
 * chosen one and selects it through Launcher.account, then refreshes it from the backend off the
 * UI thread. At startup it trims, resolves the account, and then opens onboarding, asks for a
 * first username or starts a refresh. Refresh results are applied on the JavaFX thread through
 * replaceManagedAccount, which swaps the stored account, moves the selection and saves. UI,
 * dialogs and saving go through Host, and Account.Collection and Launcher.account are global state
 * shared with the rest of the launcher.
 */
package calderia.loli.ui.launcher.accounts.managed;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import javafx.application.Platform;

import calderia.loli.launcher.backend.LauncherBackendClient;
import calderia.loli.minecraft.auth.Account;
import calderia.loli.minecraft.launch.Launcher;

/**
 * Coordinates the managed Discord-backed account lifecycle for the launcher shell.
 */
public final class ManagedAccountController {
    private final Host host;

    public ManagedAccountController(Host host) {
        this.host = host;
    }

    /**
     * Trimming before the first populate keeps unsupported or surplus accounts out of the list
     * that is ever shown. True is passed at the end so that a failed refresh can reopen
     * onboarding.
     */
    public void beginStartupAccessFlow() {
        pruneUnsupportedAccounts();
        enforceSingleManagedAccount(null);
        host.populateAccounts();
        host.refreshLaunchSummary();

        Account account = resolveAccount();
        if (account == null) {
            host.openDiscordOnboardingDialog(true);
            return;
        }

        // An account that is still allowed one username change gets that prompt instead of a
        // refresh.
        if (LauncherBackendClient.canChangeUsernameOnce(account)) {
            host.requestInitialMinecraftUsername(account, account.username());
            return;
        }

        refreshManagedAccountAccessAsync(true);
    }

    public void refreshManagedAccountAccessAsync() {
        refreshManagedAccountAccessAsync(false);
    }

    /**
     * With no managed account nothing is sent: only the summary refreshes and, if asked,
     * onboarding opens.
     */
    public void refreshManagedAccountAccessAsync(boolean openOnboardingOnFailure) {
        Account account = resolveAccount();
        if (account == null) {
            host.refreshLaunchSummary();
            if (openOnboardingOnFailure) {
                host.openDiscordOnboardingDialog(true);
            }
            return;
        }

        // A daemon thread keeps the backend call off the JavaFX thread and does not hold the JVM
        // open at exit. Every collection and UI change is posted back with Platform.runLater.
        Thread refreshThread = new Thread(() -> {
            try {
                Account refreshedAccount = LauncherBackendClient.refreshAccount(account);
                Platform.runLater(() -> {
                    replaceManagedAccount(account, refreshedAccount);
                    host.populateAccounts();
                    host.refreshLaunchSummary();
                    if (LauncherBackendClient.canChangeUsernameOnce(refreshedAccount)) {
                        host.requestInitialMinecraftUsername(refreshedAccount, refreshedAccount.username());
                    }
                });
            } catch (Exception exception) {
                // When the summary looks like an auth failure, the session tokens are stripped
                // from a copy. Otherwise the same instance is kept, and the reference check below
                // then skips the replace and the repopulate.
                Account replacement = shouldInvalidateManagedSession(exception)
                        ? clearManagedAccountSession(account)
                        : account;
                Platform.runLater(() -> {
                    if (replacement != account) {
                        replaceManagedAccount(account, replacement);
                        host.populateAccounts();
                    }
                    host.refreshLaunchSummary();
                    // Onboarding reopens only if it was requested and the backend's block reason
                    // for the account contains "sign in".
                    if (openOnboardingOnFailure && replacement != null
                            && LauncherBackendClient.launchBlockedReason(replacement).toLowerCase(Locale.ROOT).contains("sign in")) {
                        host.openDiscordOnboardingDialog(true);
                    }
                });
            }
        }, "launcher-account-refresh");
        refreshThread.setDaemon(true);
        refreshThread.start();
    }

    /**
     * A null replacement is ignored. The selection moves only if the previous account was the
     * selected one. Passing nextAccount as preferred lets it survive enforceSingleManagedAccount
     * if it is managed.
     */
    public void replaceManagedAccount(Account previousAccount, Account nextAccount) {
        if (nextAccount == null) {
            return;
        }
        if (previousAccount != null) {
            Account.Collection.remove(previousAccount);
        }
        Account.Collection.add(nextAccount);
        if (Launcher.account != null && previousAccount != null && Launcher.account.equals(previousAccount.identifier())) {
            Launcher.account = nextAccount.identifier();
        }
        enforceSingleManagedAccount(nextAccount);
        host.persistLauncherConfigAsync();
    }

    /**
     * Builds a copy without the four web-token properties, with every other field, including the
     * identifier, unchanged. The properties go into a fresh map so the source map is not altered,
     * and null properties become an empty map.
     */
    public Account clearManagedAccountSession(Account account) {
        if (account == null) {
            return null;
        }
        Map<String, String> properties = new HashMap<>();
        if (account.properties() != null) {
            properties.putAll(account.properties());
        }
        properties.remove("wlauncher.webToken");
        properties.remove("wlauncher.tokenType");
        properties.remove("laurel.webToken");
        properties.remove("laurel.tokenType");
        return new Account(
                account.username(),
                account.token(),
                account.uuid(),
                properties,
                account.userType(),
                account.xboxUserId(),
                account.identifier()
        );
    }

    /**
     * Matches substrings in the lower-cased summary, so "Session expired" or "401 Unauthorized"
     * (through "unauthor") return true, as does anything containing "token".
     */
    public boolean shouldInvalidateManagedSession(Exception exception) {
        String message = host.summarizeException(exception).toLowerCase(Locale.ROOT);
        return message.contains("session")
                || message.contains("sign in again")
                || message.contains("unauthor")
                || message.contains("forbidden")
                || message.contains("token");
    }

    /**
     * A managed account with the same backend user id is removed and its identifier reused, so
     * signing in again keeps the identifier; a null or blank id never matches. The new account is
     * then preferred when trimming and is selected.
     */
    public void storeManagedAccount(Account account) {
        pruneUnsupportedAccounts();
        String userId = LauncherBackendClient.managedUserId(account);
        Account existing = findManagedAccountByUserId(userId);
        if (existing != null) {
            Account.Collection.remove(existing);
            account = new Account(
                    account.username(),
                    account.token(),
                    account.uuid(),
                    account.properties(),
                    account.userType(),
                    account.xboxUserId(),
                    existing.identifier()
            );
        }
        Account.Collection.add(account);
        enforceSingleManagedAccount(account);
        Launcher.account = account.identifier();
        host.persistLauncherConfigAsync();
    }

    /**
     * The list is collected before anything is removed, so the collection is not changed
     * mid-stream. The selection is cleared if it pointed at a removed account.
     */
    public void pruneUnsupportedAccounts() {
        List<Account> unsupportedAccounts = Account.Collection.get().stream()
                .filter(account -> !LauncherBackendClient.isLauncherManaged(account))
                .toList();
        boolean selectedRemoved = unsupportedAccounts.stream()
                .anyMatch(account -> Launcher.account != null && Launcher.account.equals(account.identifier()));
        unsupportedAccounts.forEach(Account.Collection::remove);
        if (selectedRemoved) {
            Launcher.account = null;
        }
    }

    /**
     * The keeper is preferredAccount if a managed account has its identifier, else the selected
     * managed account, else the first one. Example: with managed A, B and C, B selected and no
     * preference, B is kept and A and C are removed. Unmanaged accounts stay, and with none
     * managed the selection is cleared.
     */
    public void enforceSingleManagedAccount(Account preferredAccount) {
        List<Account> managedAccounts = Account.Collection.get().stream()
                .filter(LauncherBackendClient::isLauncherManaged)
                .toList();
        if (managedAccounts.isEmpty()) {
            Launcher.account = null;
            return;
        }

        Account keeper = preferredAccount;
        boolean keeperPresent = false;
        if (keeper != null) {
            UUID keeperId = keeper.identifier();
            keeperPresent = managedAccounts.stream().anyMatch(account -> account.identifier().equals(keeperId));
        }
        if (keeper == null || !keeperPresent) {
            keeper = managedAccounts.stream()
                    .filter(account -> Launcher.account != null && Launcher.account.equals(account.identifier()))
                    .findFirst()
                    .orElse(managedAccounts.getFirst());
        }

        for (Account managedAccount : managedAccounts) {
            if (!managedAccount.identifier().equals(keeper.identifier())) {
                Account.Collection.remove(managedAccount);
            }
        }
        Launcher.account = keeper.identifier();
    }

    /**
     * Returns the selected account if it resolves and is managed, else the first managed one, or
     * null.
     */
    public Account resolveAccount() {
        pruneUnsupportedAccounts();
        enforceSingleManagedAccount(null);
        if (Launcher.account != null) {
            Account selected = Account.Collection.resolve(Launcher.account);
            if (selected != null && LauncherBackendClient.isLauncherManaged(selected)) {
                return selected;
            }
        }
        return Account.Collection.get().stream()
                .filter(LauncherBackendClient::isLauncherManaged)
                .findFirst()
                .orElse(null);
    }

    private Account findManagedAccountByUserId(String userId) {
        if (userId == null || userId.isBlank()) {
            return null;
        }
        return Account.Collection.get().stream()
                .filter(LauncherBackendClient::isLauncherManaged)
                .filter(account -> userId.equals(LauncherBackendClient.managedUserId(account)))
                .findFirst()
                .orElse(null);
    }

    public interface Host {
        void populateAccounts();

        void refreshLaunchSummary();

        void openDiscordOnboardingDialog(boolean startupTriggered);

        void requestInitialMinecraftUsername(Account account, String suggestedUsername);

        void persistLauncherConfigAsync();

        String summarizeException(Exception exception);
    }
}
