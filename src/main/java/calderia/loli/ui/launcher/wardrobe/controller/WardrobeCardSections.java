/*
 * Groups the presets used to build the wardrobe cards: the selected skin, the saved skins and the
 * default skins.
 */
package calderia.loli.ui.launcher.wardrobe.controller;

import java.util.List;

import calderia.loli.ui.launcher.wardrobe.model.SkinPreset;

record WardrobeCardSections(SkinPreset selected, List<SkinPreset> savedSkins, List<SkinPreset> defaultSkins) {
}
