/*
 * Implements WardrobeActionController.Host by forwarding each call to a function object supplied
 * at construction, so the action controller can reach the account, owner window, translations,
 * status line, model sync, preview, cache eviction and resolved-skin state without holding the UI
 * objects that own them. The adapter keeps no state beyond these twelve references, which are
 * fixed once built. Getters such as the account, window and resolved skin id call their supplier
 * every time, so they reflect the owner's current state at call time, not a value captured at
 * construction.
 */
package calderia.loli.ui.launcher.wardrobe.adapter;

import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import javafx.stage.Window;

import calderia.loli.minecraft.auth.Account;
import calderia.loli.ui.launcher.callbacks.ExceptionSummaryProvider;
import calderia.loli.ui.launcher.callbacks.TranslationProvider;
import calderia.loli.ui.launcher.wardrobe.controller.WardrobeActionController;
import calderia.loli.ui.launcher.wardrobe.model.SkinPreset;

public final class WardrobeActionHostAdapter implements WardrobeActionController.Host {
    private final Supplier<Account> accountSupplier;
    private final Supplier<Window> ownerWindowSupplier;
    private final TranslationProvider translationProvider;
    private final ExceptionSummaryProvider exceptionSummaryProvider;
    private final BiConsumer<String, Boolean> statusSetter;
    private final BiConsumer<SkinPreset, Boolean> modelSyncAction;
    private final Consumer<SkinPreset> previewSkinApplier;
    private final Function<SkinPreset, String> skinNameFormatter;
    private final BiConsumer<String, Boolean> remoteRefreshAction;
    private final Consumer<String> removeSkinFromCachesAction;
    /**
     * This supplier and the setter below form a get/set pair over a value owned by the caller. The
     * adapter does not cache it, so a read after setResolvedSkinId returns whatever the owner
     * stored.
     */
    private final Supplier<String> resolvedSkinIdSupplier;
    private final Consumer<String> resolvedSkinIdSetter;

    /**
     * Arguments are stored exactly as given, with no null checks. A null callback only fails, with
     * a NullPointerException, when the method that uses it is first called.
     */
    public WardrobeActionHostAdapter(Supplier<Account> accountSupplier,
                                     Supplier<Window> ownerWindowSupplier,
                                     TranslationProvider translationProvider,
                                     ExceptionSummaryProvider exceptionSummaryProvider,
                                     BiConsumer<String, Boolean> statusSetter,
                                     BiConsumer<SkinPreset, Boolean> modelSyncAction,
                                     Consumer<SkinPreset> previewSkinApplier,
                                     Function<SkinPreset, String> skinNameFormatter,
                                     BiConsumer<String, Boolean> remoteRefreshAction,
                                     Consumer<String> removeSkinFromCachesAction,
                                     Supplier<String> resolvedSkinIdSupplier,
                                     Consumer<String> resolvedSkinIdSetter) {
        this.accountSupplier = accountSupplier;
        this.ownerWindowSupplier = ownerWindowSupplier;
        this.translationProvider = translationProvider;
        this.exceptionSummaryProvider = exceptionSummaryProvider;
        this.statusSetter = statusSetter;
        this.modelSyncAction = modelSyncAction;
        this.previewSkinApplier = previewSkinApplier;
        this.skinNameFormatter = skinNameFormatter;
        this.remoteRefreshAction = remoteRefreshAction;
        this.removeSkinFromCachesAction = removeSkinFromCachesAction;
        this.resolvedSkinIdSupplier = resolvedSkinIdSupplier;
        this.resolvedSkinIdSetter = resolvedSkinIdSetter;
    }

    @Override
    public Account resolveAccount() {
        return accountSupplier.get();
    }

    @Override
    public Window ownerWindow() {
        return ownerWindowSupplier.get();
    }

    @Override
    public String tr(String key, Object... args) {
        return translationProvider.tr(key, args);
    }

    @Override
    public String summarizeException(Exception exception) {
        return exceptionSummaryProvider.summarizeException(exception);
    }

    @Override
    public void setStatus(String text, boolean error) {
        // The error flag is passed through unchanged, so the callback alone decides how an error
        // status is shown.
        statusSetter.accept(text, error);
    }

    @Override
    public void syncModelTypeFromSkin(SkinPreset skin, boolean persist) {
        // The persist flag is forwarded as is. Whether the model type is also saved depends
        // entirely on the callback.
        modelSyncAction.accept(skin, persist);
    }

    @Override
    public void applySkinToPreview(SkinPreset skin) {
        // Runs synchronously on the calling thread. Any thread requirement belongs to the callback
        // and its caller.
        previewSkinApplier.accept(skin);
    }

    @Override
    public String formatWardrobeSkinName(SkinPreset skin) {
        return skinNameFormatter.apply(skin);
    }

    /**
     * The status text and the authoritative-remote flag pass through untouched. Whether status is
     * also set is up to the callback.
     */
    @Override
    public void refreshRemoteSkins(String statusText, boolean preferAuthoritativeRemote) {
        remoteRefreshAction.accept(statusText, preferAuthoritativeRemote);
    }

    @Override
    public void removeSkinFromCaches(String skinId) {
        // Eviction of the given skin id is handed to the callback. Which caches exist, and what an
        // unknown id does, are decided there.
        removeSkinFromCachesAction.accept(skinId);
    }

    @Override
    public String resolvedSkinId() {
        return resolvedSkinIdSupplier.get();
    }

    @Override
    public void setResolvedSkinId(String skinId) {
        resolvedSkinIdSetter.accept(skinId);
    }
}
