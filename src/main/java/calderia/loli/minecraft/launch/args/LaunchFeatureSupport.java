/*
 * Builds the boolean feature flags that launch arguments are checked against, from the demo
 * setting and the window size in the launch options; every quick-play flag is fixed to false.
 */
package calderia.loli.minecraft.launch.args;

import java.util.HashMap;
import java.util.Map;

import calderia.loli.minecraft.launch.options.LaunchOptions;

final class LaunchFeatureSupport {
    private LaunchFeatureSupport() {
    }

    static Map<String, Boolean> resolveFeatures(LaunchOptions options) {
        Map<String, Boolean> features = new HashMap<>();
        features.put("is_demo_user", options.demo);
        features.put("has_custom_resolution", hasCustomResolution(options));
        features.put("has_quick_plays_support", false);
        features.put("is_quick_play_singleplayer", false);
        features.put("is_quick_play_multiplayer", false);
        features.put("is_quick_play_realms", false);
        return features;
    }

    /**
     * True only for a non-null, non-fullscreen window with both sides positive, so 854x480
     * windowed qualifies while 0x480 or any fullscreen size does not.
     */
    static boolean hasCustomResolution(LaunchOptions options) {
        return options.windowSize != null
                && !options.windowSize.fullscreen()
                && options.windowSize.width() > 0
                && options.windowSize.height() > 0;
    }
}
