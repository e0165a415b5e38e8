/*
 * Implements SettingsUiController.Host by forwarding each method to a value or callback passed to
 * the constructor, so the caller can supply launch options and the refresh and persist actions as
 * lambdas. Nothing is cached: each call reaches the supplied supplier or runnable at that moment.
 */
package calderia.loli.ui.launcher.settings.view;

import java.util.function.Supplier;

import calderia.loli.minecraft.launch.options.LaunchOptions;
import calderia.loli.ui.launcher.callbacks.TranslationProvider;
import calderia.loli.ui.launcher.components.LauncherUiKit;
import calderia.loli.ui.launcher.page.PageChromeController;

public final class SettingsUiHostAdapter implements SettingsUiController.Host {
    private final LauncherUiKit uiKit;
    private final PageChromeController pageChrome;
    private final TranslationProvider translationProvider;
    private final Supplier<LaunchOptions> launchOptionsSupplier;
    private final Runnable refreshLaunchSummaryAction;
    private final Runnable persistLauncherConfigAction;

    public SettingsUiHostAdapter(
            LauncherUiKit uiKit,
            PageChromeController pageChrome,
            TranslationProvider translationProvider,
            Supplier<LaunchOptions> launchOptionsSupplier,
            Runnable refreshLaunchSummaryAction,
            Runnable persistLauncherConfigAction
    ) {
        this.uiKit = uiKit;
        this.pageChrome = pageChrome;
        this.translationProvider = translationProvider;
        this.launchOptionsSupplier = launchOptionsSupplier;
        this.refreshLaunchSummaryAction = refreshLaunchSummaryAction;
        this.persistLauncherConfigAction = persistLauncherConfigAction;
    }

    @Override
    public LauncherUiKit uiKit() {
        return uiKit;
    }

    @Override
    public PageChromeController pageChrome() {
        return pageChrome;
    }

    @Override
    public String tr(String key, Object... args) {
        return translationProvider.tr(key, args);
    }

    @Override
    public LaunchOptions currentLaunchOptions() {
        // Asks the supplier on every call, so the result reflects whatever options the caller
        // holds at that time.
        return launchOptionsSupplier.get();
    }

    @Override
    public void refreshLaunchSummary() {
        // Runs the supplied action directly on the calling thread.
        refreshLaunchSummaryAction.run();
    }

    @Override
    public void persistLauncherConfigAsync() {
        // Any asynchrony implied by the method name has to come from the supplied Runnable; this
        // method just runs it.
        persistLauncherConfigAction.run();
    }
}
