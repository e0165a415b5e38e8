package calderia.loli.minecraft.launch.options;

/**
 * Heap sizes in megabytes; a minimum of 0 or less means no minimum.
 */
public record MemoryRange(int minimum, int maximum) {
}
