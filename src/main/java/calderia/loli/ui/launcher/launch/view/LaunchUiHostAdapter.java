/*
 * Adapts a set of plain callbacks into the LaunchUiController.Host interface, so the launch view
 * can use them as one host object. The constructor captures every collaborator once. uiKit and
 * pageChrome return the stored objects. Each remaining Host method forwards straight to its
 * matching Supplier, Consumer or Runnable, with no extra logic, state or threading.
 */
package calderia.loli.ui.launcher.launch.view;

import java.util.function.Consumer;
import java.util.function.Supplier;

import javafx.scene.layout.AnchorPane;

import calderia.loli.ui.launcher.callbacks.TranslationProvider;
import calderia.loli.ui.launcher.components.LauncherUiKit;
import calderia.loli.ui.launcher.page.PageChromeController;

public final class LaunchUiHostAdapter implements LaunchUiController.Host {
    private final LauncherUiKit uiKit;
    private final PageChromeController pageChrome;
    private final TranslationProvider translationProvider;
    /**
     * The supplier is asked again on every createConsoleActionButton call, so whether each call
     * gets a fresh pane or a shared one depends entirely on the supplier passed in here.
     */
    private final Supplier<AnchorPane> consoleActionButtonSupplier;
    private final Runnable refreshLaunchSummaryAction;
    private final Runnable refreshBuildStatusAction;
    private final Consumer<Boolean> updateBackdropAction;
    private final Runnable ensureBackdropTimelineAction;
    private final Runnable launchRequestedAction;
    private final Runnable launchCancelAction;

    /**
     * Arguments are stored as given, without null checks. A null callback only fails, with a
     * NullPointerException, when the Host method that uses it is first invoked.
     */
    public LaunchUiHostAdapter(
            LauncherUiKit uiKit,
            PageChromeController pageChrome,
            TranslationProvider translationProvider,
            Supplier<AnchorPane> consoleActionButtonSupplier,
            Runnable refreshLaunchSummaryAction,
            Runnable refreshBuildStatusAction,
            Consumer<Boolean> updateBackdropAction,
            Runnable ensureBackdropTimelineAction,
            Runnable launchRequestedAction,
            Runnable launchCancelAction
    ) {
        this.uiKit = uiKit;
        this.pageChrome = pageChrome;
        this.translationProvider = translationProvider;
        this.consoleActionButtonSupplier = consoleActionButtonSupplier;
        this.refreshLaunchSummaryAction = refreshLaunchSummaryAction;
        this.refreshBuildStatusAction = refreshBuildStatusAction;
        this.updateBackdropAction = updateBackdropAction;
        this.ensureBackdropTimelineAction = ensureBackdropTimelineAction;
        this.launchRequestedAction = launchRequestedAction;
        this.launchCancelAction = launchCancelAction;
    }

    @Override
    public LauncherUiKit uiKit() {
        return this.uiKit;
    }

    @Override
    public AnchorPane createConsoleActionButton() {
        return this.consoleActionButtonSupplier.get();
    }

    @Override
    public PageChromeController pageChrome() {
        return this.pageChrome;
    }

    @Override
    public String tr(String key, Object... args) {
        return this.translationProvider.tr(key, args);
    }

    @Override
    public void refreshLaunchSummary() {
        this.refreshLaunchSummaryAction.run();
    }

    @Override
    public void refreshBuildStatusAsync() {
        // Despite the Async in the method name, this runs the action synchronously on the caller's
        // thread. Any hand-off to a background thread has to happen inside the supplied Runnable.
        this.refreshBuildStatusAction.run();
    }

    @Override
    public void updateBackdrop(boolean animate) {
        // The flag is boxed and passed through unchanged to the consumer.
        this.updateBackdropAction.accept(animate);
    }

    @Override
    public void ensureBackdropTimelineRunning() {
        this.ensureBackdropTimelineAction.run();
    }

    @Override
    public void onLaunchRequested() {
        this.launchRequestedAction.run();
    }

    @Override
    public void onLaunchCancelRequested() {
        this.launchCancelAction.run();
    }
}
