/*
 * Holds the text rules that decide which launch status messages are shown and which short label
 * the launch button carries. Matching is done on a Locale.ROOT lower-cased copy of the status
 * text, so English substrings are recognised regardless of case. Button labels come back
 * translated through the host.
 */
package calderia.loli.ui.launcher.launch.view;

import java.util.Locale;

import calderia.loli.ui.launcher.launch.state.LaunchState;

public final class LaunchUiTextSupport {
    private LaunchUiTextSupport() {
    }

    /**
     * Error text is shown whenever it is non-blank. Non-error text is hidden when blank and for
     * routine states. For example, "Build ready (v2)" lower-cases to "build ready (v2)", passes
     * the startsWith check and is hidden.
     */
    public static boolean shouldShowLaunchFeedback(String text, boolean error) {
        if (error) {
            return text != null && !text.isBlank();
        }
        if (text == null || text.isBlank()) {
            return false;
        }
        String normalized = text.toLowerCase(Locale.ROOT);
        if (normalized.equals("running")
                || normalized.equals("ready")
                || normalized.contains("already running")
                || normalized.startsWith("build is ready")
                || normalized.startsWith("build ready")) {
            return false;
        }
        return true;
    }

    /**
     * Returns an empty string for a null, blank or "already running" reason, so no idle feedback
     * appears. Any other reason is returned with its original casing.
     */
    public static String resolveIdleLaunchFeedback(String blockedReason) {
        if (blockedReason == null || blockedReason.isBlank()) {
            return "";
        }
        String normalized = blockedReason.toLowerCase(Locale.ROOT);
        return normalized.contains("already running") ? "" : blockedReason;
    }

    /**
     * Checks run in priority order: busy state, then a live process, then error, then substring
     * matches, and the first match wins. For example, "Cancel blocked" gets the blocked label,
     * because "blocked" is tested before "cancel".
     */
    public static String compactLaunchButtonText(LaunchState state, LaunchUiController.Host host, String text, boolean error) {
        if (state.busy) {
            return state.cancelRequested ? host.tr("ui.launch.action.cancelling") : host.tr("ui.launch.action.cancel");
        }
        // Any process id other than Long.MIN_VALUE is treated as a game in progress.
        if (state.activeMinecraftProcessId != Long.MIN_VALUE) {
            return host.tr("ui.launch.action.in_game");
        }
        if (error) {
            return host.tr("ui.launch.action.retry");
        }
        if (text == null || text.isBlank()) {
            return host.tr("ui.launch.action.launch");
        }
        String normalized = text.toLowerCase(Locale.ROOT);
        if (normalized.contains("no account") || normalized.contains("sign in")) {
            return host.tr("ui.launch.action.sign_in");
        }
        if (normalized.contains("no access role") || normalized.contains("no access")) {
            return host.tr("ui.launch.action.no_access");
        }
        if (normalized.contains("join disabled")) {
            return host.tr("ui.launch.action.unavailable");
        }
        if (normalized.contains("blocked")) {
            return host.tr("ui.launch.action.blocked");
        }
        if (normalized.contains("cancel")) {
            return host.tr("ui.launch.action.launch");
        }
        if (normalized.contains("checking")) {
            return host.tr("ui.launch.action.checking");
        }
        if (normalized.contains("installing")) {
            return host.tr("ui.launch.action.installing");
        }
        if (normalized.contains("syncing build") || normalized.contains("updating build")) {
            return host.tr("ui.launch.action.updating");
        }
        if (normalized.contains("refreshing session")) {
            return host.tr("ui.launch.action.authorizing");
        }
        if (normalized.contains("download")) {
            return host.tr("ui.launch.action.downloading");
        }
        if (normalized.contains("extract") || normalized.contains("prepare") || normalized.contains("preparing")) {
            return host.tr("ui.launch.action.preparing");
        }
        if (normalized.contains("launch requested") || normalized.contains("starting game") || normalized.contains("pid")) {
            return host.tr("ui.launch.action.starting");
        }
        if (normalized.contains("running")) {
            return host.tr("ui.launch.action.running");
        }
        // Unmatched text is shown raw, capped at 20 characters. A 25-character string becomes its
        // first 17 characters plus "...", while an 18-character string is kept whole.
        return text.length() > 18 ? text.substring(0, 17) + "..." : text;
    }
}
