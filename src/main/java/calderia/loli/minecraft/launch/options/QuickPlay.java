package calderia.loli.minecraft.launch.options;

/**
 * What the game joins right after it starts; the launcher always starts it with {@link #none()}.
 */
public record QuickPlay(String target) {
    public static QuickPlay none() {
        return new QuickPlay(null);
    }
}
