/*
 * Gathers the platform- and path-dependent decisions of the self-update for LauncherUpdateService.
 * It picks which release artifact fits this machine and locates the running jar and the
 * WLauncher.exe wrapper. It also builds java or executable command lines for relaunching and
 * orders dotted version strings. These package-private helpers read only system properties and the
 * file system and hold no state. The path resolvers report failure by returning null instead of
 * throwing.
 */
package calderia.loli.launcher.update.launcher;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import calderia.loli.launcher.backend.release.LauncherArtifact;
import calderia.loli.launcher.backend.release.LauncherRelease;

public final class UpdateCommandBuilder {
    private UpdateCommandBuilder() {
    }

    /**
     * Picks a platform artifact only on 64-bit non-ARM Linux or macOS, and only when the release
     * provides one; Windows, ARM and missing artifacts all fall back to launcherJar. For example,
     * os.arch "amd64" with os.name "Linux" yields linuxArtifact. "aarch64" contains "64" but also
     * "aarch", so it fails the x64 test and yields launcherJar.
     */
    static LauncherArtifact resolveUpdateArtifact(LauncherRelease release) {
        if (release == null) {
            return null;
        }
        String architecture = System.getProperty("os.arch", "").toLowerCase(Locale.ROOT);
        boolean x64Compatible = architecture.contains("64") && !architecture.contains("arm") && !architecture.contains("aarch");
        String osName = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        if (x64Compatible) {
            if (osName.contains("linux") && release.linuxArtifact() != null) {
                return release.linuxArtifact();
            }
            if ((osName.contains("mac") || osName.contains("os x")) && release.macosArtifact() != null) {
                return release.macosArtifact();
            }
        }
        return release.launcherJar();
    }

    /**
     * Locates the jar holding this class through its code source. Anything other than an existing
     * regular file whose name ends in .jar (case-insensitive) gives null, as does any exception
     * such as a non-file URI.
     */
    static Path resolveCurrentJarPath() {
        try {
            Path path = Path.of(LauncherUpdateService.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            if (!Files.isRegularFile(path) || !path.toString().toLowerCase(Locale.ROOT).endsWith(".jar")) {
                return null;
            }
            return path;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Prefers the native WLauncher.exe wrapper when the packaged layout is found; otherwise it
     * falls back to a java -jar command.
     */
    static List<String> buildRestartCommand(Path jarPath) {
        Path launcherExecutable = resolveLauncherExecutable(jarPath);
        if (launcherExecutable != null) {
            return List.of(launcherExecutable.toString());
        }
        return buildJavaLaunchCommand(jarPath);
    }

    /**
     * Forwards selected system properties of the current JVM to the new process. Only non-blank
     * values are added, each as -Dkey=value, and they must come before -jar because anything after
     * the jar path becomes a program argument. The list is mutable because requestUpdate appends
     * the apply-update arguments to it.
     */
    static List<String> buildJavaLaunchCommand(Path jarPath) {
        List<String> command = new ArrayList<>();
        command.add(resolveJavaExecutable().toString());
        addSystemProperty(command, "prism.order");
        addSystemProperty(command, "wlauncher.discord.clientId");
        addSystemProperty(command, "loli.discord.clientId");
        addSystemProperty(command, "wlauncher.backend.baseUrl");
        addSystemProperty(command, "loli.backend.baseUrl");
        addSystemProperty(command, "wlauncher.authlibInjector.url");
        addSystemProperty(command, "loli.authlibInjector.url");
        command.add("-jar");
        command.add(jarPath.toString());
        return command;
    }

    /**
     * Recognises the layout root/app/jar with root/WLauncher.exe. The jar's directory must be
     * named app (any case) and the exe must be a regular file; otherwise, or on any exception, the
     * result is null.
     */
    static Path resolveLauncherExecutable(Path jarPath) {
        try {
            Path appDirectory = jarPath.getParent();
            if (appDirectory == null || !"app".equalsIgnoreCase(String.valueOf(appDirectory.getFileName()))) {
                return null;
            }
            Path launcherExecutable = appDirectory.getParent().resolve("WLauncher.exe");
            if (!Files.isRegularFile(launcherExecutable)) {
                return null;
            }
            return launcherExecutable;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Compares numeric components pairwise and treats missing ones as 0, so "1.2" equals "1.2.0"
     * and "1.10" is greater than "1.9". Non-digit text is ignored, so "2.0-beta" equals "2.0".
     * Null or blank input counts as all zeros.
     */
    static int compareVersions(String left, String right) {
        List<Integer> leftParts = parseVersion(left);
        List<Integer> rightParts = parseVersion(right);
        int max = Math.max(leftParts.size(), rightParts.size());
        for (int index = 0; index < max; index++) {
            int leftValue = index < leftParts.size() ? leftParts.get(index) : 0;
            int rightValue = index < rightParts.size() ? rightParts.get(index) : 0;
            if (leftValue != rightValue) {
                return Integer.compare(leftValue, rightValue);
            }
        }
        return 0;
    }

    static boolean isWindows() {
        return System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("windows");
    }

    /**
     * On Windows this prefers javaw.exe, which opens no console window, then java.exe from
     * java.home. If neither file exists, it falls back to the bare name, which the OS resolves
     * through PATH when the process starts.
     */
    private static Path resolveJavaExecutable() {
        List<Path> candidates = new ArrayList<>();
        if (isWindows()) {
            candidates.add(Path.of(System.getProperty("java.home"), "bin", "javaw.exe"));
            candidates.add(Path.of(System.getProperty("java.home"), "bin", "java.exe"));
        } else {
            candidates.add(Path.of(System.getProperty("java.home"), "bin", "java"));
        }
        return candidates.stream()
            .filter(Files::isRegularFile)
            .findFirst()
            .orElseGet(() -> Path.of(isWindows() ? "javaw.exe" : "java"));
    }

    private static void addSystemProperty(List<String> command, String key) {
        String value = System.getProperty(key);
        if (value != null && !value.isBlank()) {
            command.add("-D" + key + "=" + value);
        }
    }

    /**
     * Splits on runs of non-digits and drops empty pieces; for example "v1.4.2" splits to "", "1",
     * "4", "2" and becomes [1, 4, 2]. A component too large for int makes parseInt throw
     * NumberFormatException.
     */
    private static List<Integer> parseVersion(String value) {
        if (value == null || value.isBlank()) {
            return List.of();
        }
        String[] parts = value.split("[^0-9]+");
        List<Integer> numbers = new ArrayList<>();
        for (String part : parts) {
            if (!part.isBlank()) {
                numbers.add(Integer.parseInt(part));
            }
        }
        return numbers;
    }
}
