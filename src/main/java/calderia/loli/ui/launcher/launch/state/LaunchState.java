/*
 * Mutable state shared by the launch page controllers, the launch flow and background threads. The
 * node fields are null until LaunchUiController.buildPage and bindLaunchButtonTextNodes fill them,
 * which is why the helpers check them for null before use.
 */
package calderia.loli.ui.launcher.launch.state;

import javafx.scene.control.Label;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.shape.Rectangle;
import javafx.scene.text.Text;

import calderia.loli.launcher.update.modpack.ModpackSynchronizer;
import calderia.loli.minecraft.launch.loader.LoaderRuntimeInstaller;
import calderia.loli.minecraft.launch.loader.LoaderRuntimeTarget;

public final class LaunchState {
    public Label selectedProfileLabel;
    public Label selectedAccountLabel;
    public Label selectedRuntimeLabel;
    public Label selectedMemoryLabel;
    public Label selectedDirectoryLabel;
    public Label feedbackLabel;
    public Label buildStatusLabel;
    public AnchorPane actionButton;
    public AnchorPane consoleActionButton;
    public StackPane actionContainer;
    public HBox actionRow;
    public Text actionShadowText;
    public Text actionText;
    public Rectangle actionEdgeRect;
    public Rectangle actionMajorRect;
    public Rectangle actionBottomRect;
    /**
     * Captured once, when this state object is created.
     */
    public LoaderRuntimeTarget activeRuntimeTarget = LoaderRuntimeInstaller.currentTarget();
    public boolean busy;
    /**
     * The volatile fields are the ones also written or read by worker and build-status threads.
     */
    public volatile boolean cancelRequested;
    public volatile boolean errorState;
    public volatile String progressText = "";
    /**
     * Cleared to null by clearLaunchBusy when a run ends.
     */
    public volatile Thread workerThread;
    public volatile ModpackSynchronizer.BuildStatus cachedBuildStatus;
    /**
     * Long.MIN_VALUE means no game process is running; resolveLaunchBlockedReason compares against
     * this value.
     */
    public volatile long activeMinecraftProcessId = Long.MIN_VALUE;
}
