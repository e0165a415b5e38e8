/*
 * Builds two small launcher jars, installs one as app/launcher.jar in a temporary folder and runs
 * it in a separate JVM against a StandInBackend that offers the other jar as a release. Two signs
 * show whether the update was applied. One is the installed jar's bytes. The other is how many
 * times the backend received a request for the current release, since a restarted launcher asks
 * again. Argument handling and the case of not running from a jar are checked in this JVM without
 * starting any other.
 */
package calderia.loli.launcher.update.launcher;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import calderia.loli.launcher.app.LauncherMain;
import calderia.loli.stubs.backend.StandInBackend;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The launcher jars here hold this package's classes, start LauncherMain and take everything else
 * from the test class path; they run in their own JVMs, so the service sees itself running from a
 * jar. With no display the window cannot open, so each launcher JVM ends after the update steps.
 */
class LauncherUpdateServiceTest {
    @Test
    void newerReleaseIsDownloadedVerifiedAppliedAndRestarted(@TempDir Path dir) throws Exception {
        Path installed = install(dir, launcherJar(dir.resolve("old.jar"), "old"));
        Path newJar = launcherJar(dir.resolve("new.jar"), "new");
        // The release is listed as version 99.0, which the test expects to count as newer than the
        // installed launcher.
        StandInBackend backend = new StandInBackend(Path.of("stubs/data")).withRelease("99.0", newJar);
        backend.start(0);
        try {
            runLauncher(installed, backend.baseUrl());
            // The restarted launcher asks for the release again.
            for (int i = 0; i < 600 && releaseRequests(backend) < 2; i++) {
                Thread.sleep(100);
            }
            // runLauncher waits only for the first JVM, and the restarted one runs on its own. The
            // loop above therefore polls up to 600 × 100 ms, about 60 s, and exactly two requests
            // must follow: the first run and the restart.
            assertEquals(2, releaseRequests(backend));
            assertArrayEquals(Files.readAllBytes(newJar), Files.readAllBytes(installed));
        } finally {
            backend.stop();
        }
    }

    @Test
    void mismatchingChecksumOrOlderReleaseLeavesTheInstalledJar(@TempDir Path dir) throws Exception {
        Path oldJar = launcherJar(dir.resolve("old.jar"), "old");
        Path installed = install(dir, oldJar);
        Path newJar = launcherJar(dir.resolve("new.jar"), "new");
        // 99.0 is served with altered bytes and 0.1 is an older release, and neither may replace
        // the jar; the 0.1 round also serves the altered file, since newJar is not rewritten.
        for (String version : List.of("99.0", "0.1")) {
            StandInBackend backend = new StandInBackend(Path.of("stubs/data")).withRelease(version, newJar);
            backend.start(0);
            try {
                if (version.equals("99.0")) {
                    // Served bytes no longer match the listed SHA-256 (same size).
                    byte[] bytes = Files.readAllBytes(newJar);
                    // Flipping the lowest bit of the last byte changes the content but not the
                    // length.
                    bytes[bytes.length - 1] ^= 1;
                    Files.write(newJar, bytes);
                }
                runLauncher(installed, backend.baseUrl());
                // No restart follows.
                assertEquals(1, releaseRequests(backend));
            } finally {
                backend.stop();
            }
        }
        // After both rounds the installed jar still holds the old bytes.
        assertArrayEquals(Files.readAllBytes(oldJar), Files.readAllBytes(installed));
    }

    @Test
    void otherArgumentsOrNoPackagedJarSkip() {
        // Only the --apply-update-to flag followed by exactly one path is handled: null, a missing
        // path, a different flag or an extra path all return false.
        assertFalse(LauncherUpdateService.processArguments((String[]) null));
        assertFalse(LauncherUpdateService.processArguments("--apply-update-to"));
        assertFalse(LauncherUpdateService.processArguments("--other", "launcher.jar"));
        assertFalse(LauncherUpdateService.processArguments("--apply-update-to", "a.jar", "b.jar"));
        // Tests run from a classes folder, not a jar.
        assertFalse(LauncherUpdateService.updateAndRestartIfNeeded());
    }

    private static Path install(Path dir, Path jar) throws IOException {
        // Files.copy without options throws if launcher.jar already exists, so each call needs its
        // own folder; every test gets a fresh TempDir.
        Path installed = Files.createDirectories(dir.resolve("app")).resolve("launcher.jar");
        return Files.copy(jar, installed);
    }

    private static long releaseRequests(StandInBackend backend) {
        // Counts exact matches of the recorded method and path, so requests to other paths are not
        // counted.
        return backend.requests().stream().filter("GET /launcher/releases/current"::equals).count();
    }

    private static void runLauncher(Path jar, String baseUrl) throws Exception {
        // Runs the java binary of the JVM that runs the tests. The backend URL is passed as a
        // system property and the jar's folder is the working directory. Output from every run is
        // appended to output.log next to the jar.
        ProcessBuilder builder = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
            "-Dwlauncher.backend.baseUrl=" + baseUrl, "-jar", jar.toString())
            .directory(jar.getParent().toFile())
            .redirectErrorStream(true)
            .redirectOutput(ProcessBuilder.Redirect.appendTo(jar.resolveSibling("output.log").toFile()));
        // Inherited by the update and restart JVMs the launcher starts.
        builder.environment().put("JAVA_TOOL_OPTIONS", "-Djava.awt.headless=true");
        builder.environment().remove("DISPLAY");
        // Fails if the first launcher JVM has not ended within 60 s; it does not wait for any JVM
        // that one starts.
        assertTrue(builder.start().waitFor(60, TimeUnit.SECONDS));
    }

    private static Path launcherJar(Path jar, String build) throws Exception {
        Manifest manifest = new Manifest();
        Attributes attributes = manifest.getMainAttributes();
        attributes.put(Attributes.Name.MANIFEST_VERSION, "1.0");
        attributes.put(Attributes.Name.MAIN_CLASS, LauncherMain.class.getName());
        // Class-Path lists every entry of the test class path as a file URI, separated by spaces
        // as the manifest format requires, so everything outside this package loads from there.
        attributes.put(Attributes.Name.CLASS_PATH, Arrays.stream(System.getProperty("java.class.path").split(File.pathSeparator))
            .map(entry -> Path.of(entry).toUri().toString()).collect(Collectors.joining(" ")));
        try (JarOutputStream output = new JarOutputStream(Files.newOutputStream(jar), manifest)) {
            Path classes = Path.of(LauncherUpdateService.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            // Files.list is not recursive, so only the .class files directly in this package's
            // folder are copied; entry names use '/' separators on every platform.
            try (Stream<Path> files = Files.list(classes.resolve(LauncherUpdateService.class.getPackageName().replace('.', '/')))) {
                for (Path file : files.filter(file -> file.toString().endsWith(".class")).toList()) {
                    output.putNextEntry(new JarEntry(classes.relativize(file).toString().replace(File.separatorChar, '/')));
                    Files.copy(file, output);
                }
            }
            // build.txt holds the build label, so the old and new jars differ in bytes even though
            // their classes are the same.
            output.putNextEntry(new JarEntry("build.txt"));
            output.write(build.getBytes(StandardCharsets.UTF_8));
        }
        return jar;
    }
}
