package calderia.loli.minecraft.launch.args;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import calderia.loli.launcher.settings.FileSettings;
import calderia.loli.minecraft.auth.Account;
import calderia.loli.minecraft.client.MinecraftDirectory;
import calderia.loli.minecraft.client.Profile;
import calderia.loli.minecraft.client.version.Version;
import calderia.loli.minecraft.launch.options.LaunchOptions;
import calderia.loli.minecraft.launch.options.WindowSize;
import calderia.loli.utils.Platform;
import calderia.loli.utils.containers.Switchable;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class LaunchParameterSupportTest {
    private static final String VERSION_JSON = """
            {"id": "test-1.0", "type": "release", "mainClass": "example.Main", "assets": "17",
             "javaVersion": {"component": "java-runtime-delta", "majorVersion": 21},
             "libraries": [
               {"name": "a:b:1", "downloads": {"artifact": {"path": "a/b/1/b-1.jar", "url": "https://example.com/b-1.jar"}}},
               {"name": "c:win:1", "rules": [{"action": "allow", "os": {"name": "windows"}}]},
               {"name": "c:notwin:1", "rules": [{"action": "allow"}, {"action": "disallow", "os": {"name": "windows"}}]}],
             "arguments": {
               "game": ["--username", "${auth_player_name}",
                        {"rules": [{"action": "allow", "features": {"has_custom_resolution": true}}], "value": ["--width", "${resolution_width}"]},
                        {"rules": [{"action": "allow", "features": {"is_demo_user": true}}], "value": "--demo"}],
               "jvm": ["-cp", "${classpath}"]},
             "logging": {"client": {"argument": "-Dlog4j.configurationFile=${path}", "type": "log4j2-xml",
                         "file": {"id": "client-1.12.xml", "size": 10, "url": "https://example.com/logs/client-1.12.xml"}}}}
            """;

    @Test
    void readsVersionJsonAndBuildsParametersAndFeatures() throws Exception {
        File json = Version.file("test-1.0");
        json.getParentFile().mkdirs();
        Files.writeString(json.toPath(), VERSION_JSON);

        Version version = Version.of("test-1.0");
        assertEquals("example.Main", version.mainClass());
        assertEquals(21, version.javaVersion().majorVersion());
        assertEquals("a/b/1/b-1.jar", version.libraries().getFirst().path());

        LaunchOptions options = LaunchOptions.copyOf(LaunchOptions.defaultOptions);
        options.windowSize = WindowSize.window(800, 600);
        options.customArgumentParameters.put("auth_player_name", "Custom");
        Account account = new Account("Steve", "token", UUID.randomUUID(), Map.of(), Account.UserType.YGGDRASIL, null, UUID.randomUUID());
        Profile profile = Profile.of("Test", null, version, Switchable.ofDisabled(options));
        Map<String, String> parameters = LaunchParameterSupport.buildParameters(options, profile, account, new MinecraftDirectory(FileSettings.standardRoot));
        assertEquals("Custom", parameters.get("auth_player_name"));
        assertEquals("test-1.0", parameters.get("version_name"));
        assertEquals("release", parameters.get("version_type"));
        assertEquals("mojang", parameters.get("user_type"));
        assertEquals("", parameters.get("auth_xuid"));
        assertEquals(32, parameters.get("auth_uuid").length());
        assertEquals("800", parameters.get("resolution_width"));
        assertTrue(LaunchParameterSupport.resolveLogConfigurationPath(profile).endsWith("assets" + File.separator + "log_configs" + File.separator + "client-1.12.xml"));

        Map<String, Boolean> features = LaunchFeatureSupport.resolveFeatures(options);
        List<String> gameArguments = version.gameArguments().stream().filter(argument -> argument.isAllowed(features))
                .flatMap(argument -> argument.values().stream()).toList();
        assertEquals(List.of("--username", "${auth_player_name}", "--width", "${resolution_width}"), gameArguments);

        options.windowSize = new WindowSize(800, 600, true);
        assertFalse(LaunchParameterSupport.buildParameters(options, profile, account, new MinecraftDirectory(FileSettings.standardRoot)).containsKey("resolution_width"));
    }

    @Test
    void libraryRulesFollowTheOperatingSystem() {
        Version version = Version.parse(com.google.gson.JsonParser.parseString(VERSION_JSON).getAsJsonObject());
        boolean windows = Platform.current.operatingSystem() == Platform.OperatingSystem.WINDOWS;
        assertTrue(version.libraries().get(0).isAllowed(Map.of()));
        assertEquals(windows, version.libraries().get(1).isAllowed(Map.of()));
        assertEquals(!windows, version.libraries().get(2).isAllowed(Map.of()));
        assertThrows(java.io.UncheckedIOException.class, () -> Version.of("no-such-version"));
    }
}
