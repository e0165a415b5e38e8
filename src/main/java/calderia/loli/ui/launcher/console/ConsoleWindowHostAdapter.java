package calderia.loli.ui.launcher.console;

import java.util.function.Supplier;

import javafx.scene.paint.Paint;
import javafx.stage.Window;

import calderia.loli.ui.launcher.callbacks.TranslationProvider;
import calderia.loli.ui.launcher.components.LauncherUiKit;

/**
 * Adapts launcher callback suppliers into the strongly typed console host contract.
 */
public final class ConsoleWindowHostAdapter implements ConsoleWindowController.Host {

    /**
     * Resolves the preferred owner window for the console stage.
     */
    private final Supplier<Window> ownerWindowSupplier;
    /**
     * Translation provider used for localized console labels and actions.
     */
    private final TranslationProvider translationProvider;
    /**
     * Launcher UI-kit abstraction exposed to console controller internals.
     */
    private final LauncherUiKit uiKit;
    /**
     * Supplies launcher-managed text paint used by console launch controls.
     */
    private final Supplier<Paint> launcherTextColorSupplier;

    /**
     * Creates a host adapter that resolves all console dependencies from callback suppliers.
     *
     * @param ownerWindowSupplier supplier for preferred console owner window
     * @param translationProvider translation provider used by console UI labels
     * @param uiKit launcher UI-kit abstraction exposed to the console
     * @param launcherTextColorSupplier supplier for launcher-managed text paint
     */
    public ConsoleWindowHostAdapter(Supplier<Window> ownerWindowSupplier,
                                    TranslationProvider translationProvider,
                                    LauncherUiKit uiKit,
                                    Supplier<Paint> launcherTextColorSupplier) {
        this.ownerWindowSupplier = ownerWindowSupplier;
        this.translationProvider = translationProvider;
        this.uiKit = uiKit;
        this.launcherTextColorSupplier = launcherTextColorSupplier;
    }

    @Override
    public Window ownerWindow() {
        // Asked on every call, so the owner reflects the window at the time the console opens, not
        // when the adapter was built.
        return ownerWindowSupplier.get();
    }

    @Override
    public LauncherUiKit uiKit() {
        // Fixed at construction, unlike the owner window and text color.
        return uiKit;
    }

    @Override
    public String tr(String key, Object... args) {
        // Key and arguments are passed through unchanged.
        return translationProvider.tr(key, args);
    }

    @Override
    public Paint launcherTextColor() {
        // Read again on each call, so a button built later picks up the current launcher text
        // color.
        return launcherTextColorSupplier.get();
    }

}
