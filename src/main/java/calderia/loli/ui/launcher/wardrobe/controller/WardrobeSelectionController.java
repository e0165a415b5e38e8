package calderia.loli.ui.launcher.wardrobe.controller;

import javafx.scene.image.Image;

import calderia.loli.launcher.config.LauncherConfigService;
import calderia.loli.minecraft.auth.Account;
import calderia.loli.ui.launcher.callbacks.TranslationProvider;
import calderia.loli.ui.launcher.wardrobe.model.SkinPreset;
import calderia.loli.ui.launcher.wardrobe.state.WardrobeState;

/**
 * Keeps the selected skin, the model type (classic or slim, remembered in the config file) and
 * the preview in step.
 */
public final class WardrobeSelectionController {
    private final Host host;
    private final WardrobeState state;
    private final WardrobeSkinResolver skinResolver;

    public WardrobeSelectionController(Host host, WardrobeState state, WardrobeSkinResolver skinResolver) {
        this.host = host;
        this.state = state;
        this.skinResolver = skinResolver;
        state.slimModel = LauncherConfigService.wardrobeSlimModel();
    }

    public void refreshSelection() {
        applySkinToPreview(skinResolver.resolveWardrobeSkin(host.resolveAccount()));
        host.refreshModelTypeButtons();
    }

    /**
     * The player's own choice of model; it is remembered and redraws the preview.
     */
    public void setModelType(boolean slim) {
        state.slimModel = slim;
        LauncherConfigService.setWardrobeSlimModel(slim);
        applySkinToPreview(state.previewSkin);
        host.refreshModelTypeButtons();
    }

    /**
     * Takes the model of the skin (its flag, or what its texture shows); persist also remembers it.
     */
    public void syncModelTypeFromSkin(SkinPreset skin, boolean persist) {
        if (skin == null) {
            return;
        }
        state.slimModel = skinResolver.resolveDetectedSlimModel(skin, skinResolver.loadSkinImage(skin));
        if (persist) {
            LauncherConfigService.setWardrobeSlimModel(state.slimModel);
        }
        host.refreshModelTypeButtons();
    }

    public void applySkinToPreview(SkinPreset skin) {
        state.previewSkin = skin;
        if (state.preview == null) {
            return;
        }
        Image image = skinResolver.loadSkinImage(skin);
        state.preview.applySkin(image, state.slimModel);
        if (image != null && image.isError()) {
            host.setStatus(host.tr("ui.wardrobe.status.texture_failed", skinResolver.formatWardrobeSkinName(skin),
                    String.valueOf(image.getException())), true);
        }
    }

    /**
     * Forgets a deleted skin's texture and card images, and the selection when it pointed there.
     */
    public void removeSkinFromCaches(String skinId) {
        state.imageCache.remove(skinId);
        state.cardPreviewCache.remove(skinId + ":classic");
        state.cardPreviewCache.remove(skinId + ":slim");
        if (skinId.equals(state.resolvedSkinId)) {
            state.resolvedSkinId = null;
        }
    }

    public String resolvedSkinId() {
        return state.resolvedSkinId;
    }

    public void setResolvedSkinId(String resolvedSkinId) {
        state.resolvedSkinId = resolvedSkinId;
    }

    public interface Host extends TranslationProvider {
        Account resolveAccount();

        void refreshModelTypeButtons();

        void setStatus(String statusText, boolean hasError);
    }
}
