/*
 * Implements LaunchOverviewController.Host by delegating each method to one function object given
 * to the constructor, so the owning screen can wire the overview controller with lambdas or method
 * references. The adapter holds no state beyond these references and adds no checks of its own:
 * whatever a function returns or throws reaches the controller unchanged.
 */
package calderia.loli.ui.launcher.launch.view;

import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import calderia.loli.minecraft.auth.Account;
import calderia.loli.minecraft.java.model.JavaRuntime;
import calderia.loli.minecraft.launch.options.LaunchOptions;
import calderia.loli.minecraft.launch.options.MemoryRange;
import calderia.loli.ui.launcher.callbacks.TranslationProvider;
import calderia.loli.utils.containers.Switchable;

public final class LaunchOverviewHostAdapter implements LaunchOverviewController.Host {
    private final Supplier<LaunchOptions> launchOptionsSupplier;
    private final Supplier<Account> accountResolver;
    private final Consumer<Account> activeLauncherAccountSetter;
    private final Function<Switchable<JavaRuntime>, String> runtimeSummaryFormatter;
    private final Function<Switchable<MemoryRange>, String> memorySummaryFormatter;
    private final TranslationProvider translationProvider;
    private final Runnable accountsSummaryRefresher;
    private final Runnable launchActionAvailabilityRefresher;
    /**
     * The warning flag is boxed to Boolean to fit BiConsumer.
     */
    private final BiConsumer<String, Boolean> buildStatusMessageSetter;

    /**
     * Both Runnable parameters share a type, so swapping accountsSummaryRefresher and
     * launchActionAvailabilityRefresher still compiles and would run the wrong refresh. Argument
     * order must match the parameter names. Null arguments are stored as-is and fail only when the
     * matching method is called.
     */
    public LaunchOverviewHostAdapter(
            Supplier<LaunchOptions> launchOptionsSupplier,
            Supplier<Account> accountResolver,
            Consumer<Account> activeLauncherAccountSetter,
            Function<Switchable<JavaRuntime>, String> runtimeSummaryFormatter,
            Function<Switchable<MemoryRange>, String> memorySummaryFormatter,
            TranslationProvider translationProvider,
            Runnable accountsSummaryRefresher,
            Runnable launchActionAvailabilityRefresher,
            BiConsumer<String, Boolean> buildStatusMessageSetter
    ) {
        this.launchOptionsSupplier = launchOptionsSupplier;
        this.accountResolver = accountResolver;
        this.activeLauncherAccountSetter = activeLauncherAccountSetter;
        this.runtimeSummaryFormatter = runtimeSummaryFormatter;
        this.memorySummaryFormatter = memorySummaryFormatter;
        this.translationProvider = translationProvider;
        this.accountsSummaryRefresher = accountsSummaryRefresher;
        this.launchActionAvailabilityRefresher = launchActionAvailabilityRefresher;
        this.buildStatusMessageSetter = buildStatusMessageSetter;
    }

    @Override
    public LaunchOptions currentLaunchOptions() {
        return launchOptionsSupplier.get();
    }

    @Override
    public Account resolveAccount() {
        return accountResolver.get();
    }

    @Override
    public void setActiveLauncherAccount(Account account) {
        activeLauncherAccountSetter.accept(account);
    }

    @Override
    public String describeRuntime(Switchable<JavaRuntime> runtime) {
        return runtimeSummaryFormatter.apply(runtime);
    }

    @Override
    public String describeMemory(Switchable<MemoryRange> memoryRange) {
        return memorySummaryFormatter.apply(memoryRange);
    }

    @Override
    public String tr(String key, Object... args) {
        return translationProvider.tr(key, args);
    }

    @Override
    public void refreshAccountsSummary() {
        accountsSummaryRefresher.run();
    }

    @Override
    public void refreshLaunchActionAvailability() {
        launchActionAvailabilityRefresher.run();
    }

    @Override
    public void setBuildStatusMessage(String text, boolean warning) {
        buildStatusMessageSetter.accept(text, warning);
    }
}
