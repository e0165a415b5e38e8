/*
 * Builds the java command line for one game start. Its inputs are a profile's version metadata,
 * the launch options, the account, the game folder, the runtime and an optional agent. commandLine
 * resolves feature flags and placeholder values through LaunchFeatureSupport and
 * LaunchParameterSupport, and adds the computed classpath and natives folder. It then assembles
 * the arguments in a fixed order, filling each ${key} with fill. The object only holds its inputs,
 * and every commandLine call recomputes everything.
 */
package calderia.loli.minecraft.launch.args;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import calderia.loli.launcher.settings.FileSettings;
import calderia.loli.minecraft.auth.Account;
import calderia.loli.minecraft.client.MinecraftDirectory;
import calderia.loli.minecraft.client.Profile;
import calderia.loli.minecraft.client.version.Version;
import calderia.loli.minecraft.java.model.JavaRuntime;
import calderia.loli.minecraft.launch.options.LaunchOptions;
import calderia.loli.minecraft.launch.options.MemoryRange;
import calderia.loli.utils.Platform;

/**
 * Everything one game start is built from, and the command line made of it.
 */
public final class LaunchArguments {
    /**
     * Group 1 captures the key between ${ and }. Keys cannot contain '}'.
     */
    private static final Pattern PLACEHOLDER = Pattern.compile("\\$\\{([^}]+)}");

    public final Profile profile;
    private final LaunchOptions options;
    private final Account account;
    private final MinecraftDirectory gameDir;
    private final JavaRuntime java;
    /**
     * The -javaagent argument for the authlib injector, or null.
     */
    private final String javaAgent;

    public LaunchArguments(Profile profile, LaunchOptions options, Account account, MinecraftDirectory gameDir,
                           JavaRuntime java, String javaAgent) {
        this.profile = profile;
        this.options = options;
        this.account = account;
        this.gameDir = gameDir;
        this.java = java;
        this.javaAgent = javaAgent;
    }

    /**
     * java, memory, the options' JVM arguments, the agent, the log config, the version's JVM
     * arguments, the main class, then the version's game arguments and --fullscreen when the window
     * size is fullscreen. Arguments and libraries whose rules do not match are left out.
     */
    public List<String> commandLine() {
        Version version = profile.version;
        Map<String, Boolean> features = LaunchFeatureSupport.resolveFeatures(options);
        Map<String, String> parameters = LaunchParameterSupport.buildParameters(options, profile, account, gameDir);
        // putIfAbsent keeps a classpath or natives_directory already supplied by buildParameters
        // and computes one only when it is missing.
        parameters.putIfAbsent("classpath", classpath(version, features));
        // Natives, like libraries and the client jar, are looked up under the standard root, not
        // under the chosen game folder.
        parameters.putIfAbsent("natives_directory", new File(FileSettings.standardRoot, "versions/" + version.id() + "/natives").getAbsolutePath());

        List<String> command = new ArrayList<>();
        command.add(java.executable().getAbsolutePath());
        // With memory switched off no heap flags are passed and the JVM picks its own sizes. A
        // range of 1024 to 4096 gives -Xms1024M -Xmx4096M, and a minimum of 0 gives only
        // -Xmx4096M.
        MemoryRange memory = options.memoryRange.getIfEnabled();
        if (memory != null) {
            if (memory.minimum() > 0) {
                command.add("-Xms" + memory.minimum() + "M");
            }
            command.add("-Xmx" + memory.maximum() + "M");
        }
        // User JVM arguments come before the version's own, and each list element becomes exactly
        // one argument.
        command.addAll(options.jvmArguments);
        if (javaAgent != null) {
            command.add(javaAgent);
        }
        String logConfiguration = LaunchParameterSupport.resolveLogConfigurationPath(profile);
        // Added only when a config path was resolved and the version defines a logging argument.
        // Its ${path} is replaced directly here rather than through fill.
        if (!logConfiguration.isEmpty() && version.logging().argument() != null) {
            command.add(version.logging().argument().replace("${path}", logConfiguration));
        }
        addArguments(command, version.jvmArguments(), features, parameters);
        // The main class separates JVM arguments from game arguments, so everything after it goes
        // to the game.
        command.add(version.mainClass());
        addArguments(command, version.gameArguments(), features, parameters);
        if (options.windowSize != null && options.windowSize.fullscreen()) {
            command.add("--fullscreen");
        }
        return command;
    }

    static String classpath(Version version, Map<String, Boolean> features) {
        // A LinkedHashSet keeps the libraries in version order and drops duplicate paths. The
        // client jar goes last, and only when it exists on disk.
        Set<String> entries = new LinkedHashSet<>();
        File libraries = new File(FileSettings.standardRoot, "libraries");
        for (Version.Library library : version.libraries()) {
            // Libraries with no path, or whose rules reject the current features, are skipped.
            if (library.path() != null && library.isAllowed(features)) {
                entries.add(new File(libraries, library.path()).getAbsolutePath());
            }
        }
        File clientJar = new File(FileSettings.standardRoot, "versions/" + version.id() + "/" + version.id() + ".jar");
        if (clientJar.isFile()) {
            entries.add(clientJar.getAbsolutePath());
        }
        return String.join(Platform.current.pathSeparator(), entries);
    }

    private static void addArguments(List<String> command, List<Version.Argument> arguments,
                                     Map<String, Boolean> features, Map<String, String> parameters) {
        for (Version.Argument argument : arguments) {
            // Each value of an allowed argument is filled separately, so one rule can contribute
            // several command-line elements.
            if (argument.isAllowed(features)) {
                argument.values().forEach(value -> command.add(fill(value, parameters)));
            }
        }
    }

    /**
     * Replaces each ${key} with its parameter; unknown keys stay as they are.
     */
    static String fill(String value, Map<String, String> parameters) {
        // With parameters {version_name=1.20}, "--version ${version_name} ${missing}" becomes
        // "--version 1.20 ${missing}".
        Matcher matcher = PLACEHOLDER.matcher(value);
        StringBuilder result = new StringBuilder();
        while (matcher.find()) {
            String replacement = parameters.get(matcher.group(1));
            // quoteReplacement keeps '$' and '\' in values literal, so a path such as C:\Games is
            // not read as group references.
            matcher.appendReplacement(result, Matcher.quoteReplacement(replacement == null ? matcher.group() : replacement));
        }
        matcher.appendTail(result);
        return result.toString();
    }
}
