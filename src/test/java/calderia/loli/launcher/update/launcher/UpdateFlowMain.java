package calderia.loli.launcher.update.launcher;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

/**
 * Main class of the launcher jars the update test builds: it calls the three update entry points
 * in the order the start class does, then appends what it did and its own build to runs.log.
 */
public final class UpdateFlowMain {
    public static void main(String[] args) throws Exception {
        String event = LauncherUpdateService.processArguments(args) ? "applied"
            : LauncherUpdateService.applyPendingUpdateAndRestartIfNeeded() || LauncherUpdateService.updateAndRestartIfNeeded()
            ? "updating" : "started";
        try (InputStream build = UpdateFlowMain.class.getResourceAsStream("/build.txt")) {
            Files.writeString(Path.of("runs.log"), event + " " + new String(build.readAllBytes(), StandardCharsets.UTF_8) + "\n",
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        }
        System.exit(0);
    }
}
