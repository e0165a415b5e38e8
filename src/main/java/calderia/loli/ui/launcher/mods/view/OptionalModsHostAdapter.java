/*
 * Gathers a UI kit, a translation provider and an exception summarizer behind the single Host
 * interface that OptionalModsController expects. Each method forwards straight to its collaborator
 * without caching or changing the result.
 */
package calderia.loli.ui.launcher.mods.view;

import calderia.loli.ui.launcher.callbacks.ExceptionSummaryProvider;
import calderia.loli.ui.launcher.callbacks.TranslationProvider;
import calderia.loli.ui.launcher.components.LauncherUiKit;
import calderia.loli.ui.launcher.mods.controller.OptionalModsController;

public final class OptionalModsHostAdapter implements OptionalModsController.Host {
    private final LauncherUiKit uiKit;
    private final TranslationProvider translationProvider;
    private final ExceptionSummaryProvider exceptionSummaryProvider;

    public OptionalModsHostAdapter(LauncherUiKit uiKit,
                                   TranslationProvider translationProvider,
                                   ExceptionSummaryProvider exceptionSummaryProvider) {
        this.uiKit = uiKit;
        this.translationProvider = translationProvider;
        this.exceptionSummaryProvider = exceptionSummaryProvider;
    }

    @Override public LauncherUiKit uiKit() { return uiKit; }
    /**
     * The varargs array is passed through unchanged, so the provider gets exactly the arguments
     * the controller supplied.
     */
    @Override public String tr(String key, Object... args) { return translationProvider.tr(key, args); }
    @Override public String summarizeException(Exception exception) { return exceptionSummaryProvider.summarizeException(exception); }
}
