package calderia.loli.ui.launcher.settings.state;

import javafx.scene.control.Label;
import javafx.scene.layout.VBox;

/**
 * Nodes of the settings page; null until SettingsUiController.buildPage assigns them.
 */
public final class SettingsState {
    public Label feedbackLabel;
    public Label runtimeStatusLabel;
    public VBox runtimesList;
}
