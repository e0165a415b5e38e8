package calderia.loli.launcher.backend;

import java.io.IOException;
import java.nio.file.Path;

import calderia.loli.stubs.backend.StandInBackend;

/**
 * Starts the stand-in backend on a free loopback port and points the launcher at it.
 */
public final class TestBackend {
    private TestBackend() {
    }

    public static StandInBackend start() throws IOException {
        StandInBackend backend = new StandInBackend(Path.of("stubs/data"));
        System.setProperty("wlauncher.backend.baseUrl", "http://127.0.0.1:" + backend.start(0));
        return backend;
    }

    public static void stop(StandInBackend backend) {
        backend.stop();
        System.clearProperty("wlauncher.backend.baseUrl");
    }
}
