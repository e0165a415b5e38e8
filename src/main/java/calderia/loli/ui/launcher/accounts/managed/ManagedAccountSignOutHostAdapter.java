/*
 * Implements the sign-out controller's Host by forwarding each callback to a function supplied at
 * construction. Six Runnables handle the view refreshes and the config save, a BiConsumer takes
 * the feedback text and error flag, and a TranslationProvider serves tr. It holds no state beyond
 * these references.
 */
package calderia.loli.ui.launcher.accounts.managed;

import java.util.Objects;
import java.util.function.BiConsumer;

import calderia.loli.ui.launcher.callbacks.TranslationProvider;

public final class ManagedAccountSignOutHostAdapter implements ManagedAccountSignOutController.Host {
    private final Runnable clearWardrobeRemoteSkinsAction;
    private final Runnable populateAccountsAction;
    private final Runnable refreshLaunchSummaryAction;
    private final Runnable refreshWardrobeSelectionAction;
    private final Runnable populateWardrobeCardsAction;
    private final Runnable persistLauncherConfigAction;
    private final BiConsumer<String, Boolean> accountsFeedbackSetter;
    private final TranslationProvider translationProvider;

    /**
     * Every argument is checked with Objects.requireNonNull, using the parameter name as the
     * message. A missing callback therefore fails with a NullPointerException here rather than
     * partway through a sign-out.
     */
    public ManagedAccountSignOutHostAdapter(Runnable clearWardrobeRemoteSkinsAction,
                                            Runnable populateAccountsAction,
                                            Runnable refreshLaunchSummaryAction,
                                            Runnable refreshWardrobeSelectionAction,
                                            Runnable populateWardrobeCardsAction,
                                            Runnable persistLauncherConfigAction,
                                            BiConsumer<String, Boolean> accountsFeedbackSetter,
                                            TranslationProvider translationProvider) {
        this.clearWardrobeRemoteSkinsAction = Objects.requireNonNull(clearWardrobeRemoteSkinsAction, "clearWardrobeRemoteSkinsAction");
        this.populateAccountsAction = Objects.requireNonNull(populateAccountsAction, "populateAccountsAction");
        this.refreshLaunchSummaryAction = Objects.requireNonNull(refreshLaunchSummaryAction, "refreshLaunchSummaryAction");
        this.refreshWardrobeSelectionAction = Objects.requireNonNull(refreshWardrobeSelectionAction, "refreshWardrobeSelectionAction");
        this.populateWardrobeCardsAction = Objects.requireNonNull(populateWardrobeCardsAction, "populateWardrobeCardsAction");
        this.persistLauncherConfigAction = Objects.requireNonNull(persistLauncherConfigAction, "persistLauncherConfigAction");
        this.accountsFeedbackSetter = Objects.requireNonNull(accountsFeedbackSetter, "accountsFeedbackSetter");
        this.translationProvider = Objects.requireNonNull(translationProvider, "translationProvider");
    }

    @Override
    public void clearWardrobeRemoteSkins() {
        clearWardrobeRemoteSkinsAction.run();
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
    public void refreshWardrobeSelection() {
        refreshWardrobeSelectionAction.run();
    }

    @Override
    public void populateWardrobeCards() {
        populateWardrobeCardsAction.run();
    }

    @Override
    public void persistLauncherConfigAsync() {
        // Runs the supplied action on the calling thread; any asynchrony has to come from the
        // action itself.
        persistLauncherConfigAction.run();
    }

    @Override
    public void setAccountsFeedback(String text, boolean error) {
        // The boolean is boxed to Boolean for the BiConsumer; the sign-out controller passes false
        // with its confirmation text.
        accountsFeedbackSetter.accept(text, error);
    }

    @Override
    public String tr(String key, Object... args) {
        // The varargs arrive as an array and are handed to the provider as that same array.
        return translationProvider.tr(key, args);
    }
}
