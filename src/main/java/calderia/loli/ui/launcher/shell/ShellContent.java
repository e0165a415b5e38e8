package calderia.loli.ui.launcher.shell;

import javafx.scene.Parent;

/**
 * What a launcher window shows inside its frame. A width or height of 0 means "unchanged since the
 * last render"; redrawAll asks for a full rebuild.
 */
@FunctionalInterface
public interface ShellContent {
    Parent render(int width, int height, boolean redrawAll);
}
