/*
 * Builds the settings page before each test with fresh launch options and counters for the
 * summary-refresh and save callbacks. section finds a settings block by its title label, and
 * submit types values into that block's text fields in order, clicks one of its buttons and
 * returns the texts shown afterwards. The tests cover choosing, resetting and rescanning the Java
 * runtime, valid memory, JVM and window edits, and invalid input that must leave the options
 * untouched with nothing saved.
 */
package calderia.loli.ui.launcher.settings;

import static calderia.loli.ui.launcher.PageTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javafx.scene.Parent;
import javafx.scene.control.*;
import javafx.scene.layout.*;

import calderia.loli.launcher.settings.UISettings;
import calderia.loli.minecraft.java.model.JavaRuntime;
import calderia.loli.minecraft.launch.Launcher;
import calderia.loli.minecraft.launch.options.*;
import calderia.loli.ui.launcher.PageTestSupport;
import calderia.loli.ui.launcher.page.PageChromeController;
import calderia.loli.ui.launcher.settings.state.*;
import calderia.loli.ui.launcher.settings.view.*;

import org.junit.jupiter.api.*;

class SettingsPageTest {
    /**
     * orElseThrow fails the class at load time when no current runtime can be found.
     */
    private static final JavaRuntime RUNTIME = JavaRuntime.current.orElseThrow();
    /**
     * Counts summary refreshes and saves, so each test can check how many edits actually went
     * through.
     */
    private final AtomicInteger summaries = new AtomicInteger();
    private final AtomicInteger saves = new AtomicInteger();
    private final SettingsState state = new SettingsState();
    private Parent page;

    @BeforeEach
    void buildPage() throws Exception {
        var uiKit = startToolkit();
        // Adding the current runtime makes sure it appears as a selectable row in the runtimes
        // list.
        JavaRuntime.Collection.add(RUNTIME);
        Launcher.options = LaunchOptions.copyOf(LaunchOptions.defaultOptions);
        page = onFx(() -> new SettingsUiController(new SettingsUiHostAdapter(uiKit, new PageChromeController(uiKit, 0.42),
                PageTestSupport::tr, () -> Launcher.options, summaries::incrementAndGet, saves::incrementAndGet), state).buildPage());
    }

    @AfterEach
    void restore() {
        Launcher.options = null;
    }

    private VBox section(String titleKey) {
        // Matches a VBox with a direct Label child carrying the translated title, and takes the
        // first such box in the page's node order.
        return (VBox) nodes(page).stream().filter(node -> node instanceof VBox box && box.getChildren().stream()
                .anyMatch(child -> child instanceof Label l && l.getText().equals(tr(titleKey)))).findFirst().orElseThrow();
    }

    /** Types the values into the section's fields and clicks its button buttonKey; returns the texts shown after. */
    private List<String> submit(String titleKey, String buttonKey, String... values) throws Exception {
        return onFx(() -> {
            // Fields are filled by position, so values must follow the field order; fields beyond
            // the given values keep their text.
            var fields = nodes(section(titleKey)).stream().filter(TextField.class::isInstance).map(TextField.class::cast).toList();
            for (int i = 0; i < values.length; i++) {
                fields.get(i).setText(values[i]);
            }
            click(button(section(titleKey), tr(buttonKey)));
            // Texts are read in the same FX turn as the click, so any inline message the button
            // produced is included.
            return texts(section(titleKey));
        });
    }

    private String feedback() throws Exception {
        return onFx(state.feedbackLabel::getText);
    }

    @Test
    void runtimeChoiceIsAutomaticListedOrRescanned() throws Exception {
        onFx(() -> {
            // Selects the current runtime by clicking the last child of its row.
            var row = (HBox) state.runtimesList.getChildren().stream().filter(r -> texts(r).contains(RUNTIME.toString())).findFirst().orElseThrow();
            click((AnchorPane) row.getChildren().getLast());
            return null;
        });
        assertTrue(Launcher.options.javaRuntime.enabled);
        assertEquals(RUNTIME, Launcher.options.javaRuntime.get());
        assertEquals(tr("ui.settings.runtime.feedback.selected", RUNTIME.version()), feedback());
        assertEquals(tr("ui.settings.runtime.status.selected", RUNTIME.version()), onFx(state.runtimeStatusLabel::getText));

        // With no values, submit only clicks the section's automatic button.
        submit("ui.settings.runtime.title", "ui.settings.runtime.auto");
        assertFalse(Launcher.options.javaRuntime.enabled);
        assertEquals(tr("ui.settings.runtime.status.auto", JavaRuntimeSummary.summarize()), onFx(state.runtimeStatusLabel::getText));

        submit("ui.settings.runtime.title", "ui.settings.runtime.rescan");
        assertEquals(tr("ui.settings.runtime.feedback.rescan"), feedback());
        // Rescanning runs in the background, so the test waits for the search to end and the
        // status to show the automatic summary again.
        waitFor(() -> !JavaRuntime.Collection.isSearching()
                && state.runtimeStatusLabel.getText().equals(tr("ui.settings.runtime.status.auto", JavaRuntimeSummary.summarize())));
        assertTrue(onFx(() -> texts(state.runtimesList)).contains(RUNTIME.toString()));
        // Selecting, resetting and rescanning together produced exactly two saves.
        assertEquals(2, saves.get());
    }

    @Test
    void sectionsChangeTheLaunchOptions() throws Exception {
        // A valid memory range of 1024 to 6144 is applied and reported with the maximum.
        assertTrue(submit("ui.settings.memory.title", "ui.settings.apply", "1024", "6144").contains(tr("ui.settings.memory.feedback.saved", 6144)));
        assertEquals(new MemoryRange(1024, 6144), Launcher.options.memoryRange.getIfEnabled());
        submit("ui.settings.memory.title", "ui.settings.memory.auto");
        assertFalse(Launcher.options.memoryRange.enabled);

        // Leading, trailing and repeated spaces are dropped, so the text splits into exactly two
        // JVM arguments.
        submit("ui.settings.jvm.title", "ui.settings.apply", " -XX:+UseG1GC   -Dgame.flag=on ");
        assertEquals(List.of("-XX:+UseG1GC", "-Dgame.flag=on"), Launcher.options.jvmArguments);
        assertEquals(tr("ui.settings.jvm.feedback.saved", 2), feedback());

        // Selecting the page's first check box makes the applied window size carry true as its
        // third value.
        onFx(() -> { nodes(page).stream().filter(CheckBox.class::isInstance).map(CheckBox.class::cast).findFirst().orElseThrow().setSelected(true); return null; });
        submit("ui.settings.window.title", "ui.settings.apply", "1600", "900");
        assertEquals(new WindowSize(1600, 900, true), Launcher.options.windowSize);
        assertEquals(tr("ui.settings.window.feedback.fullscreen"), feedback());
        // Memory apply, memory auto, JVM apply and window apply each saved once and refreshed the
        // summary once.
        assertEquals(4, saves.get());
        assertEquals(4, summaries.get());
    }

    @Test
    void badValuesAreRefusedWithAMessage() throws Exception {
        var before = LaunchOptions.copyOf(Launcher.options);
        // Each case gives the minimum, the maximum and the expected error suffix; the message is
        // formatted with 512 in every case and shows inline in the section.
        for (String[] bad : new String[][]{{"", "lots", "number"}, {"", "256", "too_small"}, {"-1", "2048", "too_small"}, {"4096", "2048", "min_above_max"}}) {
            assertTrue(submit("ui.settings.memory.title", "ui.settings.apply", bad[0], bad[1]).contains(tr("ui.settings.memory.error." + bad[2], 512)), bad[2]);
        }
        // The token "nogui" does not start with a dash, so the line is refused and the message
        // names it.
        submit("ui.settings.jvm.title", "ui.settings.apply", "-Dok=1 nogui");
        assertEquals(tr("ui.settings.jvm.error.not_option", "nogui"), feedback());
        // Errors are painted in the major color of the current style's close button.
        assertEquals(UISettings.colorStyle.current().close.major(), onFx(state.feedbackLabel::getTextFill));
        // A -Xmx argument is refused with the memory error.
        submit("ui.settings.jvm.title", "ui.settings.apply", "-Xmx8G");
        assertEquals(tr("ui.settings.jvm.error.memory", "-Xmx8G"), feedback());
        // A non-number width gives the number error, while 320x200 and 1280x99999 give the range
        // error with 640, 480 and 7680.
        for (String[] bad : new String[][]{{"wide", "900"}, {"320", "200"}, {"1280", "99999"}}) {
            submit("ui.settings.window.title", "ui.settings.apply", bad);
            assertEquals(bad[0].equals("wide") ? tr("ui.settings.window.error.number") : tr("ui.settings.window.error.range", 640, 480, 7680), feedback());
        }
        // None of the refused edits changed the options or triggered a save.
        assertFalse(Launcher.options.memoryRange.enabled);
        assertEquals(before.memoryRange.get(), Launcher.options.memoryRange.get());
        assertEquals(List.of(), Launcher.options.jvmArguments);
        assertEquals(before.windowSize, Launcher.options.windowSize);
        assertEquals(0, saves.get());
    }
}
