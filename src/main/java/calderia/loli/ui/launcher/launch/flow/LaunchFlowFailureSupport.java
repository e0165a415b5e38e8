/*
 * Turns the end of a launch attempt into UI updates: a cancel, an ordinary failure, a fatal
 * throwable, or a blocked access check. The handlers run on the worker thread and post their UI
 * work through Platform.runLater, each clearing busy state and refreshing the summary. An ordinary
 * failure may instead clear the account's session and open the accounts page rather than show an
 * error.
 */
package calderia.loli.ui.launcher.launch.flow;

import java.util.Locale;

import javafx.application.Platform;

import calderia.loli.minecraft.auth.Account;
import calderia.loli.ui.launcher.launch.state.LaunchFlowStateSupport;
import calderia.loli.ui.launcher.launch.state.LaunchState;
import calderia.loli.ui.launcher.page.Page;

import org.apache.logging.log4j.Logger;

public final class LaunchFlowFailureSupport {
  private LaunchFlowFailureSupport() {
  }

  public static void handleLaunchCancelled(LaunchFlowController.Host host, LaunchState state) {
    Platform.runLater(() -> {
      LaunchFlowStateSupport.clearLaunchBusy(host, state);
      host.refreshLaunchSummary();
      host.setLaunchFeedback(host.tr("ui.launch.feedback.cancelled"), false);
    });
  }

  public static void handleLaunchFailure(
    Logger logger,
    LaunchFlowController.Host host,
    LaunchState state,
    Exception exception,
    Account failedAccount
  ) {
    // Logging, the summary and the session decision all run on the worker thread before anything
    // is posted.
    logger.error("Launch pipeline failed.", exception);
    String details = host.summarizeException(exception);
    boolean invalidateSession = host.shouldInvalidateManagedSession(exception);
    Account effectiveAccount = invalidateSession
      ? host.clearManagedAccountSession(failedAccount)
      : failedAccount;
    Platform.runLater(() -> {
      if (invalidateSession) {
        // Swaps the failed account for the version returned with its session cleared.
        host.replaceManagedAccount(failedAccount, effectiveAccount);
        host.populateAccounts();
      }
      LaunchFlowStateSupport.clearLaunchBusy(host, state);
      host.refreshLaunchSummary();
      // A cleared session sends the user to the accounts page with no error text.
      if (invalidateSession) {
        host.setActivePage(Page.ACCOUNTS);
        return;
      }
      host.setLaunchFeedback(
        host.tr("ui.launch.feedback.failed", details),
        true
      );
    });
  }

  public static void handleFatalLaunchFailure(
    Logger logger,
    LaunchFlowController.Host host,
    LaunchState state,
    Throwable throwable
  ) {
    logger.error("Launch pipeline failed with fatal throwable.", throwable);
    // Example: an OutOfMemoryError with a null message is shown as "OutOfMemoryError".
    String details = summarizeThrowable(throwable);
    Platform.runLater(() -> {
      LaunchFlowStateSupport.clearLaunchBusy(host, state);
      host.refreshLaunchSummary();
      host.setLaunchFeedback(
        host.tr("ui.launch.feedback.failed", details),
        true
      );
    });
  }

  public static void openAccountsPageIfSignInRequired(
    LaunchFlowController.Host host,
    String blockedReason
  ) {
    if (isSignInRequired(blockedReason)) {
      host.setActivePage(Page.ACCOUNTS);
    }
  }

  private static boolean isSignInRequired(String blockedReason) {
    // Case-insensitive substring match: "Please Sign In again" is true; null, "", "signin" and
    // "sign-in" are false.
    return blockedReason != null
      && blockedReason.toLowerCase(Locale.ROOT).contains("sign in");
  }

  private static String summarizeThrowable(Throwable throwable) {
    String message = throwable.getMessage();
    return message != null && !message.isBlank()
      ? message
      : throwable.getClass().getSimpleName();
  }
}
