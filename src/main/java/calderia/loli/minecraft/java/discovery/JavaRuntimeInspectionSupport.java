/*
 * Builds a JavaRuntime from a java executable by running it and reading the property list it
 * prints. The runtime version and os.arch come from that output, while the operating system comes
 * from the current platform. A failure to run the executable or read its output, or missing
 * properties, is reported as IllegalJavaException.
 */
package calderia.loli.minecraft.java.discovery;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import calderia.loli.minecraft.java.model.JavaRuntime;
import calderia.loli.utils.Platform;
import calderia.loli.utils.exceptions.IllegalJavaException;

/**
 * Inspects a java executable by running it with -XshowSettings:properties.
 */
public final class JavaRuntimeInspectionSupport {
    private JavaRuntimeInspectionSupport() {
    }

    public static JavaRuntime runtimeFromHome(File home, String executableName) throws IllegalJavaException {
        return inspectExecutable(new File(new File(home, "bin"), executableName));
    }

    public static JavaRuntime inspectExecutable(File executable) throws IllegalJavaException {
        // Checked first, so no process is started for a missing or non-executable file.
        if (!executable.isFile() || !executable.canExecute()) {
            throw new IllegalJavaException("Not an executable file: " + executable.getAbsolutePath());
        }
        Map<String, String> properties = new HashMap<>();
        try {
            // -version makes the JVM exit after printing; the settings are written to stderr,
            // hence the merge into stdout.
            Process process = new ProcessBuilder(executable.getAbsolutePath(), "-XshowSettings:properties", "-version")
                    .redirectErrorStream(true).start();
            // Closing stdin lets the child see end of input, and reading all output before waitFor
            // keeps the child from blocking on a full pipe.
            process.getOutputStream().close();
            String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            process.waitFor();
            for (String line : output.split("\r?\n")) {
                // Property lines look like java.version = 17.0.9. Continuation lines of
                // multi-valued properties have no " = " and are skipped, and putIfAbsent keeps the
                // first occurrence of a key.
                int equals = line.indexOf(" = ");
                if (equals > 0) {
                    properties.putIfAbsent(line.substring(0, equals).trim(), line.substring(equals + 3).trim());
                }
            }
        } catch (IOException e) {
            throw new IllegalJavaException("Failed to run " + executable.getAbsolutePath(), e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalJavaException("Interrupted while inspecting " + executable.getAbsolutePath(), e);
        }
        // java.runtime.version, such as 17.0.9+9, carries the build number and is preferred over
        // java.version.
        String version = properties.getOrDefault("java.runtime.version", properties.get("java.version"));
        String arch = properties.get("os.arch");
        if (version == null || arch == null) {
            throw new IllegalJavaException("Not a Java runtime: " + executable.getAbsolutePath());
        }
        return new JavaRuntime(executable.getAbsoluteFile(), parseVersion(version),
                new Platform(Platform.current.operatingSystem(), Platform.Architecture.parse(arch)));
    }

    /**
     * Also accepts the old "1.8.0_392-b08" form, read as 8.0.392.
     */
    static Runtime.Version parseVersion(String version) throws IllegalJavaException {
        try {
            return Runtime.Version.parse(version);
        } catch (IllegalArgumentException e) {
            // Trace for 1.8.0_392-b08: dropping the leading 1. gives 8.0_392-b08, cutting from -
            // or + gives 8.0_392, and _ to . gives 8.0.392. Trailing .0 groups are removed, so
            // 1.8.0 ends as 8. Leading zeros after a dot are also dropped, because Runtime.Version
            // rejects both forms.
            String normalized = version.replaceFirst("^1\\.", "").replaceAll("[-+].*$", "").replace('_', '.')
                    .replaceAll("(\\.0+)+$", "").replaceAll("\\.0+(\\d)", ".$1");
            try {
                return Runtime.Version.parse(normalized);
            } catch (IllegalArgumentException again) {
                throw new IllegalJavaException("Unknown Java version: " + version, again);
            }
        }
    }
}
