package calderia.loli.minecraft.launch.options;

/**
 * What the game joins right after it starts; {@link #none()} joins nothing.
 */
public record QuickPlay(Type type, String target) {
    public static QuickPlay none() {
        return new QuickPlay(Type.NONE, null);
    }

    public enum Type {
        NONE, SINGLEPLAYER, MULTIPLAYER, REALMS
    }
}
