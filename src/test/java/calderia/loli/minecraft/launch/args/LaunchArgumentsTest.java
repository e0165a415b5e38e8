/*
 * Builds a full command line through LaunchArguments from an inline version description and
 * compares it, element by element, with the expected list. The description holds libraries and
 * arguments guarded by operating-system rules and feature flags. The test shows which of them are
 * kept for the current platform and options, and how ${...} placeholders are filled. It also shows
 * where memory flags, extra JVM arguments, the agent and the logging argument go, and how library
 * paths are resolved. A second run changes demo, fullscreen, memory and agent to show what each
 * switch adds or drops.
 */
package calderia.loli.minecraft.launch.args;

import com.google.gson.JsonParser;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import calderia.loli.launcher.settings.FileSettings;
import calderia.loli.minecraft.auth.Account;
import calderia.loli.minecraft.client.MinecraftDirectory;
import calderia.loli.minecraft.client.Profile;
import calderia.loli.minecraft.client.version.Version;
import calderia.loli.minecraft.java.model.JavaRuntime;
import calderia.loli.minecraft.launch.options.LaunchOptions;
import calderia.loli.minecraft.launch.options.MemoryRange;
import calderia.loli.minecraft.launch.options.WindowSize;
import calderia.loli.utils.Platform;
import calderia.loli.utils.containers.Switchable;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class LaunchArgumentsTest {
    /**
     * Maps the current system to the name used in version rules; any system other than Windows or
     * macOS counts as linux.
     */
    private static final String OS = switch (Platform.current.operatingSystem()) {
        case WINDOWS -> "windows";
        case MACOS -> "osx";
        default -> "linux";
    };
    /**
     * The "OS" marker is replaced with the current name, so "here" matches and "elsewhere" is
     * disallowed on every platform. "nofile" has no artifact, the -XstartOnFirstThread rule asks
     * for system "other", and quick play is never requested.
     */
    private static final String VERSION_JSON = """
            {"id": "rules-1.0", "mainClass": "example.Main", "assets": "5",
             "libraries": [
               {"name": "a:any:1", "downloads": {"artifact": {"path": "a/any.jar"}}},
               {"name": "a:here:1", "downloads": {"artifact": {"path": "a/here.jar"}}, "rules": [{"action": "allow", "os": {"name": "OS"}}]},
               {"name": "a:elsewhere:1", "downloads": {"artifact": {"path": "a/elsewhere.jar"}}, "rules": [{"action": "allow"}, {"action": "disallow", "os": {"name": "OS"}}]},
               {"name": "a:demo:1", "downloads": {"artifact": {"path": "a/demo.jar"}}, "rules": [{"action": "allow", "features": {"is_demo_user": true}}]},
               {"name": "a:nofile:1"}],
             "arguments": {
               "jvm": ["-cp", "${classpath}", "-Dname=${launcher_name}-${unknown_key}", {"rules": [{"action": "allow", "os": {"name": "other"}}], "value": "-XstartOnFirstThread"}],
               "game": ["--user", "${auth_player_name}", "--dir=${game_directory}",
                        {"rules": [{"action": "allow", "features": {"has_custom_resolution": true}}], "value": ["--width", "${resolution_width}"]},
                        {"rules": [{"action": "allow", "features": {"is_quick_play_multiplayer": true}}], "value": "--quickPlayMultiplayer"}]},
             "logging": {"client": {"argument": "-Dlog4j.configurationFile=${path}", "file": {"id": "c.xml", "url": "https://example.com/x/c.xml"}}}}
            """.replace("\"OS\"", "\"" + OS + "\"");

    private static List<String> commandLine(String json, LaunchOptions options, String agent) {
        Version version = Version.parse(JsonParser.parseString(json).getAsJsonObject());
        // Only the player name "Alex" shows up in the expected lines; the token and random ids do
        // not.
        Account account = new Account("Alex", "tok", UUID.randomUUID(), Map.of(), Account.UserType.MSA, null, UUID.randomUUID());
        JavaRuntime java = new JavaRuntime(new File("/opt/java/bin/java"), Runtime.Version.parse("21"), Platform.current);
        // The profile carries the options switched off, and the same options are passed to
        // LaunchArguments directly.
        return new LaunchArguments(Profile.of("P", null, version, Switchable.ofDisabled(options)), options, account,
                new MinecraftDirectory(new File("/games/g")), java, agent).commandLine();
    }

    private static String lib(String path) {
        // Expected library paths sit under the libraries folder of FileSettings.standardRoot, not
        // under the game directory given as MinecraftDirectory.
        return new File(new File(FileSettings.standardRoot, "libraries"), path).getAbsolutePath();
    }

    @Test
    void buildsTheCommandLineFromRulesAndPlaceholders() {
        LaunchOptions options = LaunchOptions.copyOf(LaunchOptions.defaultOptions);
        options.memoryRange = new Switchable<>(new MemoryRange(512, 2048), true);
        options.jvmArguments = List.of("-Dextra=1");
        options.windowSize = WindowSize.window(1000, 700);
        // Only two jars: elsewhere is disallowed here, demo needs is_demo_user, and nofile has no
        // artifact path.
        String classpath = lib("a/any.jar") + Platform.current.pathSeparator() + lib("a/here.jar");
        String logConfig = new File(FileSettings.standardRoot, "assets/log_configs/c.xml").getAbsolutePath();
        // The order is java path, then -Xms/-Xmx from the 512 to 2048 range, the user JVM
        // arguments, the agent and the log argument with ${path} filled. After those come the
        // version's JVM arguments, the main class and the game arguments. launcher_name becomes WL
        // while unknown_key stays literal, and the custom window sets has_custom_resolution,
        // adding --width 1000.
        assertEquals(List.of(new File("/opt/java/bin/java").getAbsolutePath(), "-Xms512M", "-Xmx2048M", "-Dextra=1", "-javaagent:a.jar=u",
                "-Dlog4j.configurationFile=" + logConfig, "-cp", classpath, "-Dname=WL-${unknown_key}", "example.Main",
                "--user", "Alex", "--dir=" + new File("/games/g").getAbsolutePath(), "--width", "1000"),
                commandLine(VERSION_JSON, options, "-javaagent:a.jar=u"));

        // Demo on, fullscreen, memory switched off, no agent.
        options.demo = true;
        options.memoryRange.enabled = false;
        options.windowSize = new WindowSize(1000, 700, true);
        // Memory off drops both -X flags, demo appends demo.jar at the classpath end, fullscreen
        // replaces --width with a trailing --fullscreen, and a null agent adds nothing.
        assertEquals(List.of(new File("/opt/java/bin/java").getAbsolutePath(), "-Dextra=1", "-Dlog4j.configurationFile=" + logConfig,
                "-cp", classpath + Platform.current.pathSeparator() + lib("a/demo.jar"), "-Dname=WL-${unknown_key}", "example.Main",
                "--user", "Alex", "--dir=" + new File("/games/g").getAbsolutePath(), "--fullscreen"),
                commandLine(VERSION_JSON, options, null));
    }
}
