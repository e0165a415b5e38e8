/*
 * Supplies the owner window, UI kit and launch background period that the OnboardingDialogFactory
 * Host contract asks for. The window and the period are fetched from their suppliers on each call
 * rather than captured once, so a dialog built later sees the values current at that moment, while
 * the UI kit is fixed when the adapter is constructed.
 */
package calderia.loli.ui.launcher.accounts.onboarding;

import java.util.function.Supplier;

import javafx.stage.Window;

import calderia.loli.ui.launcher.components.LauncherUiKit;
import calderia.loli.ui.launcher.launch.state.LaunchBackgroundPeriod;

public final class OnboardingDialogHostAdapter implements OnboardingDialogFactory.Host {
    private final Supplier<Window> ownerWindowSupplier;
    private final LauncherUiKit uiKit;
    private final Supplier<LaunchBackgroundPeriod> backgroundPeriodSupplier;

    public OnboardingDialogHostAdapter(
            Supplier<Window> ownerWindowSupplier,
            LauncherUiKit uiKit,
            Supplier<LaunchBackgroundPeriod> backgroundPeriodSupplier
    ) {
        this.ownerWindowSupplier = ownerWindowSupplier;
        this.uiKit = uiKit;
        this.backgroundPeriodSupplier = backgroundPeriodSupplier;
    }

    @Override
    public Window ownerWindow() {
        return this.ownerWindowSupplier.get();
    }

    @Override
    public LauncherUiKit uiKit() {
        return this.uiKit;
    }

    @Override
    public LaunchBackgroundPeriod resolveLaunchBackgroundPeriod() {
        return this.backgroundPeriodSupplier.get();
    }
}
