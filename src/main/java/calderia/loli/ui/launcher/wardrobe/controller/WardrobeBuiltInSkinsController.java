/*
 * Fills the shared wardrobe state with the built-in skin presets, caching each preset's image by
 * its id. If the loader yields nothing, it adds a single translated fallback preset with no image
 * paths, so state.skins is never empty after initialize returns.
 */
package calderia.loli.ui.launcher.wardrobe.controller;

import calderia.loli.ui.launcher.callbacks.TranslationProvider;
import calderia.loli.ui.launcher.wardrobe.data.WardrobeBuiltInSkinLoader;
import calderia.loli.ui.launcher.wardrobe.model.SkinPreset;
import calderia.loli.ui.launcher.wardrobe.state.WardrobeState;

public final class WardrobeBuiltInSkinsController {
    private final WardrobeState state;
    private final WardrobeBuiltInSkinLoader skinLoader;
    private final TranslationProvider translationProvider;

    public WardrobeBuiltInSkinsController(
            WardrobeState state,
            WardrobeBuiltInSkinLoader skinLoader,
            TranslationProvider translationProvider
    ) {
        this.state = state;
        this.skinLoader = skinLoader;
        this.translationProvider = translationProvider;
    }

    /**
     * Calling this again does nothing once any skin is present, including the fallback, so the
     * loader runs again only if the list has been emptied elsewhere.
     */
    public void initialize() {
        if (!state.skins.isEmpty()) {
            return;
        }

        skinLoader.load().forEach(skin -> {
            state.skins.add(skin.preset());
            state.imageCache.put(skin.preset().id(), skin.image());
        });

        if (state.skins.isEmpty()) {
            state.skins.add(new SkinPreset(
                    "fallback-default",
                    translationProvider.tr("ui.wardrobe.skin.default"),
                    null, null, false, false
            ));
        }
    }
}
