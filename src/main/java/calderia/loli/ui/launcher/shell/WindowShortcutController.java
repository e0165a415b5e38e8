/*
 * Installs scene-wide key filters that turn F11, Alt+Enter and Escape into a fullscreen toggle,
 * shortcut+W or Q into a close, and shortcut+M into a minimize. Escape only counts while the host
 * reports it is expanded, and minimize only when the host is not a utility window. A toggle key is
 * latched in toggleShortcutKey on press and unlatched on its release, so auto-repeat while the key
 * is held produces one toggle. Every matched press is consumed.
 */
package calderia.loli.ui.launcher.shell;

import javafx.scene.Scene;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;

public final class WindowShortcutController {

    private final Host host;
    // Key that last toggled fullscreen; repeats are ignored until it is released.
    private KeyCode toggleShortcutKey;

    public WindowShortcutController(Host host) {
        this.host = host;
    }

    public void install(Scene scene) {
        // Filters run in the capture phase, so the shortcuts work before a focused control can
        // consume the keys.
        scene.addEventFilter(KeyEvent.KEY_PRESSED, this::handlePressed);
        scene.addEventFilter(KeyEvent.KEY_RELEASED, this::handleReleased);
    }

    private void handlePressed(KeyEvent event) {
        if (event == null) {
            return;
        }
        // For Alt+Enter the latched key is ENTER, so releasing Alt alone does not re-arm the
        // toggle.
        if (event.getCode() == KeyCode.F11 || (event.getCode() == KeyCode.ENTER && event.isAltDown())) {
            // Auto-repeat sends more KEY_PRESSED events for a held key. They are swallowed without
            // toggling again.
            if (toggleShortcutKey == event.getCode()) {
                event.consume();
                return;
            }
            toggleShortcutKey = event.getCode();
            host.toggleFullscreenAnimated();
            event.consume();
            return;
        }
        // Escape is ignored unless the host is expanded, so it can only leave that state and never
        // enter it.
        if (event.getCode() == KeyCode.ESCAPE && host.isExpanded()) {
            if (toggleShortcutKey == event.getCode()) {
                event.consume();
                return;
            }
            toggleShortcutKey = event.getCode();
            host.toggleFullscreenAnimated();
            event.consume();
            return;
        }
        // isShortcutDown checks the platform's shortcut modifier. Close and minimize are not
        // latched.
        if (event.isShortcutDown() && (event.getCode() == KeyCode.W || event.getCode() == KeyCode.Q)) {
            host.closeWindow();
            event.consume();
            return;
        }
        if (!host.isUtility() && event.isShortcutDown() && event.getCode() == KeyCode.M) {
            host.minimizeAnimated();
            event.consume();
        }
    }

    private void handleReleased(KeyEvent event) {
        if (event == null) {
            return;
        }
        // Only the release of the latched key clears the latch. Other key releases leave it in
        // place.
        if (toggleShortcutKey != null && toggleShortcutKey == event.getCode()) {
            toggleShortcutKey = null;
        }
    }

    /**
     * Callbacks through which the controller reads window state and triggers actions.
     */
    public interface Host {
        boolean isExpanded();

        boolean isUtility();

        void closeWindow();

        void toggleFullscreenAnimated();

        void minimizeAnimated();
    }
}
