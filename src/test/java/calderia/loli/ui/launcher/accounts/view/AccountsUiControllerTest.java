package calderia.loli.ui.launcher.accounts.view;

import static calderia.loli.ui.launcher.PageTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import java.net.URI;
import java.net.http.*;
import java.util.concurrent.*;
import java.util.concurrent.atomic.AtomicReference;

import javafx.application.Platform;
import javafx.scene.Parent;
import javafx.scene.control.TextField;
import javafx.scene.paint.Color;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.Logger;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.Property;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import calderia.loli.launcher.backend.LauncherBackendClient;
import calderia.loli.minecraft.auth.Account;
import calderia.loli.minecraft.auth.discord.DiscordLauncherAuthenticator;
import calderia.loli.minecraft.launch.Launcher;
import calderia.loli.launcher.backend.TestBackend;
import calderia.loli.stubs.backend.StandInBackend;
import calderia.loli.ui.launcher.accounts.managed.*;
import calderia.loli.ui.launcher.accounts.onboarding.*;
import calderia.loli.ui.launcher.accounts.state.AccountsState;
import calderia.loli.ui.launcher.PageTestSupport;
import calderia.loli.ui.launcher.components.LauncherUiKit;
import calderia.loli.ui.launcher.launch.state.LaunchBackgroundPeriod;

class AccountsUiControllerTest {
    /**
     * Shared by the single test and released in stop(); the backend serves the sign-in and account
     * endpoints the controllers call.
     */
    private static StandInBackend backend;
    private static LauncherUiKit uiKit;

    @BeforeAll
    static void start() throws Exception {
        uiKit = startToolkit();
        backend = TestBackend.start();
    }

    @AfterAll
    static void stop() {
        TestBackend.stop(backend);
        // Copies the launcher-managed accounts with toList() before removing them, so the global
        // collection is not changed while its own stream is still walking it.
        Account.Collection.get().stream().filter(LauncherBackendClient::isLauncherManaged).toList().forEach(Account.Collection::remove);
        // Clears the global selection so a later test class does not start with this test's
        // account chosen.
        Launcher.account = null;
    }

    @Test
    void signInChooseUsernameAndSignOut() throws Exception {
        // Headless no browser opens: the test opens the address the sign-in logs for the user.
        var authorizeUrl = new CompletableFuture<String>();
        // Arguments are the name, no filter, no layout, and ignoreExceptions set to true.
        var appender = new AbstractAppender("authorize-url", null, null, true, Property.EMPTY_ARRAY) {
            @Override
            public void append(LogEvent event) {
                String message = event.getMessage().getFormattedMessage();
                if (message.contains("open this address: ")) {
                    authorizeUrl.complete(message.substring(message.indexOf("http")));
                }
            }
        };
        // Log4j only hands events to started appenders, so this must run before the appender is
        // attached.
        appender.start();
        // The cast to the core Logger gives access to addAppender and only holds when Log4j core
        // backs the LogManager.
        var authLogger = (Logger) LogManager.getLogger(DiscordLauncherAuthenticator.class);
        authLogger.addAppender(appender);

        // Shared no-op for every host callback this test does not observe.
        Runnable none = () -> { };
        var state = new AccountsState();
        var managed = new AtomicReference<ManagedAccountController>();
        var ui = new AtomicReference<AccountsUiController>();
        // Reads the reference at call time, so it is safe to pass before the page controller is
        // set, as long as nothing calls it before the set on the next lines.
        Runnable populate = () -> ui.get().populateAccounts();
        // Button interactivity maps to setDisable and ignores opacity; feedback goes to the page's
        // feedback label, while account lookup and storage delegate to the managed controller
        // through its reference.
        var onboarding = new AccountsOnboardingController(new AccountsOnboardingHostAdapter(
                new OnboardingDialogFactory(new OnboardingDialogHostAdapter(() -> null, uiKit, () -> LaunchBackgroundPeriod.DAY)),
                uiKit, (button, interactive, opacity) -> button.setDisable(!interactive), PageTestSupport::tr,
                Exception::getMessage, () -> managed.get().resolveAccount(), none, populate,
                (text, error) -> uiKit.setMessage(state.feedbackLabel, text, error), (text, error) -> { },
                account -> managed.get().storeManagedAccount(account)));
        managed.set(new ManagedAccountController(new ManagedAccountHostAdapter(onboarding, populate, none, none, Exception::getMessage)));
        // Sign-out reports through the same feedback label, which is what the final assertions
        // read.
        var signOut = new ManagedAccountSignOutController(new ManagedAccountSignOutHostAdapter(none, populate, none, none, none, none,
                (text, error) -> uiKit.setMessage(state.feedbackLabel, text, error), PageTestSupport::tr));
        // The page's sign-in button starts the Discord login and its sign-out button calls the
        // sign-out controller.
        ui.set(new AccountsUiController(new AccountsUiHostAdapter(uiKit, PageTestSupport::tr, () -> managed.get().resolveAccount(),
                onboarding::startDiscordAccountLogin, signOut::signOutManagedAccount, none, none, none, none), state, Color.WHITE));
        try {
            // The page must be built on the FX thread before any of its buttons or labels can be
            // clicked or read.
            onFx(() -> ui.get().buildOverview());
            assertNull(managed.get().resolveAccount());

            // The dialogs block in showAndWait, so they are opened without waiting.
            Platform.runLater(() -> click(state.signInButton));
            Parent signIn = dialog("ui.onboarding.discord.title");
            Platform.runLater(() -> click(button(signIn, tr("ui.onboarding.discord.continue"))));
            // Fetching the captured address stands in for the user's browser; redirects are
            // followed, and the wait for the logged address is capped at ten seconds.
            HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NORMAL).build().send(
                    HttpRequest.newBuilder(URI.create(authorizeUrl.get(10, TimeUnit.SECONDS))).build(),
                    HttpResponse.BodyHandlers.ofString());

            // A new stand-in user picks a username once; empty and invalid names are refused.
            Parent username = dialog("ui.onboarding.nickname.title");
            // Each pair is the typed name and the error key expected for it: blank spaces give
            // "required", and a hyphenated name gives "invalid".
            for (String[] attempt : new String[][]{{"  ", "ui.onboarding.nickname.required"}, {"my-name", "ui.onboarding.nickname.invalid"}}) {
                Platform.runLater(() -> {
                    ((TextField) username.lookup(".text-field")).setText(attempt[0]);
                    click(button(username, tr("ui.onboarding.nickname.save")));
                });
                // Each refusal must show before the next attempt so the two error texts are not
                // confused.
                waitFor(() -> texts(username).contains(tr(attempt[1])));
            }
            Platform.runLater(() -> {
                ((TextField) username.lookup(".text-field")).setText("Steve_01");
                click(button(username, tr("ui.onboarding.nickname.save")));
            });
            // Success is seen through the linked-account feedback naming the saved username.
            waitFor(() -> state.feedbackLabel.getText().equals(tr("ui.accounts.feedback.linked", "Steve_01")));
            Account account = onFx(() -> managed.get().resolveAccount());
            assertEquals("Steve_01", account.username());
            assertTrue(LauncherBackendClient.isLauncherManaged(account));
            // The sign-out button only shows while a managed account is resolved.
            assertTrue(state.signOutButton.isVisible());

            // Run and awaited on the FX thread, so the sign-out has finished before the assertions
            // below read the page state.
            onFx(() -> {
                click(state.signOutButton);
                return null;
            });
            assertNull(onFx(() -> managed.get().resolveAccount()));
            assertEquals(tr("ui.accounts.feedback.removed"), state.feedbackLabel.getText());
            assertFalse(state.signOutButton.isVisible());
        } finally {
            // Detaching the appender keeps later log output from reaching this test's completed
            // future.
            authLogger.removeAppender(appender);
        }
    }
}
