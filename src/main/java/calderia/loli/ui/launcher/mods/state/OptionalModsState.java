package calderia.loli.ui.launcher.mods.state;

import javafx.scene.control.Label;
import javafx.scene.layout.VBox;

/**
 * Nodes of the mods page; null until the page is built.
 */
public final class OptionalModsState {
    public Label summaryLabel;
    public Label statusLabel;
    public VBox list;
}
