/*
 * Assembles the substitution values for launch-argument placeholders from the options, profile,
 * account and game directory, and locates the log configuration file for a profile. The custom
 * parameters from the options are copied first, so each putIfAbsent default below only fills keys
 * they leave unset. The resolution entries are the one exception and overwrite.
 */
package calderia.loli.minecraft.launch.args;

import java.io.File;
import java.net.URL;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import calderia.loli.launcher.app.LauncherMetadata;
import calderia.loli.launcher.settings.FileSettings;
import calderia.loli.minecraft.auth.Account;
import calderia.loli.minecraft.client.MinecraftDirectory;
import calderia.loli.minecraft.client.Profile;
import calderia.loli.minecraft.launch.options.LaunchOptions;
import calderia.loli.utils.Platform;

final class LaunchParameterSupport {
    private LaunchParameterSupport() {
    }

    static Map<String, String> buildParameters(LaunchOptions options,
                                               Profile profile,
                                               Account account,
                                               MinecraftDirectory gameDir) {
        // Copying into a new map leaves the options' own map unmodified.
        Map<String, String> parameters = new HashMap<>(options.customArgumentParameters);
        parameters.putIfAbsent("auth_player_name", account.username());
        parameters.putIfAbsent("version_name", profile.version.id());
        parameters.putIfAbsent("game_directory", gameDir.root.getAbsolutePath());
        parameters.putIfAbsent("assets_root", new File(FileSettings.standardRoot, "assets").getAbsolutePath());
        parameters.putIfAbsent("assets_index_name", profile.version.assets());
        // Hyphens are stripped, so 123e4567-e89b-12d3-a456-426614174000 becomes the 32-character
        // hex form.
        parameters.putIfAbsent("auth_uuid", account.uuid().toString().replace("-", ""));
        parameters.putIfAbsent("auth_access_token", account.token());
        parameters.putIfAbsent("auth_session", account.token());
        parameters.putIfAbsent("clientid", account.identifier().toString());
        // A missing Xbox user id is stored as an empty string instead of null.
        parameters.putIfAbsent("auth_xuid", account.xboxUserId() == null ? "" : account.xboxUserId());
        parameters.putIfAbsent("user_type", account.userType().argument);
        parameters.putIfAbsent("version_type", profile.version.type().name().toLowerCase(Locale.ROOT));
        parameters.putIfAbsent("launcher_name", "WL");
        parameters.putIfAbsent("launcher_version", LauncherMetadata.version);
        parameters.putIfAbsent("user_properties", "{}");
        parameters.putIfAbsent("library_directory", new File(FileSettings.standardRoot, "libraries").getAbsolutePath());
        parameters.putIfAbsent("classpath_separator", Platform.current.pathSeparator());
        // Uses put rather than putIfAbsent, so a custom resolution replaces any resolution values
        // from custom parameters; without one, these keys exist only if custom parameters supply
        // them.
        if (LaunchFeatureSupport.hasCustomResolution(options)) {
            parameters.put("resolution_width", String.valueOf(options.windowSize.width()));
            parameters.put("resolution_height", String.valueOf(options.windowSize.height()));
        }
        return parameters;
    }

    static String resolveLogConfigurationPath(Profile profile) {
        // Without a logging section or a download entry the result is an empty string, so callers
        // get either a path or empty, never null.
        if (profile.version.logging() == null || profile.version.logging().downloads() == null) {
            return "";
        }
        URL logConfigurationUrl = profile.version.logging().downloads().url();
        // Only the last segment of the URL path is kept, so a URL path ending in
        // /x/client-1.12.xml maps to assets/log_configs/client-1.12.xml under the launcher root.
        String fileName = new File(logConfigurationUrl.getPath()).getName();
        File logConfigurationFile = new File(new File(FileSettings.standardRoot, "assets/log_configs"), fileName);
        return logConfigurationFile.getAbsolutePath();
    }
}
