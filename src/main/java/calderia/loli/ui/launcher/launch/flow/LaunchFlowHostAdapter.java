/*
 * Implements the launch flow's Host by forwarding each method to one callback given at
 * construction. UI code can therefore wire the controller with lambdas and method references
 * instead of implementing the interface. No method adds logic, threading or null handling, so
 * behaviour and thread safety come entirely from the callbacks. Host methods map one-to-one onto
 * fields, in declaration order.
 */
package calderia.loli.ui.launcher.launch.flow;

import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

import calderia.loli.launcher.update.modpack.ModpackSynchronizer;
import calderia.loli.minecraft.auth.Account;
import calderia.loli.minecraft.launch.ProcessListener;
import calderia.loli.minecraft.launch.options.LaunchOptions;
import calderia.loli.ui.launcher.callbacks.ExceptionSummaryProvider;
import calderia.loli.ui.launcher.callbacks.TranslationProvider;
import calderia.loli.ui.launcher.page.Page;

public final class LaunchFlowHostAdapter implements LaunchFlowController.Host {
  /**
   * May return null, which the controller treats as no account selected and answers by opening the
   * accounts page.
   */
  private final Supplier<Account> accountSupplier;
  private final Runnable refreshLaunchSummaryAction;
  private final Runnable populateAccountsAction;
  private final BiConsumer<Account, Account> replaceManagedAccountAction;
  private final Consumer<ModpackSynchronizer.BuildStatus> updateBuildStatusSummaryAction;
  private final Runnable refreshOptionalModsAction;
  /**
   * Called on the launch worker thread, not the FX thread.
   */
  private final Supplier<LaunchOptions> launchOptionsSupplier;
  /**
   * Tested on the worker thread after a failed launch; true clears the account's session and opens
   * the accounts page.
   */
  private final Predicate<Exception> invalidateManagedSessionPredicate;
  /**
   * Also called on the worker thread; its result replaces the failed account in the managed list.
   */
  private final Function<Account, Account> clearManagedAccountSessionAction;
  private final Consumer<Page> activePageAction;
  /**
   * The Boolean is true only for failure messages; the launch flow passes false for progress,
   * cancel and empty text.
   */
  private final BiConsumer<String, Boolean> launchFeedbackAction;
  private final Function<String, String> idleLaunchFeedbackResolver;
  private final Runnable refreshLaunchActionButtonStyleAction;
  /**
   * Also called on the worker thread, for example for the build-not-ready message.
   */
  private final TranslationProvider translationProvider;
  /**
   * Called on the worker thread with the failed Exception; its text fills the failure message.
   */
  private final ExceptionSummaryProvider exceptionSummaryProvider;
  private final Consumer<ProcessListener> focusConsoleAction;

  /**
   * Parameter order must match the Host methods' intent. The four Runnables share a type, so
   * swapping two of them still compiles. Nothing is null-checked; a null callback throws
   * NullPointerException only when its method is first called.
   */
  public LaunchFlowHostAdapter(
    Supplier<Account> accountSupplier,
    Runnable refreshLaunchSummaryAction,
    Runnable populateAccountsAction,
    BiConsumer<Account, Account> replaceManagedAccountAction,
    Consumer<ModpackSynchronizer.BuildStatus> updateBuildStatusSummaryAction,
    Runnable refreshOptionalModsAction,
    Supplier<LaunchOptions> launchOptionsSupplier,
    Predicate<Exception> invalidateManagedSessionPredicate,
    Function<Account, Account> clearManagedAccountSessionAction,
    Consumer<Page> activePageAction,
    BiConsumer<String, Boolean> launchFeedbackAction,
    Function<String, String> idleLaunchFeedbackResolver,
    Runnable refreshLaunchActionButtonStyleAction,
    TranslationProvider translationProvider,
    ExceptionSummaryProvider exceptionSummaryProvider,
    Consumer<ProcessListener> focusConsoleAction
  ) {
    this.accountSupplier = accountSupplier;
    this.refreshLaunchSummaryAction = refreshLaunchSummaryAction;
    this.populateAccountsAction = populateAccountsAction;
    this.replaceManagedAccountAction = replaceManagedAccountAction;
    this.updateBuildStatusSummaryAction = updateBuildStatusSummaryAction;
    this.refreshOptionalModsAction = refreshOptionalModsAction;
    this.launchOptionsSupplier = launchOptionsSupplier;
    this.invalidateManagedSessionPredicate = invalidateManagedSessionPredicate;
    this.clearManagedAccountSessionAction = clearManagedAccountSessionAction;
    this.activePageAction = activePageAction;
    this.launchFeedbackAction = launchFeedbackAction;
    this.idleLaunchFeedbackResolver = idleLaunchFeedbackResolver;
    this.refreshLaunchActionButtonStyleAction = refreshLaunchActionButtonStyleAction;
    this.translationProvider = translationProvider;
    this.exceptionSummaryProvider = exceptionSummaryProvider;
    this.focusConsoleAction = focusConsoleAction;
  }

  @Override
  public Account resolveAccount() {
    return accountSupplier.get();
  }

  @Override
  public void refreshLaunchSummary() {
    refreshLaunchSummaryAction.run();
  }

  @Override
  public void populateAccounts() {
    populateAccountsAction.run();
  }

  @Override
  public void replaceManagedAccount(Account previousAccount, Account nextAccount) {
    replaceManagedAccountAction.accept(previousAccount, nextAccount);
  }

  @Override
  public void updateBuildStatusSummary(ModpackSynchronizer.BuildStatus status) {
    updateBuildStatusSummaryAction.accept(status);
  }

  @Override
  public void refreshOptionalMods() {
    refreshOptionalModsAction.run();
  }

  @Override
  public LaunchOptions currentLaunchOptions() {
    return launchOptionsSupplier.get();
  }

  @Override
  public boolean shouldInvalidateManagedSession(Exception exception) {
    return invalidateManagedSessionPredicate.test(exception);
  }

  @Override
  public Account clearManagedAccountSession(Account account) {
    return clearManagedAccountSessionAction.apply(account);
  }

  @Override
  public void setActivePage(Page page) {
    activePageAction.accept(page);
  }

  @Override
  public void setLaunchFeedback(String text, boolean error) {
    // The boolean is autoboxed to Boolean for the BiConsumer.
    launchFeedbackAction.accept(text, error);
  }

  @Override
  public String resolveIdleLaunchFeedback(String blockedReason) {
    return idleLaunchFeedbackResolver.apply(blockedReason);
  }

  @Override
  public void refreshLaunchActionButtonStyle() {
    refreshLaunchActionButtonStyleAction.run();
  }

  @Override
  public String tr(String key, Object... args) {
    // The varargs array is passed through as one array, so the provider sees the same arguments.
    return translationProvider.tr(key, args);
  }

  @Override
  public String summarizeException(Exception exception) {
    return exceptionSummaryProvider.summarizeException(exception);
  }

  @Override
  public void focusConsole(ProcessListener listener) {
    focusConsoleAction.accept(listener);
  }
}
