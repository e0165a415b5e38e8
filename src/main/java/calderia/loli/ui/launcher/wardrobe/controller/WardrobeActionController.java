/*
 * Runs the wardrobe's equip, delete and import actions against the launcher backend for the
 * current account. Each action first calls requireManagedAccount to make sure an account is
 * resolved and launcher-managed, then updates the status, and for equip and import also the
 * preview, on the calling thread. The backend work runs on a daemon thread, which returns through
 * Platform.runLater to report an error or to ask the host to reload the remote skins. Shared skin
 * state and status are reached only through Host; the class itself keeps just the host and the
 * coordinator.
 */
package calderia.loli.ui.launcher.wardrobe.controller;

import java.io.File;
import java.util.Objects;

import javafx.application.Platform;
import javafx.scene.image.Image;
import javafx.stage.FileChooser;
import javafx.stage.Window;

import moe.mickey.minecraft.skin.fx.SkinHelper;

import calderia.loli.launcher.backend.LauncherBackendClient;
import calderia.loli.launcher.files.LauncherDirectories;
import calderia.loli.minecraft.auth.Account;
import calderia.loli.ui.launcher.wardrobe.model.SkinPreset;
import calderia.loli.ui.launcher.wardrobe.preview.WardrobeSkinModelDetector;

public final class WardrobeActionController {
    private final Host host;
    private final WardrobeRemoteSkinCoordinator remoteSkinCoordinator;

    public WardrobeActionController(Host host, WardrobeRemoteSkinCoordinator remoteSkinCoordinator) {
        this.host = host;
        this.remoteSkinCoordinator = remoteSkinCoordinator;
    }

    /**
     * Returns early when the skin is already the resolved one, so clicking the equipped card again
     * sends no request. The resolved id and the preview are set before the backend call, so on
     * failure they stay on the new skin and only the status shows the error. Custom skins are
     * activated on the backend by id; the rest go through the coordinator.
     */
    public void equipSkin(SkinPreset skin) {
        if (skin != null && Objects.equals(host.resolvedSkinId(), skin.id())) {
            return;
        }

        var account = requireManagedAccount();
        if (account == null) {
            return;
        }

        host.syncModelTypeFromSkin(skin, true);
        host.setResolvedSkinId(skin.id());
        host.applySkinToPreview(skin);
        host.setStatus(host.tr("ui.wardrobe.status.applying", host.formatWardrobeSkinName(skin)), false);
        runDaemonTask("wardrobe-equip", () -> {
            try {
                if (skin.custom()) {
                    LauncherBackendClient.activateSkin(account, skin.id());
                } else {
                    remoteSkinCoordinator.applyBuiltInSkin(account, skin);
                }
                // The success text is handed to the refresh instead of being set here, so the host
                // decides when to show it relative to reloading the list.
                Platform.runLater(() -> host.refreshRemoteSkins(host.tr("ui.wardrobe.status.equipped", host.formatWardrobeSkinName(skin), account.username()), false));
            } catch (Exception e) {
                Platform.runLater(() -> host.setStatus(host.tr("ui.wardrobe.status.equip_failed", host.summarizeException(e)), true));
            }
        });
    }

    /**
     * Nothing changes locally until the backend delete returns without throwing. The caches are
     * then cleared on the FX thread before the refresh, so the refreshed cards cannot come from
     * stale cached entries.
     */
    public void deleteSkin(SkinPreset skin) {
        var account = requireManagedAccount();
        if (account == null) {
            return;
        }

        host.setStatus(host.tr("ui.wardrobe.status.deleting", host.formatWardrobeSkinName(skin)), false);
        runDaemonTask("wardrobe-delete", () -> {
            try {
                LauncherBackendClient.deleteSkin(account, skin.id());
                Platform.runLater(() -> {
                    host.removeSkinFromCaches(skin.id());
                    host.refreshRemoteSkins(host.tr("ui.wardrobe.status.deleted", host.formatWardrobeSkinName(skin)), false);
                });
            } catch (Exception e) {
                Platform.runLater(() -> host.setStatus(host.tr("ui.wardrobe.status.delete_failed", host.summarizeException(e)), true));
            }
        });
    }

    /**
     * The account is checked before the dialog opens, so no file chooser appears when there is no
     * usable account. The dialog starts in the launcher working root only if that path exists and
     * is a directory. Cancelling returns null and ends the action without any status change.
     */
    public void importSkin() {
        var account = requireManagedAccount();
        if (account == null) {
            return;
        }

        var chooser = new FileChooser();
        chooser.setTitle(host.tr("ui.wardrobe.import.title"));
        chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter(host.tr("ui.wardrobe.import.filter"), "*.png"));
        if (LauncherDirectories.workingRoot.exists() && LauncherDirectories.workingRoot.isDirectory()) {
            chooser.setInitialDirectory(LauncherDirectories.workingRoot);
        }
        File selected = chooser.showOpenDialog(host.ownerWindow());
        if (selected == null) {
            return;
        }
        importSkin(account, selected);
    }

    /**
     * Checks the chosen texture, shows it in the preview and uploads it.
     */
    void importSkin(Account account, File selected) {
        // Background loading is off, so isError and the skin-shape check see a fully loaded image.
        // Failures in this synchronous part are caught by the outer handler, which reports the raw
        // exception message instead of summarizeException.
        try {
            var image = new Image(selected.toURI().toString(), false);
            if (image.isError() || !SkinHelper.isSkin(image)) {
                host.setStatus(host.tr("ui.wardrobe.import.invalid_texture"), true);
                return;
            }
            // Removes only a trailing lowercase .png: "steve.png" becomes "steve", but "STEVE.PNG"
            // is left as it is.
            var displayName = selected.getName().replaceFirst("\\.png$", "");
            var slim = WardrobeSkinModelDetector.detectSlimModel(image);
            // A preset with the fixed id preview-upload and the local file path lets the preview
            // show the texture before the server has stored it.
            var previewSkin = new SkinPreset("preview-upload", displayName, null, selected.getAbsolutePath(), slim, true);
            host.syncModelTypeFromSkin(previewSkin, true);
            host.applySkinToPreview(previewSkin);
            host.setStatus(host.tr("ui.wardrobe.status.uploading", displayName), false);
            runDaemonTask("wardrobe-upload", () -> {
                try {
                    // The slim flag detected from the image is the same value used for the
                    // preview, so the upload is sent with the model type the user is already
                    // looking at.
                    LauncherBackendClient.uploadSkin(account, displayName, slim, selected);
                    Platform.runLater(() -> host.refreshRemoteSkins(host.tr("ui.wardrobe.status.imported", displayName), false));
                } catch (Exception e) {
                    Platform.runLater(() -> host.setStatus(host.tr("ui.wardrobe.status.import_failed", host.summarizeException(e)), true));
                }
            });
        } catch (Exception e) {
            host.setStatus(host.tr("ui.wardrobe.status.import_failed", e.getMessage()), true);
        }
    }

    /**
     * Both failure cases set an error status before returning null, so callers only need a null
     * check and must not set a status of their own.
     */
    private Account requireManagedAccount() {
        var account = host.resolveAccount();
        if (account == null) {
            host.setStatus(host.tr("ui.wardrobe.status.select_account"), true);
            return null;
        }
        if (!LauncherBackendClient.isLauncherManaged(account)) {
            host.setStatus(host.tr("ui.wardrobe.status.sign_in_again"), true);
            return null;
        }
        return account;
    }

    /**
     * Each action starts its own thread, so repeated clicks run at the same time with no order
     * between them. Marking the thread as a daemon keeps a pending request from holding the JVM
     * open on exit.
     */
    private void runDaemonTask(String threadName, Runnable action) {
        var thread = new Thread(action, threadName);
        thread.setDaemon(true);
        thread.start();
    }

    public interface Host {
        Account resolveAccount();

        Window ownerWindow();

        String tr(String key, Object... args);

        String summarizeException(Exception e);

        void setStatus(String text, boolean error);

        void syncModelTypeFromSkin(SkinPreset skin, boolean persist);

        void applySkinToPreview(SkinPreset skin);

        String formatWardrobeSkinName(SkinPreset skin);

        void refreshRemoteSkins(String statusText, boolean preferAuthoritativeRemote);

        void removeSkinFromCaches(String skinId);

        String resolvedSkinId();

        void setResolvedSkinId(String resolvedSkinId);
    }
}
