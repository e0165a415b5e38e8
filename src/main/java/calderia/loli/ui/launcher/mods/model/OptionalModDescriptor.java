package calderia.loli.ui.launcher.mods.model;

import javafx.scene.image.Image;

/**
 * What a mod file says about itself; iconImage may be null.
 */
public record OptionalModDescriptor(String name, String version, String description, Image iconImage) {
}
