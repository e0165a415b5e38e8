/*
 * Models an installed Java runtime by its executable, version and platform, and keeps a shared,
 * process-wide set of known runtimes. Runtimes are built by inspecting an executable or a home
 * directory, and are saved and loaded as NBT strings. The nested Collection holds them in a
 * concurrent sorted set, newest first, which a background search thread refreshes and extends.
 * Callers pick a runtime from it for a required major version, falling back to a preferred runtime
 * and then to the one running this process.
 */
package calderia.loli.minecraft.java.model;

import dev.dewy.nbt.tags.collection.ListTag;
import dev.dewy.nbt.tags.primitive.StringTag;

import java.io.File;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.function.Supplier;

import calderia.loli.minecraft.java.discovery.JavaRuntimeCollectionSupport;
import calderia.loli.minecraft.java.discovery.JavaRuntimeInspectionSupport;
import calderia.loli.minecraft.java.discovery.JavaRuntimeNbtSupport;
import calderia.loli.utils.Platform;
import calderia.loli.utils.annotations.ObjectCollection;
import calderia.loli.utils.annotations.StaticClass;
import calderia.loli.utils.exceptions.IllegalJavaException;
import calderia.loli.utils.functions.ExceptionUtils;
import calderia.loli.utils.interfaces.NbtLoader;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Equality and hashing use only the executable file, while ordering uses version and architecture
 * bits, so two runtimes at different paths with the same version and bits compare as 0 yet are
 * unequal.
 */
public record JavaRuntime(@NotNull File executable, @NotNull Runtime.Version version, @NotNull Platform platform) implements Comparable<JavaRuntime> {
    private static final Logger logger = LogManager.getLogger(JavaRuntime.class);
    /**
     * Converts one runtime to and from a single string tag; since load declares no checked
     * exception, a tag that fails as a Java runtime surfaces as IllegalArgumentException wrapping
     * the IllegalJavaException.
     */
    public static final NbtLoader<JavaRuntime, StringTag> loader = new NbtLoader<>() {
        @Override
        public JavaRuntime load(@NotNull StringTag tag) {
            try {
                return JavaRuntimeNbtSupport.loadRuntime(tag);
            } catch (IllegalJavaException e) {
                throw new IllegalArgumentException(e);
            }
        }

        @Override
        public @NotNull StringTag save(@NotNull JavaRuntime object) {
            return JavaRuntimeNbtSupport.saveRuntime(object);
        }
    };

    public static final String executableName = Platform.system.operatingSystem() == Platform.OperatingSystem.WINDOWS ? "java.exe" : "java";
    /**
     * Evaluated once at class initialisation from the java.home property; if inspection throws, a
     * warning is logged and the value stays empty for the rest of the process.
     */
    public static final Optional<JavaRuntime> current = ((Supplier<Optional<JavaRuntime>>) () -> {
        try {
            return Optional.of(JavaRuntimeInspectionSupport.runtimeFromHome(new File(System.getProperty("java.home")), executableName));
        } catch (IllegalJavaException e) {
            logger.warn("Failed to get current Java runtime: {}", ExceptionUtils.getMessages(e));
            return Optional.empty();
        }
    }).get();

    public static JavaRuntime fromPath(@NotNull File path) throws IllegalJavaException {
        return JavaRuntimeInspectionSupport.inspectExecutable(path);
    }

    public static JavaRuntime fromHome(File home) throws IllegalJavaException {
        return JavaRuntimeInspectionSupport.runtimeFromHome(home, executableName);
    }

    /**
     * Re-inspects the same executable and returns the new runtime only if its version or
     * architecture bits changed; an unchanged runtime yields null, so callers must read null as no
     * change. Inspection failures propagate.
     */
    public JavaRuntime refresh() throws IllegalJavaException {
        final var newRuntime = fromPath(executable);
        if (compareTo(newRuntime) != 0)
            return newRuntime;
        return null;
    }

    @Override
    public String toString() {
        return "Java " + version + " (" + executable.getAbsolutePath() + ", " + platform + ")";
    }

    @Override
    public boolean equals(Object o) {

        if (o == this)
            return true;
        if (o instanceof JavaRuntime that)
            return executable.equals(that.executable);
        return false;
    }

    @Override
    public int hashCode() {
        return Objects.hash(executable);
    }

    /**
     * Orders by Runtime.Version, then by architecture bit width, so 17 on 32 bits sorts before 17
     * on 64 bits, and both before 21.
     */
    @Override
    public int compareTo(@NotNull JavaRuntime o) {
        return Comparator.comparing(JavaRuntime::version).
                thenComparingInt(r -> r.platform.architecture().bits()).compare(this, o);
    }

    @ObjectCollection
    @StaticClass
    public static class Collection implements Runnable {
        /**
         * Loading adds the stored runtimes to the shared set without clearing it and returns null;
         * saving ignores its argument and writes the whole shared set.
         */
        public static final NbtLoader<Void, ListTag<StringTag>> loader = new NbtLoader<>() {
            @Override
            public Void load(@NotNull ListTag<StringTag> tag) {
                init(JavaRuntimeNbtSupport.loadRuntimeSet(tag, JavaRuntime.logger));
                return null;
            }

            @Override
            public @NotNull ListTag<StringTag> save(Void object) {
                return JavaRuntimeNbtSupport.saveRuntimeSet(runtimes);
            }
        };
        /**
         * Reverse of the natural order, so the newest version and wider architecture come first,
         * with the absolute path breaking ties. The set uses this comparator for uniqueness, so
         * one path with the same version and bits is kept once, while one version at two paths is
         * kept twice.
         */
        private static final Comparator<JavaRuntime> comparator = Comparator.<JavaRuntime>reverseOrder().thenComparing(s -> s.executable.getAbsolutePath());
        private static final Set<JavaRuntime> runtimes = new ConcurrentSkipListSet<>(comparator);
        private static Thread thread = null;

        public static void init(java.util.Collection<JavaRuntime> runtimes) {
            Collection.runtimes.addAll(runtimes);
        }

        public static Set<JavaRuntime> get() {
            return runtimes;
        }

        /**
         * Returns the head of the set, which by the comparator is the highest version, or null
         * when the set is empty.
         */
        public static JavaRuntime getOne() {
            return runtimes.stream().findFirst().orElse(null);
        }

        public static JavaRuntime getOne(int requiredVersion, JavaRuntime preferred) {
            final var runtime = getRecommended(requiredVersion, preferred);
            // Reached only with an empty set, a null preferred runtime and no usable current runtime.
            if (runtime == null)
                logger.warn("No Java runtime with major version {} found, use default value instead.", requiredVersion);
            return runtime;
        }

        /**
         * Sorts a stream with a comparator built for the required version and preferred runtime,
         * leaving the set's own order untouched; with an empty set it returns preferred, else
         * current, else null.
         */
        public static JavaRuntime getRecommended(int requiredVersion, JavaRuntime preferred) {
            return runtimes.stream().sorted(recommendedComparator(requiredVersion, preferred)).findFirst().orElseGet(() -> preferred != null ? preferred : current.orElse(null));
        }

        public static List<JavaRuntime> sortRecommended(int requiredVersion, JavaRuntime preferred) {
            return runtimes.stream().sorted(recommendedComparator(requiredVersion, preferred)).toList();
        }

        private static Comparator<JavaRuntime> recommendedComparator(int requiredVersion, JavaRuntime preferred) {
            return JavaRuntimeCollectionSupport.recommendedComparator(requiredVersion, preferred, comparator, current);
        }

        public static void add(JavaRuntime runtime) {
            runtimes.add(runtime);
        }

        /**
         * Starts a background thread named "java" that runs this class's run method, unless an
         * earlier search thread is still alive.
         */
        public static void search() {
            if (!isSearching()) {
                thread = new Thread(new Collection(), "java");
                thread.start();
            }
        }

        public static boolean isSearching() {
            return thread != null && thread.isAlive();
        }

        @Override
        public void run() {
            // Holding the set's monitor keeps overlapping run calls from interleaving; known
            // runtimes are refreshed before newly discovered candidates are merged in.
            synchronized (runtimes) {
                JavaRuntimeCollectionSupport.refreshKnownRuntimes(runtimes);
                logger.info("Start searching for potential Java runtimes...");
                runtimes.addAll(JavaRuntimeCollectionSupport.discoverPotentialRuntimes(comparator, current));
                logger.debug("Found {} Java runtimes in total: ", runtimes.size());
                for (final var runtime : runtimes) {
                    logger.debug(runtime.toString());
                }
            }
        }
    }
}
