/*
 * Persists launcher state that lives in other classes' static fields (Launcher.account,
 * Launcher.options, the account and Java runtime collections, SizeManager) plus its own wardrobe
 * flag. loadAll and saveAll run under one lock, so an auto-save never interleaves with a load.
 * startAutoSave adds a daemon thread that calls saveAll every 60 seconds, and stopAutoSave ends
 * it. Each section is written and read by a matching pair of helpers, so a key renamed on one side
 * must be renamed on the other.
 */
package calderia.loli.launcher.config;

import dev.dewy.nbt.Nbt;
import dev.dewy.nbt.api.Tag;
import dev.dewy.nbt.tags.collection.CompoundTag;
import dev.dewy.nbt.tags.collection.ListTag;
import dev.dewy.nbt.tags.primitive.StringTag;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Function;

import calderia.loli.launcher.files.LauncherDirectories;
import calderia.loli.minecraft.auth.Account;
import calderia.loli.minecraft.client.MinecraftDirectory;
import calderia.loli.minecraft.java.model.JavaRuntime;
import calderia.loli.minecraft.launch.Launcher;
import calderia.loli.minecraft.launch.options.LaunchOptions;
import calderia.loli.minecraft.launch.options.MemoryRange;
import calderia.loli.minecraft.launch.options.WindowSize;
import calderia.loli.ui.launcher.shell.SizeManager;
import calderia.loli.utils.containers.Switchable;
import calderia.loli.utils.files.AtomicFileSupport;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The launcher's config file (NBT): accounts, the selected account, launch options, known Java
 * runtimes, window sizes and the wardrobe's model type. A save writes the new file to
 * configRecovery, copies the current (readable) config to configBackup and then moves the new
 * file over config. A load that cannot read config falls back to configBackup, then to defaults.
 */
public final class LauncherConfigService {
    private static final Logger logger = LogManager.getLogger(LauncherConfigService.class);
    private static final Nbt NBT = new Nbt();
    private static final long AUTO_SAVE_SECONDS = 60;
    /**
     * Guards the files and the shared static state during load and save; it is separate from the
     * class monitor taken by startAutoSave and stopAutoSave.
     */
    private static final Object SAVE_LOCK = new Object();

    private static ScheduledExecutorService autoSave;
    /** False while config is missing or damaged, so it is never copied over the backup. */
    private static boolean configReadable;
    /**
     * Volatile because saveAll reads it on the auto-save thread while setWardrobeSlimModel writes
     * it without any lock.
     */
    private static volatile boolean wardrobeSlimModel;

    private LauncherConfigService() {
    }

    public static boolean wardrobeSlimModel() {
        return wardrobeSlimModel;
    }

    /** Kept in memory; written with the next save. */
    public static void setWardrobeSlimModel(boolean slim) {
        wardrobeSlimModel = slim;
    }

    /**
     * Never throws: a section that cannot be read is skipped with a warning. Starts the Java
     * runtime search at the end.
     */
    @SuppressWarnings("unchecked")
    public static void loadAll() {
        synchronized (SAVE_LOCK) {
            CompoundTag root = read(LauncherDirectories.config);
            // Recorded before the backup fallback, so after loading from the backup config still
            // counts as unreadable and the next save leaves the good backup in place.
            configReadable = root != null;
            // The backup is only read when the main file failed, thanks to the short-circuit &&.
            if (root == null && (root = read(LauncherDirectories.configBackup)) != null) {
                logger.warn("Config could not be read, loaded the backup {}.", LauncherDirectories.configBackup);
            }
            if (root == null) {
                // With neither file readable, every section below is skipped and the in-memory
                // values stay as they were.
                root = new CompoundTag();
            }
            // Sections load independently: a bad cast or value in one is logged and the rest still
            // load; in windowSizes an unknown token name stops that section's remaining entries.
            loadSection(root, "accounts", tag -> Account.Collection.loader.load((ListTag<CompoundTag>) tag));
            loadSection(root, "selectedAccount", tag -> Launcher.account = UUID.fromString(((StringTag) tag).getValue()));
            loadSection(root, "options", tag -> Launcher.options = loadOptions((CompoundTag) tag));
            loadSection(root, "javaRuntimes", tag -> JavaRuntime.Collection.loader.load((ListTag<StringTag>) tag));
            loadSection(root, "windowSizes", tag -> ((CompoundTag) tag).getValue().forEach((name, size) ->
                    SizeManager.set(SizeManager.Token.valueOf(name), loadSize((CompoundTag) size))));
            // Read as any Number, so the byte written by saveAll and other numeric tag types both
            // work.
            loadSection(root, "wardrobeSlim", tag -> wardrobeSlimModel = ((Number) tag.getValue()).intValue() != 0);
        }
        // Called after the lock is released, once the saved runtimes are in the collection.
        JavaRuntime.Collection.search();
    }

    /**
     * Never throws: on failure the files on disk stay as they were.
     */
    public static void saveAll() {
        synchronized (SAVE_LOCK) {
            try {
                CompoundTag root = new CompoundTag("");
                root.put("accounts", Account.Collection.loader.save(null));
                // selectedAccount and options are left out when null; loadAll then leaves those
                // fields untouched on the next start.
                if (Launcher.account != null) {
                    root.putString("selectedAccount", Launcher.account.toString());
                }
                if (Launcher.options != null) {
                    root.put("options", saveOptions(Launcher.options));
                }
                root.put("javaRuntimes", JavaRuntime.Collection.loader.save(null));
                CompoundTag sizes = new CompoundTag();
                for (SizeManager.Token token : SizeManager.Token.values()) {
                    // Only sizes SizeManager has recorded are written; unset tokens are absent
                    // from the file.
                    if (SizeManager.has(token)) {
                        sizes.put(token.name(), saveSize(SizeManager.get(token)));
                    }
                }
                root.put("windowSizes", sizes);
                root.putByte("wardrobeSlim", (byte) (wardrobeSlimModel ? 1 : 0));

                File config = LauncherDirectories.config;
                Files.createDirectories(config.toPath().toAbsolutePath().getParent());
                // The new file goes to configRecovery first, so a failure while writing leaves
                // config and the backup untouched.
                NBT.toFile(root, LauncherDirectories.configRecovery);
                // The copy runs before the replace, so the backup holds the previous save, e.g.
                // after saves A and B config holds B and the backup holds A.
                if (configReadable && config.isFile()) {
                    Files.copy(config.toPath(), LauncherDirectories.configBackup.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
                AtomicFileSupport.replace(LauncherDirectories.configRecovery.toPath(), config.toPath());
                // config now holds this save, so the next save may copy it over the backup.
                configReadable = true;
            } catch (Exception e) {
                logger.warn("Failed to save config {}: {}", LauncherDirectories.config, e.toString());
            }
        }
    }

    /**
     * Synchronized on the class, so concurrent callers create at most one executor; a repeat call
     * returns early.
     */
    public static synchronized void startAutoSave() {
        if (autoSave != null) {
            return;
        }
        // A daemon thread does not keep the JVM alive, so changes made after the last run are lost
        // unless saveAll is called before exit.
        autoSave = Executors.newSingleThreadScheduledExecutor(task -> {
            Thread thread = new Thread(task, "config-autosave");
            thread.setDaemon(true);
            return thread;
        });
        // With a fixed delay the wait counts from the end of each save, so a slow save pushes the
        // next one back instead of queuing another; the first save comes 60 seconds after start.
        autoSave.scheduleWithFixedDelay(LauncherConfigService::saveAll, AUTO_SAVE_SECONDS, AUTO_SAVE_SECONDS, TimeUnit.SECONDS);
    }

    /**
     * Returns once a save already running on the auto-save thread has finished, or after at most
     * 10 seconds.
     */
    public static synchronized void stopAutoSave() {
        if (autoSave == null) {
            return;
        }
        // shutdown lets a running save finish but cancels all later runs.
        autoSave.shutdown();
        try {
            autoSave.awaitTermination(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        // Cleared even after a timeout, so startAutoSave can build a new executor; a save still
        // running on the old thread keeps holding SAVE_LOCK until it ends.
        autoSave = null;
    }

    private static CompoundTag read(File file) {
        // A missing file reads as null, the same as a damaged one, so the backup fallback covers
        // both.
        if (!file.isFile()) {
            return null;
        }
        try {
            return NBT.fromFile(file);
        } catch (Exception e) {
            logger.warn("Failed to read config {}: {}", file, e.toString());
            return null;
        }
    }

    private static void loadSection(CompoundTag root, String key, Consumer<Tag> loader) {
        if (!root.contains(key)) {
            return;
        }
        try {
            // The loader casts the raw tag itself; a ClassCastException from a wrong tag type is
            // caught below like any other error.
            loader.accept(root.get(key));
        } catch (Exception e) {
            logger.warn("Skipped config entry {}: {}", key, e.toString());
        }
    }

    private static CompoundTag saveOptions(LaunchOptions options) {
        CompoundTag tag = new CompoundTag();
        tag.put("gameDir", saveSwitchable(options.gameDir, MinecraftDirectory.loader::save));
        tag.put("javaRuntime", saveSwitchable(options.javaRuntime, JavaRuntime.loader::save));
        tag.put("memoryRange", saveSwitchable(options.memoryRange, range -> {
            CompoundTag memory = new CompoundTag();
            memory.putInt("minimum", range.minimum());
            memory.putInt("maximum", range.maximum());
            return memory;
        }));
        tag.put("windowSize", saveSize(options.windowSize));
        tag.putByte("demo", (byte) (options.demo ? 1 : 0));
        // Order is kept, so loadOptions rebuilds the same argument list.
        tag.putList("jvmArguments", options.jvmArguments.stream().map(StringTag::new).toList());
        CompoundTag parameters = new CompoundTag();
        // Each entry becomes a string tag under its key; loadOptions reads any tag type back
        // through String.valueOf.
        options.customArgumentParameters.forEach(parameters::putString);
        tag.put("customArgumentParameters", parameters);
        return tag;
    }

    /**
     * Starts from the defaults, so entries missing from the file keep their default.
     */
    private static LaunchOptions loadOptions(CompoundTag tag) {
        LaunchOptions options = LaunchOptions.copyOf(LaunchOptions.defaultOptions);
        options.gameDir = loadSwitchable(tag, "gameDir", value -> MinecraftDirectory.loader.load((StringTag) value), options.gameDir);
        options.javaRuntime = loadSwitchable(tag, "javaRuntime", value -> JavaRuntime.loader.load((StringTag) value), options.javaRuntime);
        options.memoryRange = loadSwitchable(tag, "memoryRange", value -> new MemoryRange(
                ((CompoundTag) value).getInt("minimum").getValue(), ((CompoundTag) value).getInt("maximum").getValue()), options.memoryRange);
        if (tag.containsCompound("windowSize")) {
            options.windowSize = loadSize(tag.getCompound("windowSize"));
        }
        if (tag.contains("demo")) {
            options.demo = tag.getByte("demo").getValue() != 0;
        }
        if (tag.contains("jvmArguments")) {
            // Cleared first so the file's list replaces the default arguments rather than being
            // appended; an empty list in the file gives no arguments.
            options.jvmArguments.clear();
            tag.<StringTag>getList("jvmArguments").forEach(argument -> options.jvmArguments.add(argument.getValue()));
        }
        if (tag.containsCompound("customArgumentParameters")) {
            // Entries are put over the defaults, so keys present only in the defaults survive,
            // unlike jvmArguments.
            tag.getCompound("customArgumentParameters").getValue()
                    .forEach((key, value) -> options.customArgumentParameters.put(key, String.valueOf(value.getValue())));
        }
        return options;
    }

    private static <T> CompoundTag saveSwitchable(Switchable<T> switchable, Function<T, Tag> saver) {
        CompoundTag tag = new CompoundTag();
        tag.putByte("enabled", (byte) (switchable.enabled ? 1 : 0));
        // A null value writes no "value" key; loadSwitchable then restores null with the saved
        // enabled flag.
        if (switchable.get() != null) {
            tag.put("value", saver.apply(switchable.get()));
        }
        return tag;
    }

    /**
     * A value that no longer loads (e.g. a removed Java runtime) is dropped and the switch turned
     * off.
     */
    private static <T> Switchable<T> loadSwitchable(CompoundTag options, String key, Function<Tag, T> loader, Switchable<T> fallback) {
        if (!options.containsCompound(key)) {
            return fallback;
        }
        CompoundTag tag = options.getCompound(key);
        boolean enabled = tag.getByte("enabled").getValue() != 0;
        if (!tag.contains("value")) {
            return new Switchable<>(null, enabled);
        }
        try {
            return new Switchable<>(loader.apply(tag.get("value")), enabled);
        } catch (RuntimeException e) {
            logger.warn("Dropped launch option {}: {}", key, e.toString());
            return Switchable.ofDisabled(null);
        }
    }

    private static CompoundTag saveSize(WindowSize size) {
        CompoundTag tag = new CompoundTag();
        tag.putInt("width", size.width());
        tag.putInt("height", size.height());
        tag.putByte("fullscreen", (byte) (size.fullscreen() ? 1 : 0));
        return tag;
    }

    private static WindowSize loadSize(CompoundTag tag) {
        // fullscreen is stored as a byte, 1 for true and 0 for false.
        return new WindowSize(tag.getInt("width").getValue(), tag.getInt("height").getValue(), tag.getByte("fullscreen").getValue() != 0);
    }
}
