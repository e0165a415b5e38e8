/*
 * Writes version descriptions where Version.file expects them and reads them back through
 * Version.of, including a child that inherits from a parent. It then builds the placeholder map
 * with LaunchParameterSupport.buildParameters. The checks cover values drawn from the options, the
 * version, the account and the version's logging entry. The written files stay under the version
 * folder after the test.
 */
package calderia.loli.minecraft.launch.args;

import java.io.File;
import java.io.UncheckedIOException;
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
import calderia.loli.utils.containers.Switchable;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class LaunchParameterSupportTest {
    private static final String VERSION_JSON = """
            {"id": "test-1.0", "type": "release", "mainClass": "example.Main", "assets": "17",
             "javaVersion": {"component": "java-runtime-delta", "majorVersion": 21},
             "libraries": [
               {"name": "a:b:1", "downloads": {"artifact": {"path": "a/b/1/b-1.jar", "url": "https://example.com/b-1.jar"}}}],
             "arguments": {
               "game": ["--username", "${auth_player_name}"],
               "jvm": ["-cp", "${classpath}"]},
             "logging": {"client": {"argument": "-Dlog4j.configurationFile=${path}", "type": "log4j2-xml",
                         "file": {"id": "client-1.12.xml", "size": 10, "url": "https://example.com/logs/client-1.12.xml"}}}}
            """;

    @Test
    void readsVersionJsonAndBuildsParameters() throws Exception {
        // Version.file gives the path of a version's json; the parent folders are created first,
        // since writeString does not create them.
        File json = Version.file("test-1.0");
        json.getParentFile().mkdirs();
        Files.writeString(json.toPath(), VERSION_JSON);

        // A version with no file on disk fails with UncheckedIOException.
        assertThrows(UncheckedIOException.class, () -> Version.of("no-such-version"));
        Version version = Version.of("test-1.0");
        assertEquals("example.Main", version.mainClass());
        assertEquals(21, version.javaVersion().majorVersion());
        // A library's path is read from downloads.artifact.path.
        assertEquals("a/b/1/b-1.jar", version.libraries().getFirst().path());
        // A child's own asset index wins; libraries come parent first; logging falls back to the parent's.
        Version.file("test-1.1").getParentFile().mkdirs();
        Files.writeString(Version.file("test-1.1").toPath(), """
                {"id": "test-1.1", "inheritsFrom": "test-1.0", "assets": "18", "libraries": [{"downloads": {"artifact": {"path": "c.jar"}}}]}""");
        Version child = Version.of("test-1.1");
        // The child's assets "18" replace the parent's "17"; the parent's b-1.jar sits at index 0
        // and the child's c.jar follows it.
        assertEquals(List.of("18", "a/b/1/b-1.jar", "c.jar"), List.of(child.assets(), child.libraries().get(0).path(), child.libraries().get(1).path()));
        assertEquals(version.logging(), child.logging());

        LaunchOptions options = LaunchOptions.copyOf(LaunchOptions.defaultOptions);
        options.windowSize = WindowSize.window(800, 600);
        // A custom parameter overrides the built value, so auth_player_name becomes Custom instead
        // of the account name Steve.
        options.customArgumentParameters.put("auth_player_name", "Custom");
        Account account = new Account("Steve", "token", UUID.randomUUID(), Map.of(), Account.UserType.YGGDRASIL, null, UUID.randomUUID());
        Profile profile = Profile.of("Test", null, version, Switchable.ofDisabled(options));
        Map<String, String> parameters = LaunchParameterSupport.buildParameters(options, profile, account, new MinecraftDirectory(FileSettings.standardRoot));
        assertEquals("Custom", parameters.get("auth_player_name"));
        // version_name comes from the id and version_type from "type": "release".
        assertEquals("test-1.0", parameters.get("version_name"));
        assertEquals("release", parameters.get("version_type"));
        // A YGGDRASIL account is reported with user type "mojang".
        assertEquals("mojang", parameters.get("user_type"));
        // With no xuid the parameter is an empty string, not a missing key.
        assertEquals("", parameters.get("auth_xuid"));
        // 32 characters: the account UUID without its four dashes (36 minus 4).
        assertEquals(32, parameters.get("auth_uuid").length());
        assertEquals("800", parameters.get("resolution_width"));
        // The log config lands under assets/log_configs, named by the logging file's id.
        assertTrue(LaunchParameterSupport.resolveLogConfigurationPath(profile).endsWith("assets" + File.separator + "log_configs" + File.separator + "client-1.12.xml"));
    }
}
