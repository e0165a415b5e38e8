package calderia.loli.ui.launcher.mods;

import static calderia.loli.ui.launcher.PageTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javafx.scene.layout.*;
import javafx.scene.paint.Color;

import calderia.loli.launcher.settings.FileSettings;
import calderia.loli.launcher.update.modpack.ModpackSynchronizer;
import calderia.loli.launcher.backend.TestBackend;
import calderia.loli.stubs.backend.StandInBackend;
import calderia.loli.ui.launcher.PageTestSupport;
import calderia.loli.ui.launcher.mods.controller.OptionalModsController;
import calderia.loli.ui.launcher.mods.state.OptionalModsState;
import calderia.loli.ui.launcher.mods.view.OptionalModsHostAdapter;

import org.junit.jupiter.api.*;

class OptionalModsPageTest {
    private static final Path ROOT = FileSettings.standardRoot.toPath();
    /**
     * Lists one disabled mod id per line; the toggles rewrite it and the test reads it back.
     */
    private static final Path DISABLED = ROOT.resolve("config/optionalmods/disabled-mods.txt");
    private static StandInBackend backend;

    @BeforeAll
    static void start() throws Exception {
        backend = TestBackend.start();
    }

    @AfterAll
    static void stop() {
        TestBackend.stop(backend);
    }

    @BeforeEach
    void clean() throws Exception {
        // Starts every test from an empty game folder so no earlier sync or toggle affects the
        // counts.
        cleanGameFolder();
    }

    /** Clicks the enable/disable button of the card showing name. */
    private static void toggle(OptionalModsState state, String name) throws Exception {
        onFx(() -> {
            // Finds the card whose texts include the name; its last child is the toggle button
            // clicked below.
            var card = (HBox) state.list.getChildren().stream().filter(c -> texts(c).contains(name)).findFirst().orElseThrow();
            click((AnchorPane) card.getChildren().getLast());
            return null;
        });
    }

    @Test
    void listsManifestAndStashedModsAndTogglesThem() throws Exception {
        var uiKit = startToolkit();
        var state = new OptionalModsState();
        // The controller is created on the FX thread because it builds JavaFX nodes.
        var controller = onFx(() -> new OptionalModsController(new OptionalModsHostAdapter(uiKit, PageTestSupport::tr, Exception::getMessage), state, Color.WHITE));
        onFx(controller::buildOverview);
        // Not synced yet: the manifest's optional mods, named from their keys.
        waitFor(() -> state.summaryLabel.getText().equals(tr("ui.mods.summary", 2, 2)));
        assertTrue(onFx(() -> texts(state.list)).containsAll(List.of("Gamma", "Delta")));

        ModpackSynchronizer.sync(message -> { });
        onFx(() -> { controller.refresh(); return null; });
        // Synced: the stashed jars' metadata; Delta is disabled by default.
        waitFor(() -> state.summaryLabel.getText().equals(tr("ui.mods.summary", 2, 1)));
        assertTrue(onFx(() -> texts(state.list)).containsAll(List.of("1.0.0", "Stand-in optional mod, enabled by default.")));
        Path mods = ROOT.resolve("mods");
        assertTrue(Files.exists(mods.resolve("gamma.jar")));
        // The disabled Delta has no jar in the mods folder while the enabled Gamma does.
        assertFalse(Files.exists(mods.resolve("delta.jar")));

        toggle(state, "Gamma");
        // Disabling Gamma adds it to the list beside the default Delta, giving the lines "delta"
        // then "gamma".
        assertEquals(List.of("delta", "gamma"), Files.readAllLines(DISABLED));
        assertEquals(tr("ui.mods.feedback.disabled", "Gamma"), onFx(state.statusLabel::getText));
        toggle(state, "Delta");
        // Enabling Delta removes it and leaves only Gamma disabled.
        assertEquals(List.of("gamma"), Files.readAllLines(DISABLED));
    }
}
