/*
 * Builds a WindowShortcutController.Host from a supplier, a fixed flag and three Runnables, so
 * callers can wire shortcuts with lambdas.
 */
package calderia.loli.ui.launcher.shell;

import java.util.function.BooleanSupplier;

public final class WindowShortcutHostAdapter implements WindowShortcutController.Host {

    private final BooleanSupplier expandedSupplier;
    /**
     * Fixed at construction, so the shortcut+M rule cannot change for the life of this adapter.
     */
    private final boolean utility;
    private final Runnable closeAction;
    private final Runnable toggleFullscreenAction;
    private final Runnable minimizeAction;

    public WindowShortcutHostAdapter(
            BooleanSupplier expandedSupplier,
            boolean utility,
            Runnable closeAction,
            Runnable toggleFullscreenAction,
            Runnable minimizeAction
    ) {
        this.expandedSupplier = expandedSupplier;
        this.utility = utility;
        this.closeAction = closeAction;
        this.toggleFullscreenAction = toggleFullscreenAction;
        this.minimizeAction = minimizeAction;
    }

    @Override
    public boolean isExpanded() {
        // The supplier is evaluated on each call, so every Escape press sees the current expanded
        // state.
        return expandedSupplier.getAsBoolean();
    }

    @Override
    public boolean isUtility() {
        return utility;
    }

    @Override
    public void closeWindow() {
        // Each action method just runs its Runnable and adds no state or checks of its own.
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
}
