/*
 * Helpers for page tests that run JavaFX code headless. They start the toolkit once per JVM, run
 * code on the FX thread and wait for its result, and poll a condition until it holds. They also
 * search built node trees for texts and styled buttons, fire clicks at them, and wipe the game
 * folder. Node lookups walk the tree depth first, entering ScrollPane content directly. Any call
 * that touches nodes should go through onFx.
 */
package calderia.loli.ui.launcher;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Stream;

import javafx.application.Platform;
import javafx.event.Event;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.Labeled;
import javafx.scene.control.ScrollPane;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.text.Text;
import javafx.stage.Stage;
import javafx.stage.Window;

import calderia.loli.launcher.settings.FileSettings;
import calderia.loli.launcher.settings.UISettings;
import calderia.loli.ui.launcher.components.LauncherUiKit;
import calderia.loli.ui.launcher.theme.LauncherTheme;
import calderia.loli.ui.settings.ColorStyle;
import calderia.loli.utils.Translation;

/** Runs page code on the FX thread (Monocle) and finds and clicks nodes of a built page. */
public final class PageTestSupport {
    private PageTestSupport() {
    }

    public static LauncherUiKit startToolkit() {
        try {
            // Platform.startup throws IllegalStateException when the toolkit already runs, so
            // later test classes in the same JVM reuse it.
            Platform.startup(() -> {
            });
        } catch (IllegalStateException alreadyStarted) {
            // started by another test class
        }
        // Keeps the FX runtime alive after the last window closes, so later tests can still show
        // windows.
        Platform.setImplicitExit(false);
        // A fixed color style makes theme-dependent pages look the same on each run.
        UISettings.colorStyle.set(ColorStyle.laurel);
        return new LauncherUiKit(LauncherTheme.TITLE_TEXT, LauncherTheme.BODY_TEXT);
    }

    public static String tr(String key, Object... args) {
        // With no arguments, the plain lookup is used.
        return args.length == 0 ? Translation.get(key) : Translation.get(key, args);
    }

    /**
     * Blocks the caller until the action has run on the FX thread, for at most 20 seconds.
     * Anything the action throws comes back from get wrapped in ExecutionException. Called from
     * the FX thread itself, it would wait for work queued behind its own call and time out.
     */
    public static <T> T onFx(Callable<T> action) throws Exception {
        var result = new CompletableFuture<T>();
        Platform.runLater(() -> {
            try {
                result.complete(action.call());
            } catch (Throwable t) {
                result.completeExceptionally(t);
            }
        });
        return result.get(20, TimeUnit.SECONDS);
    }

    public static void waitFor(Callable<Boolean> condition) throws Exception {
        // The deadline is 20 seconds; each check runs on the FX thread, with 50 ms sleeps between
        // checks.
        long deadline = System.currentTimeMillis() + 20000;
        while (!onFx(condition)) {
            assertTrue(System.currentTimeMillis() < deadline, "timed out");
            Thread.sleep(50);
        }
    }

    /** The root of the showing window whose texts include the text of key. */
    public static Parent dialog(String key) throws Exception {
        var found = new AtomicReference<Parent>();
        // peek records the matching root just before findFirst stops, so found holds the first
        // showing stage whose texts contain the translated key.
        waitFor(() -> Window.getWindows().stream().filter(w -> w instanceof Stage && w.isShowing())
                .map(w -> w.getScene().getRoot()).filter(root -> texts(root).contains(tr(key)))
                .peek(found::set).findFirst().isPresent());
        return found.get();
    }

    /** Every node under root, scroll pane contents included. */
    public static List<Node> nodes(Node root) {
        List<Node> found = new ArrayList<>();
        found.add(root);
        // A ScrollPane is walked through its content only, not through its own children.
        if (root instanceof ScrollPane scroll && scroll.getContent() != null) {
            found.addAll(nodes(scroll.getContent()));
        } else if (root instanceof Parent parent) {
            parent.getChildrenUnmodifiable().forEach(child -> found.addAll(nodes(child)));
        }
        return found;
    }

    /** Texts of the labels and button texts under root. */
    public static List<String> texts(Node root) {
        // Labeled covers labels and buttons, and Text nodes are read too; null and blank texts are
        // dropped.
        return nodes(root).stream().map(node -> node instanceof Labeled l ? l.getText() : node instanceof Text t ? t.getText() : null)
                .filter(text -> text != null && !text.isBlank()).toList();
    }

    /** The styled button under root whose text is text. */
    public static AnchorPane button(Node root, String text) {
        // reduce keeps the last match in depth-first order, so an inner pane wins over the outer
        // panes that also contain the text; no match raises AssertionError.
        return (AnchorPane) nodes(root).stream()
                .filter(node -> node instanceof AnchorPane pane && texts(pane).contains(text))
                .reduce((first, second) -> second).orElseThrow(() -> new AssertionError("no button " + text));
    }

    public static void click(AnchorPane styledButton) {
        // The styled pane's last child is expected to be the Button that takes clicks; anything
        // else fails the cast.
        Button hit = (Button) styledButton.getChildren().getLast();
        // A synthesized single primary click is fired straight at the button, with no pick result
        // and not via a window position.
        Event.fireEvent(hit, new MouseEvent(MouseEvent.MOUSE_CLICKED, 1, 1, 1, 1, MouseButton.PRIMARY, 1,
                false, false, false, false, true, false, false, true, false, true, null));
    }

    public static void cleanGameFolder() throws IOException {
        if (FileSettings.standardRoot.exists()) {
            try (Stream<Path> paths = Files.walk(FileSettings.standardRoot.toPath())) {
                // Reverse order puts children before their folders, so each folder is empty when
                // it is deleted, the root last.
                paths.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
            }
        }
    }
}
