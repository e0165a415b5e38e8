/*
 * A callback that sets an action button's interactivity and opacity.
 */
package calderia.loli.ui.launcher.callbacks;

import javafx.scene.layout.AnchorPane;

@FunctionalInterface
public interface ActionButtonInteractivitySetter {
    void setActionButtonInteractive(AnchorPane button, boolean interactive, double opacity);
}
