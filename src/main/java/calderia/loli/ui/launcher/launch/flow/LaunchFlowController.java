/*
 * Runs one launch request from the button press to a running game. The calling thread checks the
 * selected account, then a single daemon worker thread calls the coordinator step by step: access
 * refresh, build inspection and sync, local preparation, session refresh, runtime install, authlib
 * injector, and finally process start. The worker posts every UI change to the Host through
 * Platform.runLater. Calls to LaunchFlowStateSupport.ensureLaunchNotCancelled between steps and
 * inside progress callbacks are where cancellation takes effect. LaunchState holds the busy flag,
 * the cancel request, the worker thread and the tracked process id, and is shared with the three
 * support classes. Failures go to LaunchFlowFailureSupport, and a started process goes to
 * LaunchFlowProcessSupport.
 */
package calderia.loli.ui.launcher.launch.flow;

import javafx.application.Platform;

import calderia.loli.launcher.backend.LauncherBackendClient;
import calderia.loli.launcher.launch.LaunchPipelineCoordinator;
import calderia.loli.launcher.update.modpack.ModpackSynchronizer;
import calderia.loli.minecraft.auth.Account;
import calderia.loli.minecraft.java.model.JavaRuntime;
import calderia.loli.minecraft.launch.ProcessListener;
import calderia.loli.minecraft.launch.loader.LoaderInstallationResult;
import calderia.loli.minecraft.launch.options.LaunchOptions;
import calderia.loli.ui.launcher.launch.state.LaunchFlowStateSupport;
import calderia.loli.ui.launcher.launch.state.LaunchState;
import calderia.loli.ui.launcher.page.Page;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class LaunchFlowController {
  private static final Logger logger = LogManager.getLogger(LaunchFlowController.class);

  /**
   * The worker thread calls this directly for tr and currentLaunchOptions; every other call it
   * makes goes through Platform.runLater.
   */
  private final Host host;
  private final LaunchState state;
  private final LaunchPipelineCoordinator pipelineCoordinator;

  public LaunchFlowController(Host host, LaunchState state) {
    this.host = host;
    this.state = state;
    // Each controller owns its own coordinator, and every step of a launch runs on it in sequence.
    this.pipelineCoordinator = new LaunchPipelineCoordinator();
  }

  public void requestLaunchCancel() {
    // Does nothing when no launch is running or a cancel is already pending, so repeated presses
    // never interrupt the worker twice.
    if (!state.busy || state.cancelRequested) {
      return;
    }

    state.cancelRequested = true;
    if (state.workerThread != null) {
      // The interrupt breaks blocking I/O in the worker, and the generic Exception catch treats
      // the resulting failure as a cancel because cancelRequested is already true; if workerThread
      // is still null, only the flag is set.
      state.workerThread.interrupt();
    }

    host.setLaunchFeedback(
      host.tr("ui.launch.feedback.cancel_requested"),
      false
    );
    updateLaunchActionAvailability();
  }

  public void launchSelectedProfile() {
    // Long.MIN_VALUE means no game process is tracked; while one runs, a launch press only
    // refreshes the summary.
    if (state.activeMinecraftProcessId != Long.MIN_VALUE) {
      host.refreshLaunchSummary();
      return;
    }

    Account account = host.resolveAccount();
    if (account == null) {
      host.refreshLaunchSummary();
      host.setActivePage(Page.ACCOUNTS);
      return;
    }

    // This check runs on the calling thread with the account as it is now; the worker repeats it
    // after refreshing access.
    if (!LauncherBackendClient.hasLaunchAccess(account)) {
      host.refreshLaunchSummary();
      LaunchFlowFailureSupport.openAccountsPageIfSignInRequired(host,
        LauncherBackendClient.launchBlockedReason(account));
      return;
    }

    LaunchFlowStateSupport.setLaunchBusy(host, state, host.tr("ui.launch.feedback.checking_access"));

    Thread launchThread = new Thread(() -> {
      // Recorded here so requestLaunchCancel can interrupt this thread.
      state.workerThread = Thread.currentThread();
      // Always holds the newest account version, so the failure handler at the bottom receives the
      // version current when the step failed.
      Account workingAccount = account;

      try {
        LaunchFlowStateSupport.ensureLaunchNotCancelled(state);
        workingAccount = pipelineCoordinator.refreshAccountAccess(workingAccount);
        LaunchFlowStateSupport.ensureLaunchNotCancelled(state);
        final Account accessCheckedAccount = workingAccount;

        Platform.runLater(() -> {
          // The original account is the key being replaced; the next replacement keys on
          // accessCheckedAccount, so the two replacements chain.
          host.replaceManagedAccount(account, accessCheckedAccount);
          host.populateAccounts();
          host.refreshLaunchSummary();
        });

        String blockedReason = LauncherBackendClient.launchBlockedReason(accessCheckedAccount);
        // A blank reason means launching is allowed; otherwise the worker leaves busy state and
        // returns without going through the failure path.
        if (!blockedReason.isBlank()) {
          Platform.runLater(() -> {
            LaunchFlowStateSupport.clearLaunchBusy(host, state);
            host.refreshLaunchSummary();
            LaunchFlowFailureSupport.openAccountsPageIfSignInRequired(host, blockedReason);
          });
          return;
        }

        ModpackSynchronizer.BuildStatus initialBuildStatus = pipelineCoordinator.inspectBuildStatus();
        LaunchFlowStateSupport.ensureLaunchNotCancelled(state);

        Platform.runLater(() -> {
          state.cachedBuildStatus = initialBuildStatus;
          host.updateBuildStatusSummary(initialBuildStatus);
          host.refreshLaunchSummary();
        });

        // The build is synced when it is not ready or needs an update, and skipped entirely when
        // it is ready and current.
        if (!initialBuildStatus.ready() || initialBuildStatus.requiresUpdate()) {
          Platform.runLater(() -> host.setLaunchFeedback(host.tr("ui.launch.feedback.updating_build"), false));
          final ModpackSynchronizer.SyncSummary syncSummary = pipelineCoordinator.syncBuild(message -> {
            // Checking inside the progress callback lets a cancel stop the sync between messages
            // rather than only after it finishes.
            LaunchFlowStateSupport.ensureLaunchNotCancelled(state);
            Platform.runLater(() -> host.setLaunchFeedback(message, false));
          });
          LaunchFlowStateSupport.ensureLaunchNotCancelled(state);
          ModpackSynchronizer.BuildStatus refreshedBuildStatus = pipelineCoordinator.inspectBuildStatus();
          LaunchFlowStateSupport.ensureLaunchNotCancelled(state);

          Platform.runLater(() -> {
            state.cachedBuildStatus = refreshedBuildStatus;
            host.updateBuildStatusSummary(refreshedBuildStatus);
            host.refreshOptionalMods();
            host.refreshLaunchSummary();
            // Example: downloaded 0 and removed 0 gives build_checked; downloaded 3 and removed 0
            // gives build_updated.
            final String key = syncSummary.downloaded() <= 0 && syncSummary.removed() <= 0
              ? "ui.launch.feedback.build_checked"
              : "ui.launch.feedback.build_updated";
            host.setLaunchFeedback(host.tr(key), false);
          });
          if (!refreshedBuildStatus.ready() || refreshedBuildStatus.requiresUpdate()) {
            // Runnables posted earlier run first, so the build_updated text is shown and then
            // replaced by the failure message this exception leads to.
            throw new IllegalStateException(host.tr("ui.launch.feedback.build_not_ready"));
          }
        }

        Platform.runLater(() -> host.setLaunchFeedback(host.tr("ui.launch.feedback.preparing_local"), false));
        pipelineCoordinator.prepareRuntime(message -> {
          LaunchFlowStateSupport.ensureLaunchNotCancelled(state);
          Platform.runLater(() -> host.setLaunchFeedback(message, false));
        });
        LaunchFlowStateSupport.ensureLaunchNotCancelled(state);
        Platform.runLater(host::refreshOptionalMods);

        Platform.runLater(() -> host.setLaunchFeedback(host.tr("ui.launch.feedback.refreshing_session"), false));
        workingAccount = pipelineCoordinator.refreshLauncherSession(workingAccount);
        LaunchFlowStateSupport.ensureLaunchNotCancelled(state);
        final Account refreshedAccount = workingAccount;

        Platform.runLater(() -> {
          // Keyed on the account installed by the first replacement, not the original one.
          host.replaceManagedAccount(accessCheckedAccount, refreshedAccount);
          host.populateAccounts();
          host.refreshLaunchSummary();
          host.setLaunchFeedback(host.tr("ui.launch.feedback.preparing_minecraft"), false);
        });

        // Read on the worker thread, not through Platform.runLater.
        final var options = host.currentLaunchOptions();
        // A null javaRuntime setting passes no preferred runtime to the install step.
        final JavaRuntime preferredJavaRuntime = options.javaRuntime != null
          ? options.javaRuntime.getIfEnabled()
          : null;
        final LoaderInstallationResult installation = pipelineCoordinator.ensureRuntimeInstalled(
          preferredJavaRuntime,
          message -> {
            LaunchFlowStateSupport.ensureLaunchNotCancelled(state);
            Platform.runLater(() -> host.setLaunchFeedback(message, false));
          }
        );
        LaunchFlowStateSupport.ensureLaunchNotCancelled(state);
        // Written from the worker thread, unlike the other state fields, which change inside
        // Platform.runLater.
        state.activeRuntimeTarget = installation.runtimeTarget();
        pipelineCoordinator.applyRuntimeOptions(options, installation);
        LaunchFlowStateSupport.ensureLaunchNotCancelled(state);
        pipelineCoordinator.ensureAuthlibInjector(refreshedAccount, message -> {
          LaunchFlowStateSupport.ensureLaunchNotCancelled(state);
          Platform.runLater(() -> host.setLaunchFeedback(message, false));
        });
        LaunchFlowStateSupport.ensureLaunchNotCancelled(state);
        pipelineCoordinator.applyGlobalLaunchContext(options, refreshedAccount);

        Platform.runLater(() -> host.setLaunchFeedback(host.tr("ui.launch.feedback.starting_game"), false));
        LaunchFlowStateSupport.ensureLaunchNotCancelled(state);
        ProcessListener listener = pipelineCoordinator.launch(pipelineCoordinator.buildRuntimeProfile(installation));

        Platform.runLater(() -> {
          host.focusConsole(listener);
          // Tracking starts before busy is cleared.
          LaunchFlowProcessSupport.monitorMinecraftProcess(host, state, listener);
          LaunchFlowStateSupport.clearLaunchBusy(host, state);
          host.refreshLaunchSummary();
        });
      } catch (LaunchCancelledException exception) {
        LaunchFlowFailureSupport.handleLaunchCancelled(host, state);
      } catch (Exception exception) {
        // The cancel's interrupt makes a blocked request fail; that is still a cancel.
        if (state.cancelRequested) {
          LaunchFlowFailureSupport.handleLaunchCancelled(host, state);
        } else {
          // Passes the newest account version, which may be the access-checked or
          // session-refreshed one.
          LaunchFlowFailureSupport.handleLaunchFailure(logger, host, state, exception, workingAccount);
        }
      } catch (Throwable throwable) {
        // Errors and other non-Exception throwables take a path that only reports the failure and
        // never touches the account.
        LaunchFlowFailureSupport.handleFatalLaunchFailure(logger, host, state, throwable);
      }
    }, "launch-installer");
    // A daemon thread does not keep the JVM running if the launcher closes mid-launch.
    launchThread.setDaemon(true);
    launchThread.start();
  }

  public void updateLaunchActionAvailability() {
    LaunchFlowStateSupport.updateLaunchActionAvailability(host, state);
  }

  /**
   * The UI surface the launch flow drives; the worker thread also calls
   * shouldInvalidateManagedSession, clearManagedAccountSession and summarizeException directly
   * through LaunchFlowFailureSupport.
   */
  public interface Host {
    Account resolveAccount();
    void refreshLaunchSummary();
    void populateAccounts();
    void replaceManagedAccount(Account previousAccount, Account nextAccount);
    void updateBuildStatusSummary(ModpackSynchronizer.BuildStatus status);
    void refreshOptionalMods();
    LaunchOptions currentLaunchOptions();
    boolean shouldInvalidateManagedSession(Exception exception);
    Account clearManagedAccountSession(Account account);
    void setActivePage(Page page);
    void setLaunchFeedback(String text, boolean error);
    String resolveIdleLaunchFeedback(String blockedReason);
    void refreshLaunchActionButtonStyle();
    String tr(String key, Object... args);
    String summarizeException(Exception exception);
    void focusConsole(ProcessListener listener);
  }
}
