/*
 * Chooses the launch button's colour scheme from the launch state. Busy, cancelling or error
 * states use the close style; a pending modpack update, or progress text about updating, syncing
 * or downloading, uses the account style; otherwise the launch style is used.
 */
package calderia.loli.ui.launcher.launch.view;

import java.util.Locale;

import calderia.loli.ui.launcher.launch.state.LaunchState;
import calderia.loli.ui.settings.ColorStyle;

public final class LaunchActionButtonStyleSupport {

    private LaunchActionButtonStyleSupport() {
    }

    public static ColorStyle.ButtonStyle resolve(LaunchState state, ColorStyle styles) {
        if (state.errorState || state.cancelRequested || state.busy) {
            return styles.close;
        }
        if (state.cachedBuildStatus != null && state.cachedBuildStatus.requiresUpdate()) {
            return styles.account;
        }

        // The text is lower-cased with the root locale so the matches do not depend on the user's
        // locale; for example, "Downloading libraries" matches "downloading".
        String normalized = state.progressText == null ? "" : state.progressText.toLowerCase(Locale.ROOT);
        if (normalized.contains("update")
                || normalized.contains("syncing build")
                || normalized.contains("downloading")) {
            return styles.account;
        }
        return styles.launch;
    }
}
