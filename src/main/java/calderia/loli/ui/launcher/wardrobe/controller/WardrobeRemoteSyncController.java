/*
 * Refreshes the wardrobe's remote skins. The fetch runs on a new daemon thread, and its result is
 * written into the shared WardrobeState on the FX thread through Platform.runLater. A generation
 * counter is incremented on each refresh, which lets a finished fetch detect that a newer refresh
 * has started and discard itself, on success and on failure alike.
 */
package calderia.loli.ui.launcher.wardrobe.controller;

import javafx.application.Platform;

import calderia.loli.launcher.backend.LauncherBackendClient;
import calderia.loli.minecraft.auth.Account;
import calderia.loli.ui.launcher.callbacks.ExceptionSummaryProvider;
import calderia.loli.ui.launcher.callbacks.TranslationProvider;
import calderia.loli.ui.launcher.wardrobe.state.WardrobeState;

/**
 * Reloads the account's remote skins on a daemon thread and applies them on the FX thread. Only the
 * newest refresh is applied.
 */
public final class WardrobeRemoteSyncController {
    private final Host host;
    private final WardrobeState state;
    private final WardrobeRemoteSkinCoordinator remoteSkinCoordinator;
    /**
     * It is touched only by refresh and its runLater callbacks, all of which run on the FX thread,
     * so it needs no synchronisation.
     */
    private long generation;

    public WardrobeRemoteSyncController(Host host, WardrobeState state, WardrobeRemoteSkinCoordinator remoteSkinCoordinator) {
        this.host = host;
        this.state = state;
        this.remoteSkinCoordinator = remoteSkinCoordinator;
    }

    /**
     * Call on the FX thread. successStatus (may be null) is shown once the list is applied;
     * preferAuthoritativeRemote drops the locally chosen skin so the remote active one shows.
     */
    public void refresh(String successStatus, boolean preferAuthoritativeRemote) {
        long current = ++generation;
        Account account = host.resolveAccount();
        // With no account, or an account the launcher backend does not manage, there is nothing to
        // fetch, so the view is rebuilt at once. The generation bump above still cancels any fetch
        // that is in flight.
        if (account == null || !LauncherBackendClient.isLauncherManaged(account)) {
            host.clearRemoteSkins();
            host.refreshSelection();
            host.populateCards();
            return;
        }
        Thread thread = new Thread(() -> {
            try {
                var remote = remoteSkinCoordinator.fetchRemoteSkins(account);
                Platform.runLater(() -> {
                    // Example: refresh A takes generation 1, then refresh B takes 2 before A's
                    // fetch returns. A's callback sees 1 != 2 and drops its result.
                    if (current != generation) {
                        return;
                    }
                    // Clearing first replaces the previous remote list instead of appending to it.
                    host.clearRemoteSkins();
                    state.remoteSkins.addAll(remote.skins());
                    state.activeRemoteSkinId = remote.activeSkinId();
                    state.imageCache.putAll(remote.textures());
                    if (preferAuthoritativeRemote) {
                        state.resolvedSkinId = null;
                    }
                    host.refreshSelection();
                    host.populateCards();
                    if (successStatus != null) {
                        host.setStatus(successStatus, false);
                    }
                });
            } catch (Exception e) {
                Platform.runLater(() -> {
                    if (current == generation) {
                        host.setStatus(host.tr("ui.wardrobe.status.sync_failed", host.summarizeException(e)), true);
                    }
                });
            }
        }, "wardrobe-sync");
        // As a daemon thread, a fetch that is still running does not keep the JVM alive at exit.
        thread.setDaemon(true);
        thread.start();
    }

    public interface Host extends TranslationProvider, ExceptionSummaryProvider {
        Account resolveAccount();

        void clearRemoteSkins();

        void refreshSelection();

        void populateCards();

        void setStatus(String text, boolean error);
    }
}
