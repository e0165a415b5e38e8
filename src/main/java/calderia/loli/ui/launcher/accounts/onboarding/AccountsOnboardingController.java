/*
 * Builds the two modal steps for linking an account through Discord. The first is a dialog whose
 * button runs Discord authorization; when the backend still allows a one-time rename, a second
 * dialog saves a Minecraft username. Both dialogs use the same progress widgets and
 * loading/restore helpers. Their network work runs inside
 * AccountsOnboardingAsyncSupport.startDaemon tasks, and UI updates go back through
 * Platform.runLater. Each result is held in an AtomicReference and read only in the stage's hidden
 * handler, so closing a dialog is the one point where the Host is told to store accounts and
 * refresh its views.
 */
package calderia.loli.ui.launcher.accounts.onboarding;

import java.util.concurrent.atomic.AtomicReference;

import javafx.application.Platform;
import javafx.scene.Cursor;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.TextField;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import calderia.loli.launcher.backend.LauncherBackendClient;
import calderia.loli.launcher.settings.UISettings;
import calderia.loli.minecraft.auth.Account;
import calderia.loli.minecraft.auth.discord.DiscordLauncherAuthenticator;
import calderia.loli.ui.launcher.callbacks.ActionButtonInteractivitySetter;
import calderia.loli.ui.launcher.callbacks.ExceptionSummaryProvider;
import calderia.loli.ui.launcher.callbacks.TranslationProvider;
import calderia.loli.ui.launcher.callbacks.UiKitProvider;
import calderia.loli.ui.launcher.components.LauncherButtons;
import calderia.loli.ui.launcher.components.LauncherUiKit;

public final class AccountsOnboardingController {
    /**
     * Width cap for the intro paragraph and the dialog body built by centeredBody.
     */
    private static final double DIALOG_BODY_WIDTH = 340.0;
    /**
     * Preferred width of the progress bar, which stays hidden until an action starts.
     */
    private static final double PROGRESS_WIDTH = 320.0;

    /**
     * Everything the controller needs from the launcher; AccountsOnboardingHostAdapter implements
     * it by forwarding each method to an injected callback.
     */
    public interface Host extends
            UiKitProvider,
            ActionButtonInteractivitySetter,
            TranslationProvider,
            ExceptionSummaryProvider {
        Stage createOnboardingStage(String title, String description, VBox body, double width);

        Account resolveAccount();

        void refreshLaunchSummary();

        void populateAccounts();

        void setAccountsFeedback(String message, boolean error);

        void refreshRemoteWardrobeSkins(String successMessage, boolean preferAuthoritativeRemote);

        /**
         * In a flow with a rename step this is called twice: first with the Discord account, then
         * with the renamed account.
         */
        void storeManagedAccount(Account account);
    }

    private final Host host;
    /**
     * Taken once from the host at construction and reused for every dialog.
     */
    private final LauncherUiKit uiKit;

    /**
     * True while the Discord dialog is open, and cleared in its hidden handler; the nickname
     * dialog does not check or set it.
     */
    private boolean onboardingFlowVisible;

    public AccountsOnboardingController(Host host) {
        this.host = host;
        this.uiKit = host.uiKit();
    }

    public void startDiscordAccountLogin() {
        // Clears any earlier feedback before a user-started login; startup-triggered dialogs skip
        // this.
        host.setAccountsFeedback("", false);
        openDiscordOnboardingDialog(false);
    }

    public void openDiscordOnboardingDialog(boolean startupTriggered) {
        // A second call while the Discord dialog is still showing returns without building
        // anything.
        if (onboardingFlowVisible) {
            return;
        }
        onboardingFlowVisible = true;
        // Written by the background task and read by the hidden handler on the JavaFX thread, so
        // the AtomicReference carries the account safely between the two threads.
        AtomicReference<Account> authorizedAccount = new AtomicReference<>();

        ProgressWidgets progressWidgets = createProgressWidgets();
        Label statusLabel = progressWidgets.statusLabel();
        ProgressBar progressBar = progressWidgets.progressBar();
        HBox progressRow = progressWidgets.progressRow();

        // No resolved account gives the first-link wording; any existing account gives the relink
        // wording.
        String description = host.resolveAccount() == null
                ? host.tr("ui.onboarding.discord.description.initial")
                : host.tr("ui.onboarding.discord.description.relink");

        AnchorPane continueButton = UISettings.colorStyle.current().account.render(240, 42)
                .text(host.tr("ui.onboarding.discord.continue"), UISettings.fontStyle.title)
                .cursor(Cursor.HAND)
                .build();
        HBox continueRow = AccountsOnboardingUiSupport.centeredRow(continueButton);

        Label introLabel = uiKit.paragraph(host.tr("ui.onboarding.discord.intro"));
        AccountsOnboardingUiSupport.configureCenteredParagraph(introLabel, DIALOG_BODY_WIDTH);

        VBox body = AccountsOnboardingUiSupport.centeredBody(
                DIALOG_BODY_WIDTH,
                12.0,
                introLabel,
                progressRow,
                statusLabel,
                continueRow
        );
        // The status label may stretch to the full body width, unlike the intro paragraph, which
        // is capped at DIALOG_BODY_WIDTH.
        AccountsOnboardingUiSupport.configureCenteredMessage(statusLabel);

        Stage stage = host.createOnboardingStage(host.tr("ui.onboarding.discord.title"), description, body, 460.0);
        LauncherButtons.bindStyledButtonClick(continueButton, event -> {
            // Disables the button and shows the progress bar first, so a second click cannot start
            // another authorization.
            setActionLoading(continueButton, progressBar, statusLabel, host.tr("ui.onboarding.discord.opening"));
            AccountsOnboardingAsyncSupport.startDaemon("discord-onboarding", () -> {
                try {
                    Account account = new DiscordLauncherAuthenticator().auth();
                    authorizedAccount.set(account);
                    // The account is stored before the close is queued, so the hidden handler
                    // always finds it on success.
                    Platform.runLater(stage::close);
                } catch (Exception exception) {
                    // On failure the dialog stays open with the button enabled again, so the user
                    // can retry; the status line shows the exception summary in error style.
                    Platform.runLater(() -> {
                        restoreActionButton(continueButton, progressBar);
                        uiKit.setMessage(
                                statusLabel,
                                host.tr("ui.onboarding.discord.failed", host.summarizeException(exception)),
                                true
                        );
                    });
                }
            });
        });

        // Runs on every way of closing: success, the X button or Escape. A null account here means
        // the user cancelled, or authorization failed.
        stage.setOnHidden(event -> {
            onboardingFlowVisible = false;
            Account account = authorizedAccount.get();
            if (account != null) {
                registerManagedAccount(account);
                return;
            }
            // A cancelled dialog that opened at startup still refreshes the launch summary; a
            // user-started one leaves the views as they were.
            if (startupTriggered) {
                host.refreshLaunchSummary();
            }
        });
        // Blocks the caller until the stage is hidden.
        stage.showAndWait();
    }

    /**
     * Asks for the Minecraft username. The field is prefilled with the Discord username, and a
     * valid name is sent to updateLauncherUsername in a background task. The reply becomes an
     * Account carrying the original identifier, which is handed on when the dialog closes.
     */
    public void requestInitialMinecraftUsername(Account account, String discordUsername) {
        AtomicReference<Account> updatedAccount = new AtomicReference<>();

        ProgressWidgets progressWidgets = createProgressWidgets();
        Label statusLabel = progressWidgets.statusLabel();
        ProgressBar progressBar = progressWidgets.progressBar();
        HBox progressRow = progressWidgets.progressRow();

        TextField usernameField = uiKit.textField(host.tr("ui.onboarding.nickname.prompt"));
        usernameField.setText(discordUsername);
        usernameField.setMaxWidth(320.0);
        HBox usernameRow = AccountsOnboardingUiSupport.centeredRow(usernameField);

        AnchorPane continueButton = UISettings.colorStyle.current().launch.render(220, 42)
                .text(host.tr("ui.onboarding.nickname.save"), UISettings.fontStyle.title)
                .cursor(Cursor.HAND)
                .build();
        HBox continueRow = AccountsOnboardingUiSupport.centeredRow(continueButton);

        Label introLabel = uiKit.paragraph(host.tr("ui.onboarding.nickname.intro"));
        AccountsOnboardingUiSupport.configureCenteredParagraph(introLabel, DIALOG_BODY_WIDTH);

        VBox body = AccountsOnboardingUiSupport.centeredBody(
                DIALOG_BODY_WIDTH,
                12.0,
                introLabel,
                usernameRow,
                progressRow,
                statusLabel,
                continueRow
        );
        AccountsOnboardingUiSupport.configureCenteredMessage(statusLabel);

        Stage stage = host.createOnboardingStage(
                host.tr("ui.onboarding.nickname.title"),
                host.tr("ui.onboarding.nickname.description"),
                body,
                470.0
        );
        LauncherButtons.bindStyledButtonClick(continueButton, event -> {
            // A null field is read as empty, and spaces at either end are trimmed, so " Alex " is
            // checked and saved as "Alex".
            String username = usernameField.getText() == null ? "" : usernameField.getText().trim();
            String validationError = validateMinecraftUsername(username);
            // Validation errors show inline without a backend call, and the button stays enabled.
            if (validationError != null) {
                uiKit.setMessage(statusLabel, validationError, true);
                return;
            }
            setActionLoading(continueButton, progressBar, statusLabel, host.tr("ui.onboarding.nickname.saving"));
            AccountsOnboardingAsyncSupport.startDaemon("discord-account-username", () -> {
                try {
                    Account refreshedAccount = LauncherBackendClient.updateLauncherUsername(account, username)
                            .toAccount(account.identifier());
                    updatedAccount.set(refreshedAccount);
                    Platform.runLater(stage::close);
                } catch (Exception exception) {
                    Platform.runLater(() -> {
                        restoreActionButton(continueButton, progressBar);
                        uiKit.setMessage(
                                statusLabel,
                                host.tr("ui.onboarding.nickname.failed", host.summarizeException(exception)),
                                true
                        );
                    });
                }
            });
        });

        // Focuses the field and selects the prefilled name, so typing replaces it straight away.
        stage.setOnShown(event -> {
            usernameField.requestFocus();
            usernameField.selectAll();
        });
        stage.setOnHidden(event -> {
            Account savedAccount = updatedAccount.get();
            if (savedAccount != null) {
                finishManagedAccountRegistration(savedAccount);
                return;
            }
            // Closing without saving keeps the Discord account that registerManagedAccount already
            // stored, and reports in error style that the username step must still be finished.
            host.setAccountsFeedback(host.tr("ui.onboarding.nickname.finish_required"), true);
            host.refreshLaunchSummary();
        });
        stage.showAndWait();
    }

    /**
     * When the backend allows a one-time rename, the account is stored and shown before the
     * nickname dialog opens, so it exists even if that dialog is cancelled. Otherwise registration
     * finishes at once.
     */
    private void registerManagedAccount(Account account) {
        if (LauncherBackendClient.canChangeUsernameOnce(account)) {
            host.storeManagedAccount(account);
            host.populateAccounts();
            host.refreshLaunchSummary();
            requestInitialMinecraftUsername(account, account.username());
            return;
        }
        finishManagedAccountRegistration(account);
    }

    private ProgressWidgets createProgressWidgets() {
        Label statusLabel = uiKit.messageLabel();
        ProgressBar progressBar = AccountsOnboardingUiSupport.indeterminateProgressBar(PROGRESS_WIDTH);
        HBox progressRow = AccountsOnboardingUiSupport.centeredRow(progressBar);
        return new ProgressWidgets(statusLabel, progressBar, progressRow);
    }

    private void setActionLoading(
            AnchorPane actionButton,
            ProgressBar progressBar,
            Label statusLabel,
            String statusText
    ) {
        // Makes the button non-interactive at 0.72 opacity, and makes the bar managed again so it
        // takes layout space while visible.
        host.setActionButtonInteractive(actionButton, false, 0.72);
        progressBar.setManaged(true);
        progressBar.setVisible(true);
        uiKit.setMessage(statusLabel, statusText, false);
    }

    private void restoreActionButton(AnchorPane actionButton, ProgressBar progressBar) {
        // Unmanaging the bar removes its space from the layout, so the dialog does not keep an
        // empty gap.
        progressBar.setManaged(false);
        progressBar.setVisible(false);
        host.setActionButtonInteractive(actionButton, true, 1.0);
    }

    /**
     * Returns null for a valid name, otherwise a translated message. Blank input gets the
     * "required" message. Anything other than 3 to 16 letters, digits or underscores is invalid:
     * "Steve_01" passes, "ab" and "my name" fail.
     */
    private String validateMinecraftUsername(String username) {
        if (username == null || username.isBlank()) {
            return host.tr("ui.onboarding.nickname.required");
        }
        if (!username.matches("^[A-Za-z0-9_]{3,16}$")) {
            return host.tr("ui.onboarding.nickname.invalid");
        }
        return null;
    }

    private void finishManagedAccountRegistration(Account account) {
        host.storeManagedAccount(account);
        host.populateAccounts();
        host.refreshLaunchSummary();
        // Refreshes skins with the "connected" message as the success text; false means the
        // authoritative remote skin is not preferred.
        host.refreshRemoteWardrobeSkins(host.tr("ui.accounts.feedback.connected", account.username()), false);
        host.setAccountsFeedback(host.tr("ui.accounts.feedback.linked", account.username()), false);
    }

    /**
     * Holds the three widgets that each dialog creates together through createProgressWidgets.
     */
    private record ProgressWidgets(
            Label statusLabel,
            ProgressBar progressBar,
            HBox progressRow
    ) {
    }
}
