package calderia.loli.ui.launcher.wardrobe.model;

/**
 * One wardrobe skin. Built-in skins are not custom; remote (uploaded) skins are. The texture comes
 * from localPath when set, otherwise from textureUrl.
 */
public record SkinPreset(String id, String name, String textureUrl, String localPath, boolean slim, boolean custom) {
}
