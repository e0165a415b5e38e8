/*
 * Tests the launcher window shell on a live JavaFX stage. It builds a shell for the MAIN size
 * token whose render callback records the width and height it is given. It then drives the shell
 * through resize, expand and restore by key and button, minimise, and close. After each step it
 * checks the stage size, the size stored in SizeManager and the last render arguments. Keys are
 * fired as press-and-release pairs at the scene root, and buttons are found by their id. Steps
 * whose effect comes later are polled with waitFor instead of asserted at once.
 */
package calderia.loli.ui.launcher.shell;

import static calderia.loli.ui.launcher.PageTestSupport.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;

import javafx.event.Event;
import javafx.scene.control.Button;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.Pane;
import javafx.stage.Screen;
import javafx.stage.Stage;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import calderia.loli.minecraft.launch.options.WindowSize;

class LauncherWindowShellTest {
    @BeforeAll
    static void start() {
        startToolkit();
    }

    /**
     * Executors.callable turns the Runnable into a Callable that returns null, so void steps go
     * through the same onFx helper as steps that return a value.
     */
    static void fx(Runnable action) throws Exception {
        onFx(Executors.callable(action));
    }

    /**
     * Fires KEY_PRESSED and then KEY_RELEASED at the scene root, so handlers on either phase see
     * the key. Character and text are empty, and Shift and Meta are off; only the Ctrl and Alt
     * flags vary.
     */
    private static void key(Stage stage, KeyCode code, boolean control, boolean alt) {
        for (var type : List.of(KeyEvent.KEY_PRESSED, KeyEvent.KEY_RELEASED)) {
            Event.fireEvent(stage.getScene().getRoot(), new KeyEvent(type, "", "", code, false, control, alt, false));
        }
    }

    /**
     * Finds the button by id under the current scene root and fires it as a click would. A missing
     * id gives null and fails with a NullPointerException on fire.
     */
    private static void press(Stage stage, String id) {
        ((Button) stage.getScene().getRoot().lookup("#" + id)).fire();
    }

    @Test
    void frameButtonsShortcutsAndSizeKeeping() throws Exception {
        // Sizes stay below the headless screen (1000x600), which "expanded" fills.
        SizeManager.set(SizeManager.Token.MAIN, WindowSize.window(700, 450));
        // Holds the width and height from the latest render call, so the test thread can read back
        // what the shell passed.
        var lastRender = new AtomicReference<int[]>();
        var shell = new AtomicReference<LauncherWindowShell>();
        Pane content = new Pane();
        // apply installs the render callback, which receives width, height and a flag this test
        // ignores, and returns the node to show.
        Stage stage = onFx(() -> {
            Stage s = new Stage();
            shell.set(new LauncherWindowShell(s, SizeManager.Token.MAIN, "Shell test"));
            shell.get().apply((w, h, redrawAll) -> {
                lastRender.set(new int[]{w, h});
                return content;
            });
            return s;
        });
        assertTrue(onFx(stage::isShowing));
        // 700 comes from the MAIN size stored just above.
        assertEquals(700, onFx(stage::getWidth));
        // The content gets the area below the title bar.
        assertEquals(450 - WindowFrameRenderer.TITLE_BAR_HEIGHT, lastRender.get()[1]);
        assertTrue(onFx(() -> content.getScene() == stage.getScene()));

        // A resize keeps the new size; the unchanged height is passed as 0.
        fx(() -> shell.get().resize(WindowSize.window(800, 450)));
        // The resize is written back to SizeManager under the same token.
        assertEquals(WindowSize.window(800, 450), SizeManager.get(SizeManager.Token.MAIN));
        assertEquals(800, onFx(stage::getWidth));
        assertEquals(0, lastRender.get()[1]);

        // F11 expands to the screen and Escape returns; the windowed size stays stored.
        double screenWidth = onFx(() -> Screen.getPrimary().getBounds().getWidth());
        fx(() -> key(stage, KeyCode.F11, false, false));
        // The wait also needs the render width, so the content has been redrawn at the screen
        // width and not only the stage resized.
        waitFor(() -> stage.getWidth() == screenWidth && lastRender.get()[0] == (int) screenWidth);
        // Expanding leaves the stored windowed size at 800x450, and that is the size Escape
        // returns to.
        assertEquals(WindowSize.window(800, 450), SizeManager.get(SizeManager.Token.MAIN));
        fx(() -> key(stage, KeyCode.ESCAPE, false, false));
        waitFor(() -> stage.getWidth() == 800);
        // Escape never expands; the fullscreen button and Alt+Enter toggle.
        fx(() -> {
            // Escape is fired while already windowed. If it expanded, the button press that
            // follows would toggle back, and the wait for the screen width would not end.
            key(stage, KeyCode.ESCAPE, false, false);
            press(stage, "window-fullscreen");
        });
        waitFor(() -> stage.getWidth() == screenWidth);
        // Alt+Enter: control false, alt true.
        fx(() -> key(stage, KeyCode.ENTER, false, true));
        waitFor(() -> stage.getWidth() == 800 && lastRender.get()[0] == 800);

        // Minimise by button and by Ctrl+M; the restore animation ends fully opaque.
        fx(() -> press(stage, "window-minimize"));
        waitFor(stage::isIconified);
        // The stage is restored directly rather than through the shell. The wait needs root
        // opacity back at exactly 1.0, so a fade that stopped short would not pass.
        fx(() -> stage.setIconified(false));
        waitFor(() -> !stage.isIconified() && stage.getScene().getRoot().getOpacity() == 1.0);
        fx(() -> key(stage, KeyCode.M, true, false));
        waitFor(stage::isIconified);

        // Ctrl+W closes this window, the close button a second one.
        fx(() -> key(stage, KeyCode.W, true, false));
        // Asserted without waiting, so the close must take effect within the same FX call as the
        // key events.
        assertFalse(onFx(stage::isShowing));
        // The second shell gets no render callback. Its close button is pressed in the same FX
        // call that builds it.
        Stage second = onFx(() -> {
            Stage s = new Stage();
            new LauncherWindowShell(s, SizeManager.Token.MAIN, "Second");
            press(s, "window-close");
            return s;
        });
        assertFalse(onFx(second::isShowing));
    }
}
