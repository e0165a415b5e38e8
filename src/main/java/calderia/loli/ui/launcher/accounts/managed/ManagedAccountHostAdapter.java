/*
 * Routes each ManagedAccountController.Host callback to a collaborator. The two dialog requests go
 * to the onboarding controller, exception summaries go to the summary provider, and the remaining
 * three calls run the Runnables supplied by the caller.
 */
package calderia.loli.ui.launcher.accounts.managed;

import calderia.loli.minecraft.auth.Account;
import calderia.loli.ui.launcher.accounts.onboarding.AccountsOnboardingController;
import calderia.loli.ui.launcher.callbacks.ExceptionSummaryProvider;

public final class ManagedAccountHostAdapter implements ManagedAccountController.Host {
    private final AccountsOnboardingController accountsOnboarding;
    private final Runnable populateAccountsAction;
    private final Runnable refreshLaunchSummaryAction;
    private final Runnable persistLauncherConfigAction;
    private final ExceptionSummaryProvider exceptionSummaryProvider;

    public ManagedAccountHostAdapter(AccountsOnboardingController accountsOnboarding,
                                     Runnable populateAccountsAction,
                                     Runnable refreshLaunchSummaryAction,
                                     Runnable persistLauncherConfigAction,
                                     ExceptionSummaryProvider exceptionSummaryProvider) {
        // Arguments are stored as given with no null check, so a null one surfaces only when its
        // callback is first used.
        this.accountsOnboarding = accountsOnboarding;
        this.populateAccountsAction = populateAccountsAction;
        this.refreshLaunchSummaryAction = refreshLaunchSummaryAction;
        this.persistLauncherConfigAction = persistLauncherConfigAction;
        this.exceptionSummaryProvider = exceptionSummaryProvider;
    }

    @Override
    public void populateAccounts() {
        populateAccountsAction.run();
    }

    @Override
    public void refreshLaunchSummary() {
        refreshLaunchSummaryAction.run();
    }

    @Override
    public void openDiscordOnboardingDialog(boolean startupTriggered) {
        accountsOnboarding.openDiscordOnboardingDialog(startupTriggered);
    }

    @Override
    public void requestInitialMinecraftUsername(Account account, String suggestedUsername) {
        accountsOnboarding.requestInitialMinecraftUsername(account, suggestedUsername);
    }

    /**
     * Whether saving is asynchronous depends on the supplied Runnable; this method just runs it on
     * the calling thread.
     */
    @Override
    public void persistLauncherConfigAsync() {
        persistLauncherConfigAction.run();
    }

    @Override
    public String summarizeException(Exception exception) {
        // The controller lower-cases this result, so the provider's wording decides which failures
        // clear a session.
        return exceptionSummaryProvider.summarizeException(exception);
    }
}
