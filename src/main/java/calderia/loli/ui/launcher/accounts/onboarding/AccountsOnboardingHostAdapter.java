/*
 * Implements the onboarding controller's Host by passing each call to a collaborator given to the
 * constructor, with no logic of its own. uiKit() returns the stored kit, createOnboardingStage
 * goes to an OnboardingDialogFactory, and every other method forwards to a callback, translator,
 * exception summarizer or account supplier.
 */
package calderia.loli.ui.launcher.accounts.onboarding;

import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import calderia.loli.minecraft.auth.Account;
import calderia.loli.ui.launcher.callbacks.ActionButtonInteractivitySetter;
import calderia.loli.ui.launcher.callbacks.ExceptionSummaryProvider;
import calderia.loli.ui.launcher.callbacks.TranslationProvider;
import calderia.loli.ui.launcher.components.LauncherUiKit;

public final class AccountsOnboardingHostAdapter implements AccountsOnboardingController.Host {
    /**
     * Builds every dialog the controller opens.
     */
    private final OnboardingDialogFactory onboardingDialogs;
    private final LauncherUiKit uiKit;
    private final ActionButtonInteractivitySetter actionButtonInteractivitySetter;
    private final TranslationProvider translationProvider;
    private final ExceptionSummaryProvider exceptionSummaryProvider;
    /**
     * Supplies the current account; a null result makes the controller use the first-link wording.
     */
    private final Supplier<Account> accountSupplier;
    private final Runnable refreshLaunchSummaryAction;
    private final Runnable populateAccountsAction;
    /**
     * Receives the feedback text and whether it is an error.
     */
    private final BiConsumer<String, Boolean> accountsFeedbackAction;
    /**
     * Receives the success message to show once skins reload, plus whether to prefer the
     * authoritative remote skin.
     */
    private final BiConsumer<String, Boolean> refreshRemoteWardrobeSkinsAction;
    /**
     * Persists an account; in a rename flow it receives the Discord account first and the renamed
     * one later.
     */
    private final Consumer<Account> managedAccountStorer;

    /**
     * Every argument is stored as given, without null checks.
     */
    public AccountsOnboardingHostAdapter(
            OnboardingDialogFactory onboardingDialogs,
            LauncherUiKit uiKit,
            ActionButtonInteractivitySetter actionButtonInteractivitySetter,
            TranslationProvider translationProvider,
            ExceptionSummaryProvider exceptionSummaryProvider,
            Supplier<Account> accountSupplier,
            Runnable refreshLaunchSummaryAction,
            Runnable populateAccountsAction,
            BiConsumer<String, Boolean> accountsFeedbackAction,
            BiConsumer<String, Boolean> refreshRemoteWardrobeSkinsAction,
            Consumer<Account> managedAccountStorer
    ) {
        this.onboardingDialogs = onboardingDialogs;
        this.uiKit = uiKit;
        this.actionButtonInteractivitySetter = actionButtonInteractivitySetter;
        this.translationProvider = translationProvider;
        this.exceptionSummaryProvider = exceptionSummaryProvider;
        this.accountSupplier = accountSupplier;
        this.refreshLaunchSummaryAction = refreshLaunchSummaryAction;
        this.populateAccountsAction = populateAccountsAction;
        this.accountsFeedbackAction = accountsFeedbackAction;
        this.refreshRemoteWardrobeSkinsAction = refreshRemoteWardrobeSkinsAction;
        this.managedAccountStorer = managedAccountStorer;
    }

    @Override
    public Stage createOnboardingStage(String title, String description, VBox body, double width) {
        return onboardingDialogs.create(title, description, body, width);
    }

    @Override
    public LauncherUiKit uiKit() {
        return uiKit;
    }

    @Override
    public void setActionButtonInteractive(AnchorPane button, boolean interactive, double opacity) {
        actionButtonInteractivitySetter.setActionButtonInteractive(button, interactive, opacity);
    }

    @Override
    public String tr(String key, Object... args) {
        // The args array is passed on as the varargs array itself, not wrapped in another array,
        // so the provider sees the same arguments.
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
    public void refreshLaunchSummary() {
        refreshLaunchSummaryAction.run();
    }

    @Override
    public void populateAccounts() {
        populateAccountsAction.run();
    }

    @Override
    public void setAccountsFeedback(String message, boolean error) {
        // The boolean is boxed to Boolean to fit the BiConsumer.
        accountsFeedbackAction.accept(message, error);
    }

    @Override
    public void refreshRemoteWardrobeSkins(String successMessage, boolean preferAuthoritativeRemote) {
        refreshRemoteWardrobeSkinsAction.accept(successMessage, preferAuthoritativeRemote);
    }

    @Override
    public void storeManagedAccount(Account account) {
        // Called by the controller for both the first store and the final store of an account.
        managedAccountStorer.accept(account);
    }
}
