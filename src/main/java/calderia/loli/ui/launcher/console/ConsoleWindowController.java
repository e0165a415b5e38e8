package calderia.loli.ui.launcher.console;

import javafx.scene.layout.AnchorPane;
import javafx.scene.paint.Paint;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.Window;

import calderia.loli.launcher.settings.UISettings;
import calderia.loli.minecraft.launch.ProcessListener;
import calderia.loli.minecraft.launch.options.WindowSize;
import calderia.loli.ui.launcher.callbacks.TranslationProvider;
import calderia.loli.ui.launcher.callbacks.UiKitProvider;
import calderia.loli.ui.launcher.components.LauncherButtons;
import calderia.loli.ui.launcher.shell.LauncherWindowShell;
import calderia.loli.ui.launcher.shell.SizeManager;

/**
 * Owns the console shell (stage + shared window frame) and exposes a launch-panel button that opens
 * the console window or focuses the already open one.
 */
public final class ConsoleWindowController {

    /**
     * Width and height in pixels used by the launch-panel console button.
     */
    private static final int ACTION_BUTTON_SIZE = 78;
    /**
     * Default console window size used when no persisted size exists for {@link SizeManager.Token#CONSOLE}.
     */
    private static final WindowSize DEFAULT_WINDOW_SIZE = WindowSize.window(1120, 760);

    /**
     * External host dependencies (owner lookup, translation lookup, and shared style accessors).
     */
    private final Host host;

    /**
     * JavaFX stage currently hosting the console UI; {@code null} when no console window is open.
     */
    private Stage stage;
    /**
     * Shared launcher window shell wrapping {@link #stage}; {@code null} when closed.
     */
    private LauncherWindowShell windowFrame;
    /**
     * Console page content shown in {@link #stage}; {@code null} when closed.
     */
    private ConsoleContent content;

    /**
     * Creates a controller bound to the given console host integration.
     *
     * @param host host abstraction used to provide owner window, translations, and style tokens
     */
    public ConsoleWindowController(Host host) {
        this.host = host;
    }

    /**
     * Creates the console launch action button displayed on the main launch page.
     *
     * @return configured action button container for launch-panel layout
     */
    public AnchorPane createLaunchActionButton() {
        // A square button, 78 px on each side. A click either opens the console or brings the open
        // one forward.
        return LauncherButtons.iconButton(
                UISettings.colorStyle.current().simple,
                ACTION_BUTTON_SIZE,
                ACTION_BUTTON_SIZE,
                LauncherButtons.consoleGlyph(host.uiKit().scaleFont(UISettings.fontStyle.bold, 16), host.launcherTextColor()),
                host.tr("ui.console.tooltip"),
                event -> open()
        );
    }

    /**
     * Focuses the session represented by the given listener inside the currently open console, if one
     * exists.
     *
     * @param listener listener representing the target process session
     */
    public void focusListener(ProcessListener listener) {
        if (content != null) {
            content.focusListener(listener);
        }
    }

    /**
     * Opens the console window, or focuses an existing console instance.
     *
     * <p>When the console stage is already visible, this method brings it to the foreground and asks the
     * current {@link ConsoleContent} instance to focus its most recent session. Otherwise it creates a new
     * shell stage and content pane, ensuring console geometry exists via {@link SizeManager#has(SizeManager.Token)},
     * applying a default window size when needed through {@link SizeManager#set(SizeManager.Token, WindowSize)}.</p>
     *
     * <p>The created window is configured with shared shell behavior ({@link LauncherWindowShell}),
     * minimum size constraints, owner-aware modality semantics, and a hide handler that performs cleanup
     * of console state.</p>
     */
    public void open() {
        // Only one console exists at a time: a showing stage is reused and moved to its latest
        // session instead of a second one being opened.
        if (stage != null && stage.isShowing()) {
            stage.toFront();
            stage.requestFocus();
            if (content != null) {
                content.focusLatest();
            }
            return;
        }

        // A default is written only when none is stored, so a saved size survives. This runs
        // before the shell is built with the same token.
        if (!SizeManager.has(SizeManager.Token.CONSOLE)) {
            SizeManager.set(SizeManager.Token.CONSOLE, DEFAULT_WINDOW_SIZE);
        }

        Stage nextStage = new Stage();

        Window ownerWindow = host.ownerWindow();
        // initOwner must be called before the stage is shown, or JavaFX throws. Non-Stage owners
        // also get modality set explicitly to NONE. With no owner, the stage stays free-standing.
        if (ownerWindow instanceof Stage owner) {
            nextStage.initOwner(owner);
        } else if (ownerWindow != null) {
            nextStage.initOwner(ownerWindow);
            nextStage.initModality(Modality.NONE);
        }

        // The minimum of 860 x 520 is below the default of 1120 x 760.
        nextStage.setMinWidth(860);
        nextStage.setMinHeight(520);

        ConsoleContent nextContent = new ConsoleContent();
        LauncherWindowShell nextWindow = new LauncherWindowShell(
                nextStage,
                SizeManager.Token.CONSOLE,
                host.tr("ui.console.window.title")
        );
        nextWindow.apply(nextContent);

        // dispose runs for every hidden stage, but the fields are cleared only if they still point
        // at this one. A stage hidden late therefore cannot wipe a newer console's references.
        nextStage.setOnHidden(event -> {
            nextContent.dispose();
            if (stage == nextStage) {
                stage = null;
                windowFrame = null;
                content = null;
            }
        });

        // Fields are set before focusLatest, so focusListener calls reach this content from here
        // on.
        stage = nextStage;
        windowFrame = nextWindow;
        content = nextContent;

        // New windows start on the latest session, matching what open() does for a window already
        // showing.
        content.focusLatest();
        nextStage.toFront();
        nextStage.requestFocus();
    }

    /**
     * Host side of the console: owner window and text color, plus translations and the UI kit from
     * the inherited providers.
     */
    public interface Host extends UiKitProvider, TranslationProvider {

        /**
         * Returns the currently preferred owner window used for modality/ownership of the console stage.
         *
         * @return active owner window, potentially {@code null} when no owner is available
         */
        Window ownerWindow();

        /**
         * Returns the text color currently used by launcher-managed UI surfaces for console affordances.
         *
         * @return paint value for launcher text rendering in console launch controls
         */
        Paint launcherTextColor();

    }

}
