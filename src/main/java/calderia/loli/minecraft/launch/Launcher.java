/*
 * Starts a game process for a profile. It picks the effective launch options, resolves the
 * selected account, game folder and Java runtime, builds the command line through LaunchArguments,
 * and starts the process with the game folder as its working directory. The static options and
 * account fields are shared state that every launch reads. The returned ProcessListener is also
 * added to ProcessListener.Collection, so the launch history sees each started game.
 */
package calderia.loli.minecraft.launch;

import java.io.IOException;
import java.util.List;
import java.util.UUID;

import calderia.loli.launcher.backend.LauncherBackendClient;
import calderia.loli.launcher.settings.FileSettings;
import calderia.loli.minecraft.auth.Account;
import calderia.loli.minecraft.client.MinecraftDirectory;
import calderia.loli.minecraft.client.Profile;
import calderia.loli.minecraft.java.model.JavaRuntime;
import calderia.loli.minecraft.launch.args.LaunchArguments;
import calderia.loli.minecraft.launch.options.LaunchOptions;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Starts the game. The options and the selected account are shared by the whole launcher.
 */
public final class Launcher {
    private static final Logger logger = LogManager.getLogger(Launcher.class);

    public static LaunchOptions options;
    /**
     * The selected account's identifier.
     */
    public static UUID account;

    private Launcher() {
    }

    /**
     * Uses the profile's options when enabled, else the shared ones; a switched-off game folder or
     * Java runtime falls back to the standard root and the recommended runtime.
     */
    public static ProcessListener launch(Profile profile) throws IOException {
        // Profile options count only when they are present and enabled. Otherwise the shared
        // options are used, and LaunchOptions.defaultOptions when those were never set.
        LaunchOptions launchOptions = profile.options != null && profile.options.enabled ? profile.options.get()
                : options != null ? options : LaunchOptions.defaultOptions;
        // A null account id and an id the collection cannot resolve both end in the same
        // IllegalStateException.
        Account selected = account == null ? null : Account.Collection.resolve(account);
        if (selected == null) {
            throw new IllegalStateException("No account selected");
        }
        MinecraftDirectory gameDir = launchOptions.gameDir.getIfEnabled();
        if (gameDir == null) {
            gameDir = new MinecraftDirectory(FileSettings.standardRoot);
        }
        JavaRuntime java = launchOptions.javaRuntime.getIfEnabled();
        if (java == null) {
            // A version that declares no Java version is treated as needing Java 8.
            java = JavaRuntime.Collection.getOne(profile.version.javaVersion() == null ? 8 : profile.version.javaVersion().majorVersion(), null);
        }
        if (java == null) {
            throw new IOException("No Java runtime found");
        }
        // Only Yggdrasil accounts get the authlib injector agent, which is pointed at the
        // backend's Yggdrasil root URL. For every other account type the argument is null and left
        // out of the command.
        String javaAgent = selected.userType() == Account.UserType.YGGDRASIL
                ? "-javaagent:" + AuthlibInjectorManager.jarFile().getAbsolutePath() + "=" + LauncherBackendClient.yggdrasilRootUrl()
                : null;

        LaunchArguments arguments = new LaunchArguments(profile, launchOptions, selected, gameDir, java, javaAgent);
        List<String> command = arguments.commandLine();
        // The folder must exist before start, because ProcessBuilder.start fails with an
        // IOException when the working directory is missing.
        gameDir.root.mkdirs();
        Process process = new ProcessBuilder(command).directory(gameDir.root).start();
        logger.info("Started {} as process {} with {}", profile.name, process.pid(), java);
        ProcessListener listener = new ProcessListener(process, arguments);
        ProcessListener.Collection.add(listener);
        return listener;
    }
}
