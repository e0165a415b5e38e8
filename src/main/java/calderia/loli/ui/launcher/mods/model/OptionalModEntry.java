package calderia.loli.ui.launcher.mods.model;

import java.util.ArrayList;
import java.util.List;

import javafx.scene.image.Image;

/**
 * One optional mod card. entryId is the key written to the disabled list; stateKeys are all ids
 * (entryId first) under which the mod may have been stored.
 */
public record OptionalModEntry(String entryId, List<String> stateKeys, String displayName, String version,
                               String description, Image iconImage, boolean enabled) {

    public OptionalModEntry withEnabled(boolean enabled) {
        return new OptionalModEntry(entryId, stateKeys, displayName, version, description, iconImage, enabled);
    }

    public OptionalModEntry withStateKey(String stateKey) {
        if (stateKey == null || stateKey.isBlank() || stateKeys.contains(stateKey)) {
            return this;
        }
        List<String> keys = new ArrayList<>(stateKeys);
        keys.add(stateKey);
        return new OptionalModEntry(entryId, List.copyOf(keys), displayName, version, description, iconImage, enabled);
    }
}
