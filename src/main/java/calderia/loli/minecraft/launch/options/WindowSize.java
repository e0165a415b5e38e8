package calderia.loli.minecraft.launch.options;

/**
 * A window's size in pixels, or fullscreen.
 */
public record WindowSize(int width, int height, boolean fullscreen) {
    public static WindowSize window(int width, int height) {
        return new WindowSize(width, height, false);
    }
}
