/*
 * Implements WindowFrameRenderer.Host by forwarding each call to a stage, flag or callback given
 * at construction, so the frame renderer can read window state and trigger close, fullscreen,
 * minimize, resize and content drawing without holding the shell. isExpanded asks its supplier on
 * every call, while the utility flag is fixed for the adapter's lifetime.
 */
package calderia.loli.ui.launcher.shell;

import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import javafx.scene.Parent;
import javafx.stage.Stage;

import calderia.loli.minecraft.launch.options.WindowSize;

public final class WindowFrameHostAdapter implements WindowFrameRenderer.Host {
    private final Stage stage;
    private final BooleanSupplier expandedSupplier;
    private final boolean utility;
    private final Runnable closeAction;
    private final Runnable toggleFullscreenAction;
    private final Runnable minimizeAction;
    private final Consumer<WindowSize> resizeAction;
    private final ContentRenderer contentRenderer;

    public WindowFrameHostAdapter(
            Stage stage,
            BooleanSupplier expandedSupplier,
            boolean utility,
            Runnable closeAction,
            Runnable toggleFullscreenAction,
            Runnable minimizeAction,
            Consumer<WindowSize> resizeAction,
            ContentRenderer contentRenderer
    ) {
        this.stage = stage;
        this.expandedSupplier = expandedSupplier;
        this.utility = utility;
        this.closeAction = closeAction;
        this.toggleFullscreenAction = toggleFullscreenAction;
        this.minimizeAction = minimizeAction;
        this.resizeAction = resizeAction;
        this.contentRenderer = contentRenderer;
    }

    @Override
    public Stage stage() {
        return stage;
    }

    @Override
    public boolean isExpanded() {
        // Evaluated on every call, so the frame renderer sees the current expanded state rather
        // than the state at construction.
        return expandedSupplier.getAsBoolean();
    }

    @Override
    public boolean isUtility() {
        return utility;
    }

    @Override
    public void closeWindow() {
        closeAction.run();
    }

    @Override
    public void toggleFullscreenAnimated() {
        toggleFullscreenAction.run();
    }

    @Override
    public void minimizeAnimated() {
        minimizeAction.run();
    }

    @Override
    public void resizeWindow(WindowSize size) {
        // Passes the requested size straight to the resize callback.
        resizeAction.accept(size);
    }

    @Override
    public Parent renderContent(int width, int height, boolean redrawAll) {
        // The result may be null; LauncherWindowShell's renderer returns null when no content has
        // been applied.
        return contentRenderer.render(width, height, redrawAll);
    }

    /**
     * Has the same shape as renderContent, so LauncherWindowShell can pass its own renderContent
     * method as a reference.
     */
    interface ContentRenderer {
        Parent render(int width, int height, boolean redrawAll);
    }
}
