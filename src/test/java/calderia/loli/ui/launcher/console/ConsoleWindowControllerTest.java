package calderia.loli.ui.launcher.console;

import static calderia.loli.ui.launcher.PageTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;

import javafx.scene.Parent;
import javafx.scene.control.*;
import javafx.scene.paint.Color;
import javafx.scene.web.WebView;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.apache.logging.log4j.Level;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import calderia.loli.launcher.launch.LaunchPipelineCoordinator;
import calderia.loli.minecraft.auth.Account;
import calderia.loli.minecraft.client.version.Version;
import calderia.loli.minecraft.java.model.JavaRuntime;
import calderia.loli.minecraft.launch.Launcher;
import calderia.loli.minecraft.launch.ProcessListener;
import calderia.loli.minecraft.launch.options.LaunchOptions;
import calderia.loli.minecraft.launch.options.WindowSize;
import calderia.loli.launcher.backend.TestBackend;
import calderia.loli.stubs.backend.StandInBackend;
import calderia.loli.ui.launcher.PageTestSupport;
import calderia.loli.ui.launcher.components.LauncherUiKit;
import calderia.loli.ui.launcher.shell.SizeManager;

class ConsoleWindowControllerTest {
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
        // Both global launch fields are cleared so later test classes do not inherit this class's
        // options or account.
        Launcher.options = null;
        Launcher.account = null;
    }

    /** Two finished runs of the game stand-in, oldest first. */
    private static List<ProcessListener> runGameTwice() throws Exception {
        // The active status and user id properties make the account usable for the launch; it is
        // removed again in the finally block.
        Account account = new Account("Tester", "game-token", UUID.randomUUID(),
                Map.of("wlauncher.status", "ACTIVE", "wlauncher.userId", "u1"), Account.UserType.MSA, null, UUID.randomUUID());
        Account.Collection.add(account);
        try {
            var coordinator = new LaunchPipelineCoordinator();
            var installation = coordinator.ensureRuntimeInstalled(JavaRuntime.current.orElseThrow(), message -> { });
            // A copy, so that applying runtime and account settings does not change the shared
            // defaults.
            var options = LaunchOptions.copyOf(LaunchOptions.defaultOptions);
            coordinator.applyRuntimeOptions(options, installation);
            coordinator.applyGlobalLaunchContext(options, account);
            var profile = coordinator.buildRuntimeProfile(installation);
            // List.of evaluates its arguments in order, so index 0 is the earlier launch; both
            // runs are started before either is awaited.
            var runs = List.of(coordinator.launch(profile), coordinator.launch(profile));
            for (var run : runs) {
                while (run.running) {
                    Thread.sleep(25);
                }
            }
            return runs;
        } finally {
            Account.Collection.remove(account);
        }
    }

    private static void fx(Runnable action) throws Exception {
        // Executors.callable wraps the Runnable in a Callable that returns null, so onFx can run
        // and await it.
        onFx(Executors.callable(action));
    }

    @SuppressWarnings("unchecked")
    private static <T> ComboBox<T> combo(Parent root, Class<T> itemType) {
        // Takes the first combo box whose first item has the given type; getFirst throws on an
        // empty list, so the combo must already hold items.
        return (ComboBox<T>) root.lookupAll(".combo-box").stream()
                .filter(node -> itemType.isInstance(((ComboBox<?>) node).getItems().getFirst())).findFirst().orElseThrow();
    }

    @Test
    void consoleShowsSessionsNewestFirstWithFilterSearchAndLatest() throws Exception {
        List<ProcessListener> runs = runGameTwice();
        ProcessListener older = runs.get(0), newer = runs.get(1);
        // The console size token is set before open() so the window opens at a known 900 by 560.
        SizeManager.set(SizeManager.Token.CONSOLE, WindowSize.window(900, 560));
        var controller = new ConsoleWindowController(new ConsoleWindowHostAdapter(
                () -> null, PageTestSupport::tr, uiKit, () -> Color.WHITE));
        String title = tr("ui.console.window.title");
        // Opens the console on the FX thread and returns the showing stage whose title matches the
        // translated console title.
        Stage stage = onFx(() -> {
            controller.open();
            return (Stage) Window.getWindows().stream()
                    .filter(w -> w instanceof Stage s && title.equals(s.getTitle()) && s.isShowing()).findFirst().orElseThrow();
        });
        Parent root = stage.getScene().getRoot();
        ComboBox<ProcessListener> sessions = combo(root, ProcessListener.class);
        ComboBox<ConsoleLogFilter> levels = combo(root, ConsoleLogFilter.class);

        // Newest first, and the console opens on the latest session, following its end.
        assertEquals(List.of(newer, older), onFx(() -> sessions.getItems().subList(0, 2)));
        assertEquals(newer, onFx(sessions::getValue));
        // The console's only check box is selected, matching the comment's "following its end".
        assertTrue(onFx(() -> ((CheckBox) root.lookup(".check-box")).isSelected()));
        int total = newer.logs.size();
        // On opening, the summary shows all lines of the newest run out of its total, with the ALL
        // filter and an empty query.
        waitFor(() -> texts(root).contains(tr("ui.console.summary.lines", total, total, ConsoleLogFilter.ALL, "")));

        // The level filter keeps errors (and lines without a level).
        long errors = newer.logs.stream().filter(log -> ConsoleLogFilter.ERRORS.accepts(log.level())).count();
        assertTrue(errors < total);
        fx(() -> levels.setValue(ConsoleLogFilter.ERRORS));
        waitFor(() -> texts(root).contains(tr("ui.console.summary.lines", errors, total, ConsoleLogFilter.ERRORS, "")));

        // A search highlights its hits in the log view.
        WebView log = (WebView) root.lookup(".web-view");
        fx(() -> ((TextField) root.lookup(".text-field")).setText("error"));
        // Reads the rendered body through the WebView's script engine; polled because the view
        // updates after the text change.
        waitFor(() -> String.valueOf(log.getEngine().executeScript("document.body.innerHTML")).contains("<mark>error</mark>"));
        // Matched with endsWith because the query part is appended at the end of the summary line.
        waitFor(() -> texts(root).stream().anyMatch(text -> text.endsWith(tr("ui.console.summary.query", "error"))));

        // Picking the older run, then "Latest" goes back to the newest one.
        fx(() -> sessions.setValue(older));
        fx(() -> click(button(root, tr("ui.console.latest"))));
        waitFor(() -> sessions.getValue() == newer);
        // The launch flow focuses a given session in the open console.
        controller.focusListener(older);
        waitFor(() -> sessions.getValue() == older);
        // Closing the stage keeps the console window from outliving the test.
        fx(stage::close);
    }

    @Test
    void searchHitsNeverSplitAnEscapedCharacter() {
        var log = new Version.Logging.Log(Level.INFO, "main", new Date(), null, "Loading \"quests\" <done>");
        // Renders one line with the search text "t" and an empty third argument.
        String html = new ConsoleLogHtmlRenderer().render(List.of(log), "t", "");
        // "Loading" and "<done>" contain no "t", so the only hit is the one in "quests"; the "t"
        // inside the escaped "&quot;" and "&lt;" entities stays unmarked, which shows the search
        // runs on the raw text before escaping.
        assertTrue(html.contains("Loading &quot;ques<mark>t</mark>s&quot; &lt;done&gt;"), html);
    }
}
