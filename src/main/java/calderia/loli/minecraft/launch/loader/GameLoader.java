/*
 * Lists the game loaders the launcher knows. Each loader has a lowercase id used for parsing and a
 * name for display.
 */
package calderia.loli.minecraft.launch.loader;

import java.util.Locale;

public enum GameLoader {
    NEOFORGE("neoforge", "NeoForge"),
    FORGE("forge", "Forge"),
    FABRIC("fabric", "Fabric"),
    QUILT("quilt", "Quilt"),
    VANILLA("vanilla", "Vanilla");

    private final String id;
    private final String displayName;

    GameLoader(String id, String displayName) {
        this.id = id;
        this.displayName = displayName;
    }

    public String id() {
        return id;
    }

    public String displayName() {
        return displayName;
    }

    /**
     * Matches the id case-insensitively, ignoring '-' and '_' ("Neo-Forge" is NEOFORGE); null,
     * blank or unknown values give the default.
     */
    public static GameLoader parseOrDefault(String value, GameLoader defaultValue) {
        if (value == null || value.isBlank()) {
            return defaultValue;
        }
        // Trimming, ROOT lower-casing and stripping '-' and '_' turn " NEO_Forge " into
        // "neoforge". Names with other separators, such as spaces, match no id.
        String normalized = value.trim().toLowerCase(Locale.ROOT).replace("-", "").replace("_", "");
        for (GameLoader loader : values()) {
            if (loader.id.equals(normalized)) {
                return loader;
            }
        }
        return defaultValue;
    }
}
