package calderia.loli.ui.launcher.launch.flow;

/**
 * Thrown between launch steps once a cancel was requested; the flow ends quietly.
 */
public final class LaunchCancelledException extends RuntimeException {
    public LaunchCancelledException() {
        super("Launch cancelled.");
    }
}
