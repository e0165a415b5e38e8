/*
 * Holds the settings for a game start, either shared by the launcher or per profile. Launcher
 * reads them to pick the folder and runtime, and LaunchArguments turns them into JVM and game
 * arguments.
 */
package calderia.loli.minecraft.launch.options;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import calderia.loli.minecraft.client.MinecraftDirectory;
import calderia.loli.minecraft.java.model.JavaRuntime;
import calderia.loli.utils.containers.Switchable;

/**
 * How the game is started. Switched-off values fall back to the launcher's automatic choice.
 */
public class LaunchOptions {
    public static final LaunchOptions defaultOptions = new LaunchOptions();

    public Switchable<MinecraftDirectory> gameDir = Switchable.ofDisabled(null);
    public Switchable<JavaRuntime> javaRuntime = Switchable.ofDisabled(null);
    /**
     * Memory starts switched off, so no heap flags are passed until it is enabled. The 1024 to
     * 4096 MB range is only the preset shown then.
     */
    public Switchable<MemoryRange> memoryRange = Switchable.ofDisabled(new MemoryRange(1024, 4096));
    public WindowSize windowSize = WindowSize.window(1280, 720);
    public QuickPlay quickPlay = QuickPlay.none();
    public boolean demo = false;
    /**
     * Extra JVM arguments, one argument an element.
     */
    public List<String> jvmArguments = new ArrayList<>();
    /**
     * Values for the version's ${...} argument placeholders that win over the computed ones.
     */
    public Map<String, String> customArgumentParameters = new HashMap<>();

    /**
     * Makes new Switchable wrappers, a new argument list and a new parameter map, so editing the
     * copy's settings leaves the source alone. The values inside, such as the directory, runtime
     * and records, are shared.
     */
    public static LaunchOptions copyOf(LaunchOptions source) {
        LaunchOptions copy = new LaunchOptions();
        copy.gameDir = new Switchable<>(source.gameDir.get(), source.gameDir.enabled);
        copy.javaRuntime = new Switchable<>(source.javaRuntime.get(), source.javaRuntime.enabled);
        copy.memoryRange = new Switchable<>(source.memoryRange.get(), source.memoryRange.enabled);
        copy.windowSize = source.windowSize;
        copy.quickPlay = source.quickPlay;
        copy.demo = source.demo;
        copy.jvmArguments = new ArrayList<>(source.jvmArguments);
        copy.customArgumentParameters = new HashMap<>(source.customArgumentParameters);
        return copy;
    }
}
