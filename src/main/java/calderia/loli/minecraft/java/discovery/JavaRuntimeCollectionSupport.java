/*
 * Keeps a set of Java runtimes current and finds new ones. refreshKnownRuntimes re-inspects the
 * entries already held. discoverPotentialRuntimes scans likely install folders from candidateHomes
 * and inspects each java executable it finds through JavaRuntime.fromPath, skipping duplicates by
 * canonical path and logging failures instead of stopping. recommendedComparator orders runtimes
 * for choosing one for a launch.
 */
package calderia.loli.minecraft.java.discovery;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;

import calderia.loli.launcher.files.LauncherDirectories;
import calderia.loli.minecraft.java.model.JavaRuntime;
import calderia.loli.utils.Platform;
import calderia.loli.utils.exceptions.IllegalJavaException;
import calderia.loli.utils.functions.ExceptionUtils;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class JavaRuntimeCollectionSupport {
    private static final Logger logger = LogManager.getLogger(JavaRuntimeCollectionSupport.class);

    private JavaRuntimeCollectionSupport() {
    }

    /**
     * Re-inspects each known runtime: a changed one is replaced, one that no longer runs is dropped.
     */
    public static void refreshKnownRuntimes(Set<JavaRuntime> runtimes) {
        List<JavaRuntime> replacements = new ArrayList<>();
        // Iterates a copy so entries can be removed from the live set during the loop; a null
        // refresh leaves the entry as it is.
        for (JavaRuntime runtime : List.copyOf(runtimes)) {
            try {
                JavaRuntime refreshed = runtime.refresh();
                if (refreshed != null) {
                    runtimes.remove(runtime);
                    replacements.add(refreshed);
                }
            } catch (IllegalJavaException e) {
                logger.info("Dropping Java runtime {}: {}", runtime.executable(), ExceptionUtils.getMessages(e));
                runtimes.remove(runtime);
            }
        }
        // Replacements go in only after the loop, so a later removal of an equal old entry cannot
        // remove one of them.
        runtimes.addAll(replacements);
    }

    /**
     * Inspects the JDK and JRE homes in the usual install folders of this OS, JAVA_HOME and the
     * running runtime.
     */
    public static Set<JavaRuntime> discoverPotentialRuntimes(Comparator<JavaRuntime> comparator, Optional<JavaRuntime> current) {
        // The TreeSet drops runtimes its comparator ranks equal. The running runtime goes in
        // first, so an equal discovered one does not displace it.
        Set<JavaRuntime> found = new TreeSet<>(comparator);
        current.ifPresent(found::add);
        // Canonical paths resolve symlinks, so a home reached through several links or roots is
        // inspected once.
        Set<String> seen = new HashSet<>();
        for (File home : candidateHomes()) {
            File executable = new File(new File(home, "bin"), JavaRuntime.executableName);
            try {
                // A missing executable is skipped without running anything. getCanonicalPath may
                // throw IOException, which is caught below together with inspection failures.
                if (!executable.isFile() || !seen.add(executable.getCanonicalPath())) {
                    continue;
                }
                found.add(JavaRuntime.fromPath(executable));
            } catch (IOException | IllegalJavaException e) {
                logger.debug("Skipping {}: {}", executable, ExceptionUtils.getMessages(e));
            }
        }
        return found;
    }

    private static List<File> candidateHomes() {
        List<File> homes = new ArrayList<>();
        // JAVA_HOME is itself a home; the roots below instead hold one home per child directory.
        String javaHome = System.getenv("JAVA_HOME");
        if (javaHome != null && !javaHome.isBlank()) {
            homes.add(new File(javaHome));
        }
        String userHome = System.getProperty("user.home");
        List<File> roots = new ArrayList<>(List.of(new File(LauncherDirectories.runtimeRoot, "java"), new File(userHome, ".jdks")));
        switch (Platform.current.operatingSystem()) {
            case WINDOWS -> {
                // These variables often name the same folder; the resulting duplicate homes are
                // removed later by the canonical-path check.
                for (String variable : List.of("ProgramFiles", "ProgramFiles(x86)", "ProgramW6432")) {
                    String programFiles = System.getenv(variable);
                    if (programFiles != null) {
                        for (String vendor : List.of("Java", "Eclipse Adoptium", "Eclipse Foundation", "Microsoft", "Zulu", "BellSoft", "Amazon Corretto")) {
                            roots.add(new File(programFiles, vendor));
                        }
                    }
                }
            }
            case MACOS -> {
                // Each bundle keeps its home in Contents/Home, so bundles are added as homes
                // directly rather than as roots.
                for (File root : List.of(new File("/Library/Java/JavaVirtualMachines"), new File(userHome, "Library/Java/JavaVirtualMachines"))) {
                    for (File bundle : children(root)) {
                        homes.add(new File(bundle, "Contents/Home"));
                    }
                }
            }
            default -> roots.addAll(List.of(new File("/usr/lib/jvm"), new File("/usr/lib64/jvm"), new File("/usr/java"),
                    new File("/opt/java"), new File("/opt/jdk"), new File(userHome, ".sdkman/candidates/java")));
        }
        // Root children are inspected after JAVA_HOME and any macOS bundle homes.
        roots.forEach(root -> homes.addAll(children(root)));
        return homes;
    }

    private static List<File> children(File root) {
        File[] files = root.listFiles(File::isDirectory);
        // listFiles returns null for a missing or unreadable root, which becomes an empty list.
        return files == null ? List.of() : List.of(files);
    }

    /**
     * The preferred runtime first, then runtimes of the required major version, then the running
     * runtime, then the collection's own order (newest first).
     */
    public static Comparator<JavaRuntime> recommendedComparator(int requiredVersion, JavaRuntime preferred,
                                                                Comparator<JavaRuntime> comparator, Optional<JavaRuntime> current) {
        // Each key maps a match to 0 and anything else to 1, and lower sorts first. Example with
        // required 17: preferred A on Java 21, running C on 17 and B on 17 sort A, C, B. A null
        // preferred matches nothing.
        return Comparator.<JavaRuntime>comparingInt(runtime -> runtime.equals(preferred) ? 0 : 1)
                .thenComparingInt(runtime -> runtime.version().feature() == requiredVersion ? 0 : 1)
                .thenComparingInt(runtime -> current.isPresent() && runtime.equals(current.get()) ? 0 : 1)
                .thenComparing(comparator);
    }
}
