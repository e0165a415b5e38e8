package calderia.loli.ui.launcher.launch;

import static calderia.loli.ui.launcher.PageTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import java.net.*;
import java.net.http.*;
import java.nio.file.Path;
import java.util.*;
import java.util.concurrent.atomic.AtomicReference;

import javafx.scene.layout.AnchorPane;

import calderia.loli.launcher.app.LauncherBranding;
import calderia.loli.launcher.backend.LauncherBackendClient;
import calderia.loli.launcher.launch.LaunchPipelineCoordinator;
import calderia.loli.launcher.settings.FileSettings;
import calderia.loli.launcher.update.modpack.ModpackSynchronizer;
import calderia.loli.minecraft.auth.Account;
import calderia.loli.minecraft.java.model.JavaRuntime;
import calderia.loli.minecraft.launch.*;
import calderia.loli.minecraft.launch.options.LaunchOptions;
import calderia.loli.launcher.backend.TestBackend;
import calderia.loli.stubs.backend.StandInBackend;
import calderia.loli.ui.launcher.PageTestSupport;
import calderia.loli.ui.launcher.components.LauncherUiKit;
import calderia.loli.ui.launcher.launch.flow.*;
import calderia.loli.ui.launcher.launch.state.LaunchState;
import calderia.loli.ui.launcher.launch.view.*;
import calderia.loli.ui.launcher.page.*;
import calderia.loli.ui.launcher.settings.state.*;
import calderia.loli.ui.launcher.settings.view.*;
import calderia.loli.ui.launcher.theme.LauncherTheme;

import org.junit.jupiter.api.*;

/** The launch page wired as the root wires it: view, overview and flow controllers with their host adapters. */
class LaunchPageTest {
    private static StandInBackend backend;
    private static String backendUrl;
    private static LauncherUiKit uiKit;
    /**
     * The overview reads this through account::get, and the flow writes a replacement account here
     * when it refreshes the session.
     */
    private final AtomicReference<Account> account = new AtomicReference<>();
    /**
     * Records each page the flow asks to show, so an empty list means the flow never navigated.
     */
    private final List<Page> pagesShown = new ArrayList<>();
    private final LaunchState state = new LaunchState();
    private LaunchUiController ui;
    private LaunchOverviewController overview;
    private LaunchFlowController flow;
    private LaunchFlowController.Host flowHost;

    @BeforeAll
    static void start() throws Exception {
        uiKit = startToolkit();
        backend = new StandInBackend(Path.of("stubs/data"));
        // Port 0 lets the system pick a free port, and start returns the port actually bound.
        backendUrl = "http://127.0.0.1:" + backend.start(0);
    }

    @AfterAll
    static void stop() {
        backend.stop();
    }

    @BeforeEach
    void buildPage() throws Exception {
        // Set again before every test because cancelWhileBusyEndsTheLaunch points it at a silent
        // socket, and restore() clears it.
        System.setProperty("wlauncher.backend.baseUrl", backendUrl);
        // A clean folder makes the build status report an available update for the missing files,
        // which the first test expects.
        cleanGameFolder();
        // Each test works on its own copy of the default options.
        Launcher.options = LaunchOptions.copyOf(LaunchOptions.defaultOptions);
        var chrome = new PageChromeController(uiKit, 0.42);
        // This settings controller is only there to describe the runtime and memory in the
        // overview summary.
        var settings = new SettingsUiController(new SettingsUiHostAdapter(uiKit, chrome, PageTestSupport::tr,
                () -> Launcher.options, () -> overview.refreshSummary(), () -> { }), new SettingsState());
        // These lambdas call overview and flow, which are assigned further down, so nothing may
        // call them before those lines run.
        ui = new LaunchUiController(new LaunchUiHostAdapter(uiKit, chrome, PageTestSupport::tr, AnchorPane::new,
                () -> overview.refreshSummary(), () -> overview.refreshBuildStatusAsync(), chrome::updateBackdrop,
                chrome::ensureBackdropTimelineRunning, () -> flow.launchSelectedProfile(), () -> flow.requestLaunchCancel()),
                state, LauncherTheme.BODY_TEXT, 260);
        overview = new LaunchOverviewController(new LaunchOverviewHostAdapter(() -> Launcher.options, account::get,
                a -> Launcher.account = a.identifier(), settings::describeRuntime, settings::describeMemory, PageTestSupport::tr,
                () -> { }, () -> flow.updateLaunchActionAvailability(), ui::setLaunchBuildStatusMessage), state);
        // The (previous, next) callback stores the refreshed account in the shared reference, and
        // pagesShown::add records navigation.
        flowHost = new LaunchFlowHostAdapter(account::get, overview::refreshSummary, () -> { }, (previous, next) -> account.set(next),
                overview::updateBuildStatusSummary, () -> { }, () -> Launcher.options, e -> false, a -> a, pagesShown::add,
                ui::setLaunchFeedback, ui::resolveIdleLaunchFeedback, ui::refreshLaunchActionButtonStyle, PageTestSupport::tr,
                Exception::getMessage, listener -> { });
        flow = new LaunchFlowController(flowHost, state);
        // Building the page starts the build check whose result the next line waits for.
        onFx(ui::buildPage);
        // Once the build check is in, only the test and the flow write the feedback.
        waitFor(() -> state.cachedBuildStatus != null);
    }

    @AfterEach
    void restore() {
        // Both global launch fields and the base URL property are cleared so tests do not leak
        // settings into each other.
        Launcher.options = null;
        Launcher.account = null;
        System.clearProperty("wlauncher.backend.baseUrl");
    }


    /** The same session with the access the check asks for, built here. */
    private static Account locallyAllowed(Account account) {
        var properties = new HashMap<>(account.properties());
        properties.put("wlauncher.status", "ACTIVE");
        properties.remove("wlauncher.discordHasRequiredRole");
        properties.remove("wlauncher.canJoin");
        return new Account(account.username(), account.token(), account.uuid(), properties, account.userType(), null, account.identifier());
    }

    private String buttonText() throws Exception {
        return onFx(state.actionText::getText);
    }

    private String feedbackText() throws Exception {
        return onFx(state.feedbackLabel::getText);
    }

    /** The button's text right after the click, before the worker moves on. */
    private String clickLaunchButton() throws Exception {
        // Clicks and reads in one FX turn, so the text seen is the one the click set before the
        // worker thread changes it.
        return onFx(() -> {
            click(state.actionButton);
            return state.actionText.getText();
        });
    }

    private void run(Runnable action) throws Exception {
        // Wraps a Runnable so onFx runs it on the FX thread and waits for it.
        onFx(() -> { action.run(); return null; });
    }

    @Test
    void summaryBuildStatusAndRefusedAccount() throws Exception {
        // Expected labels in order: build status with the missing file count, profile summary, no
        // account, runtime summary, automatic memory, game directory, and the sign-in action.
        assertEquals(List.of(tr("ui.launch.status.update_available", ModpackSynchronizer.inspectBuildStatus().missingFiles()),
                LauncherBranding.buildProfileSummary(state.activeRuntimeTarget), tr("ui.accounts.no_selected"), JavaRuntimeSummary.summarize(),
                tr("generic.auto"), FileSettings.standardRoot.getAbsolutePath(), tr("ui.launch.action.sign_in")), onFx(() -> List.of(
                state.buildStatusLabel.getText(), state.selectedProfileLabel.getText(), state.selectedAccountLabel.getText(),
                state.selectedRuntimeLabel.getText(), state.selectedMemoryLabel.getText(), state.selectedDirectoryLabel.getText(),
                state.actionText.getText())));

        account.set(TestBackend.signIn());
        run(overview::refreshSummary);
        assertEquals(account.get().username(), onFx(state.selectedAccountLabel::getText));
        assertEquals(LauncherBackendClient.launchBlockedReason(account.get()), feedbackText());
        assertEquals(tr("ui.launch.action.no_access"), buttonText());
        assertTrue(state.actionButton.isDisable());
        // Launching a refused account starts nothing: the page never goes busy and no worker
        // thread is created.
        run(flow::launchSelectedProfile);
        assertFalse(state.busy);
        assertNull(state.workerThread);
    }

    @Test
    void allowedAccountGoesBusyAndStopsAtTheRefreshedCheck() throws Exception {
        Account stale = locallyAllowed(TestBackend.signIn());
        account.set(stale);
        run(overview::refreshSummary);
        assertEquals(tr("ui.launch.action.launch"), buttonText());
        // Right after the click the launch is busy and the button offers to cancel.
        assertEquals(tr("ui.launch.action.cancel"), clickLaunchButton());
        waitFor(() -> !state.busy);
        // The stand-in's answer replaced the account and ended the launch quietly.
        assertNotSame(stale, account.get());
        assertEquals(LauncherBackendClient.launchBlockedReason(account.get()), feedbackText());
        assertFalse(state.errorState);
        // No page was shown, so the refusal ended the launch without navigating anywhere.
        assertEquals(List.of(), pagesShown);
    }

    @Test
    void cancelWhileBusyEndsTheLaunch() throws Exception {
        account.set(locallyAllowed(TestBackend.signIn()));
        // A backend that takes the connection and never answers keeps the worker busy.
        try (var silent = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            System.setProperty("wlauncher.backend.baseUrl", "http://127.0.0.1:" + silent.getLocalPort());
            // The first click starts the launch (button shows cancel); the second asks to cancel
            // it (button shows cancelling).
            assertEquals(tr("ui.launch.action.cancel"), clickLaunchButton());
            assertEquals(tr("ui.launch.action.cancelling"), clickLaunchButton());
            waitFor(() -> !state.busy);
        }
        // The cancel ends in the idle launch text and a cancelled feedback, not in the error
        // state.
        assertEquals(tr("ui.launch.action.launch"), buttonText());
        assertFalse(state.errorState);
        assertEquals(tr("ui.launch.feedback.cancelled"), feedbackText());
    }

    @Test
    void gameProcessIsTrackedUntilItExits() throws Exception {
        var coordinator = new LaunchPipelineCoordinator();
        // Builds a real runtime profile and launches it directly, bypassing the flow, so only the
        // process tracking is tested.
        var installation = coordinator.ensureRuntimeInstalled(JavaRuntime.current.orElseThrow(), message -> { });
        coordinator.applyRuntimeOptions(Launcher.options, installation);
        Account player = new Account("Tester", "game-token", UUID.randomUUID(), Map.of(), Account.UserType.MSA, null, UUID.randomUUID());
        Account.Collection.add(player);
        try {
            Launcher.account = player.identifier();
            ProcessListener listener = Launcher.launch(coordinator.buildRuntimeProfile(installation));
            // Read in the same FX turn: the stand-in game exits within moments.
            assertEquals(listener.processID + " " + tr("ui.launch.action.in_game"), onFx(() -> {
                LaunchFlowProcessSupport.monitorMinecraftProcess(flowHost, state, listener);
                flow.updateLaunchActionAvailability();
                return state.activeMinecraftProcessId + " " + state.actionText.getText();
            }));
            // The tracked id goes back to Long.MIN_VALUE once the monitor sees the process end.
            waitFor(() -> state.activeMinecraftProcessId == Long.MIN_VALUE);
            assertEquals(0, listener.minecraftInstance.exitValue());
            // The page has no account selected, so the idle button asks for a sign-in again.
            assertEquals(tr("ui.launch.action.sign_in"), buttonText());
        } finally {
            Account.Collection.remove(player);
        }
    }

    @Test
    void launchButtonTextFollowsTheFeedback() throws Exception {
        // Each pair maps a feedback text, given as a translation key or as plain text, to the
        // suffix of the action key the button should show.
        for (String[] c : new String[][]{{"ui.launch.feedback.checking_access", "checking"}, {"ui.launch.feedback.updating_build", "updating"},
                {"ui.launch.feedback.refreshing_session", "authorizing"}, {"ui.launch.feedback.starting_game", "starting"},
                {"Downloading assets", "downloading"}, {"Download cancelled", "launch"}, {"Join disabled", "unavailable"}}) {
            run(() -> ui.setLaunchFeedback(tr(c[0]), false));
            assertEquals(tr("ui.launch.action." + c[1]), buttonText(), c[0]);
        }
        run(() -> ui.setLaunchFeedback("Waiting for the server queue", false));
        // Feedback with no match is cut to its first 17 characters plus "...": "Waiting for the
        // server queue" becomes "Waiting for the s...".
        assertEquals("Waiting for the s...", buttonText());
        // Feedback marked as an error turns the button into retry, while the label keeps the full
        // message.
        run(() -> ui.setLaunchFeedback(tr("ui.launch.feedback.failed", "disk full"), true));
        assertEquals(tr("ui.launch.action.retry"), buttonText());
        assertEquals(tr("ui.launch.feedback.failed", "disk full"), feedbackText());
    }
}
