/*
 * Looks up the self-update's user-facing texts in Translation by fixed keys, one static method per
 * text, for the update classes in this package.
 */
package calderia.loli.launcher.update.launcher;

import calderia.loli.utils.Translation;

public final class UpdateMessages {
    private UpdateMessages() {
    }

    static String updateApplyFailedMessage() {
        return Translation.get("launcher.update.apply_failed");
    }

    static String downloadingTitle() {
        return Translation.get("launcher.update.downloading.title");
    }

    static String downloadingDetail(String version) {
        // The version goes to Translation as the key's argument.
        return Translation.get("launcher.update.downloading.detail", version);
    }

    static String applyingTitle() {
        return Translation.get("launcher.update.applying.title");
    }

    static String applyingDetail() {
        return Translation.get("launcher.update.applying.detail");
    }
}
