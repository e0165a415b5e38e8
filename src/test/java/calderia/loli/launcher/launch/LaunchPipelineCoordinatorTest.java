/*
 * Runs LaunchPipelineCoordinator's steps one at a time against a StandInBackend started once for
 * the class. The steps install the game runtime for the current JVM, fetch authlib-injector, apply
 * options and launch context, build a profile and start the game process. Progress messages are
 * collected in lists, and those starting with Repairing are counted to tell a fresh install, a
 * rerun with nothing to do and a single repair apart. The launch test reads the process's captured
 * log lines to confirm the settings reached the game. The tests share the game folder under
 * FileSettings.standardRoot and the authlib-injector jar.
 */
package calderia.loli.launcher.launch;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Stream;

import calderia.loli.launcher.backend.LauncherBackendClient;
import calderia.loli.launcher.settings.FileSettings;
import calderia.loli.minecraft.auth.Account;
import calderia.loli.minecraft.client.Profile;
import calderia.loli.minecraft.client.version.Version;
import calderia.loli.minecraft.java.model.JavaRuntime;
import calderia.loli.minecraft.launch.AuthlibInjectorManager;
import calderia.loli.minecraft.launch.Launcher;
import calderia.loli.minecraft.launch.ProcessListener;
import calderia.loli.minecraft.launch.loader.LoaderInstallationResult;
import calderia.loli.minecraft.launch.options.LaunchOptions;
import calderia.loli.minecraft.launch.options.MemoryRange;
import calderia.loli.minecraft.launch.options.WindowSize;
import calderia.loli.launcher.backend.TestBackend;
import calderia.loli.stubs.backend.StandInBackend;
import calderia.loli.utils.containers.Switchable;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The launch steps after the launch-access check, in LaunchFlowController's order, against the
 * stand-in backend. The check itself is not passed: the tests begin behind it by calling the
 * coordinator's steps with an account built here.
 */
class LaunchPipelineCoordinatorTest {
    /**
     * A library that a complete install must place; deleting it leaves one known file to repair.
     */
    private static final File LIBRARY = new File(FileSettings.standardRoot, "libraries/calderia/loli/stand-in-game/1.0/stand-in-game-1.0.jar");
    private static StandInBackend backend;
    private final LaunchPipelineCoordinator coordinator = new LaunchPipelineCoordinator();

    @BeforeAll
    static void start() throws IOException {
        // Deleted before the backend starts, so the first ensureAuthlibInjector call for a
        // YGGDRASIL account has to fetch the jar.
        Files.deleteIfExists(AuthlibInjectorManager.jarFile().toPath());
        backend = TestBackend.start();
    }

    @AfterAll
    static void stop() {
        TestBackend.stop(backend);
        // Launcher.options and Launcher.account are static; clearing them means later test classes
        // start with neither set.
        Launcher.options = null;
        Launcher.account = null;
    }

    /**
     * The type argument picks the kind of account; ensureAuthlibInjector acts only on YGGDRASIL
     * accounts, as the second test checks.
     */
    private static Account account(Account.UserType type) {
        return new Account("Tester", "game-token", UUID.randomUUID(),
                Map.of("wlauncher.status", "ACTIVE", "wlauncher.userId", "u1"), type, null, UUID.randomUUID());
    }

    private LoaderInstallationResult install(List<String> progress) throws Exception {
        // Always installs for JavaRuntime.current; if there is no current runtime, orElseThrow
        // throws NoSuchElementException before any step runs.
        return coordinator.ensureRuntimeInstalled(JavaRuntime.current.orElseThrow(), progress::add);
    }

    private static long downloads(List<String> progress) {
        return progress.stream().filter(message -> message.startsWith("Repairing")).count();
    }

    @Test
    void installsRuntimeOnceAndRepairsDeletedFiles() throws Exception {
        // Starts from an empty game folder, so every file must be fetched.
        deleteTree(FileSettings.standardRoot.toPath());
        List<String> progress = new ArrayList<>();
        LoaderInstallationResult result = install(progress);
        assertEquals("neoforge-21.1.228", result.installedVersionId());
        assertTrue(Version.file("neoforge-21.1.228").isFile());
        assertTrue(LIBRARY.isFile());
        assertEquals(JavaRuntime.current.orElseThrow(), result.runtime());
        // A fresh install reports at least three Repairing messages.
        assertTrue(downloads(progress) >= 3, progress.toString());
        // The install state file stores the installed version id and the loader name as JSON
        // fields.
        String state = Files.readString(FileSettings.standardRoot.toPath().resolve("config/wlauncher/runtime-installation-state.json"));
        assertTrue(state.contains("\"installedVersionId\":\"neoforge-21.1.228\"") && state.contains("\"loader\":\"neoforge\""), state);

        progress.clear();
        install(progress);
        // A second install over complete files repairs nothing.
        assertEquals(0, downloads(progress), progress.toString());

        assertTrue(LIBRARY.delete());
        progress.clear();
        install(progress);
        // After one library is deleted, exactly one message starts with Repairing: keeping each
        // message's first word must leave a one-element list.
        assertEquals(List.of("Repairing"), progress.stream().filter(m -> m.startsWith("Repairing")).map(m -> m.split(" ")[0]).toList());
        assertTrue(LIBRARY.isFile());
    }

    @Test
    void fetchesAuthlibInjectorForYggdrasilAccountsOnly() throws Exception {
        Files.deleteIfExists(AuthlibInjectorManager.jarFile().toPath());
        // For an MSA account the step does nothing, so the deleted jar stays absent.
        coordinator.ensureAuthlibInjector(account(Account.UserType.MSA), message -> {});
        assertFalse(AuthlibInjectorManager.jarFile().exists());
        List<String> progress = new ArrayList<>();
        coordinator.ensureAuthlibInjector(account(Account.UserType.YGGDRASIL), progress::add);
        assertTrue(AuthlibInjectorManager.jarFile().length() > 0);
        // For a YGGDRASIL account the step leaves a non-empty jar and reports exactly one progress
        // message.
        assertEquals(1, progress.size());
    }

    @Test
    void startsTheGameAndRecordsItsOutputAndExit() throws Exception {
        Account account = account(Account.UserType.YGGDRASIL);
        // Added to Account.Collection for the launch steps, and removed in finally even if an
        // assertion fails.
        Account.Collection.add(account);
        try {
            // The test installs for itself instead of relying on the first test having run,
            // because JUnit does not promise a method order.
            LoaderInstallationResult installation = install(new ArrayList<>());
            LaunchOptions options = LaunchOptions.copyOf(LaunchOptions.defaultOptions);
            options.memoryRange = new Switchable<>(new MemoryRange(256, 640), true);
            options.windowSize = WindowSize.window(854, 480);
            coordinator.applyRuntimeOptions(options, installation);
            coordinator.ensureAuthlibInjector(account, message -> {});
            coordinator.applyGlobalLaunchContext(options, account);
            Profile profile = coordinator.buildRuntimeProfile(installation);
            // The profile is launched twice; the history lists the newest listener first, so it
            // must begin with the second listener, then the first.
            ProcessListener first = coordinator.launch(profile);
            ProcessListener listener = coordinator.launch(profile);

            assertEquals(List.of(listener, first), ProcessListener.Collection.getHistory().subList(0, 2));
            // waitFor returns once the process exits, and the loop below allows for the running
            // flag being cleared after that, waiting up to 200 × 25 ms, about 5 s.
            assertEquals(0, listener.minecraftInstance.waitFor());
            for (int i = 0; i < 200 && listener.running; i++) {
                Thread.sleep(25);
            }
            assertFalse(listener.running);
            assertEquals(0, listener.exitCode);
            assertTrue(listener.endedAtMillis >= listener.startedAtMillis);
            assertEquals("NeoForge 21.1.228", listener.arguments.profile.name);

            String text = String.join("\n", listener.snapshotLogs().stream().map(Version.Logging.Log::raw).toList());
            assertTrue(text.contains("Setting user: Tester"), text);
            assertTrue(text.contains("Version: neoforge-21.1.228, game folder: " + FileSettings.standardRoot.getAbsolutePath()), text);
            // Merged over 1.21.1.json: its asset index and log config, and the NeoForge JSON's own argument.
            assertTrue(text.contains("Asset index: 17, NeoForge: 21.1.228"), text);
            assertTrue(text.contains("Window size: 854x480"), text);
            // memoryRange caps the heap at 640 MiB; the pattern accepts any reported maximum from
            // 600 to 649 MiB, not only 640.
            assertTrue(text.matches("(?s).*Max memory \\(-Xmx\\): 6[0-4]\\d MiB.*"), text);
            assertTrue(text.contains("Log config property: " + new File(FileSettings.standardRoot, "assets/log_configs/stand-in-client.xml").getAbsolutePath()), text);
            // The agent argument points at the fetched jar and passes the backend's yggdrasil root
            // URL after the equals sign.
            assertTrue(text.contains("Authlib agent argument: -javaagent:" + AuthlibInjectorManager.jarFile().getAbsolutePath()
                    + "=" + LauncherBackendClient.yggdrasilRootUrl()), text);
            assertTrue(text.contains("authlib-injector stand-in: " + LauncherBackendClient.yggdrasilRootUrl()), text);
        } finally {
            Account.Collection.remove(account);
        }
    }

    private static void deleteTree(Path root) throws IOException {
        if (Files.exists(root)) {
            try (Stream<Path> paths = Files.walk(root)) {
                // Reverse path order visits children before their folders, so each folder is
                // already empty when it is deleted; failed deletes are ignored because File.delete
                // only returns false.
                paths.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
            }
        }
    }
}
