/*
 * Starts the JavaFX toolkit and a local test backend once for the class; each test then saves a
 * config file, runs init and start as the launcher's entry would, and inspects the stage, the
 * written servers file and the account collection. saveConfig writes the config and then clears
 * the in-memory accounts, selected account and options, so what a test sees after start can only
 * have come from the file. After each test every window is hidden, the app is stopped and a config
 * with no account is saved, so no test inherits another's state.
 */
package calderia.loli.launcher.app;

import static calderia.loli.ui.launcher.PageTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javafx.stage.Stage;
import javafx.stage.Window;

import dev.dewy.nbt.Nbt;
import dev.dewy.nbt.tags.collection.CompoundTag;
import dev.dewy.nbt.tags.collection.ListTag;

import calderia.loli.launcher.backend.LauncherBackendClient;
import calderia.loli.launcher.backend.TestBackend;
import calderia.loli.launcher.config.LauncherConfigService;
import calderia.loli.launcher.settings.FileSettings;
import calderia.loli.minecraft.auth.Account;
import calderia.loli.minecraft.launch.Launcher;
import calderia.loli.minecraft.launch.options.LaunchOptions;
import calderia.loli.minecraft.launch.options.WindowSize;
import calderia.loli.stubs.backend.StandInBackend;
import calderia.loli.ui.launcher.page.Page;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The start as LauncherMain hands it to JavaFX after the update steps: init, then start on the FX
 * thread (headless), against the stand-in backend, from a config file saved beforehand.
 */
class LauncherApplicationTest {
    private static StandInBackend backend;
    private final LauncherApplication app = new LauncherApplication();
    private Stage stage;

    @BeforeAll
    static void startBackend() throws Exception {
        startToolkit();
        backend = TestBackend.start();
    }

    @AfterAll
    static void stopBackend() {
        TestBackend.stop(backend);
    }

    /** Saves the config with this account (or none) selected, then forgets it, as a closed launcher would. */
    private static void saveConfig(Account account) {
        // Iterates a copy so that removals don't change the collection being walked.
        List.copyOf(Account.Collection.get()).forEach(Account.Collection::remove);
        if (account != null) {
            Account.Collection.add(account);
        }
        Launcher.account = account == null ? null : account.identifier();
        // Saved while the account and options are still set, so the file holds them.
        LauncherConfigService.saveAll();
        List.copyOf(Account.Collection.get()).forEach(Account.Collection::remove);
        // Cleared after saving so a test can tell that values were loaded back from the file.
        Launcher.account = null;
        Launcher.options = null;
    }

    private void start() throws Exception {
        app.init();
        // start must run on the FX thread; onFx runs it there and returns the stage it was given.
        stage = onFx(() -> {
            Stage main = new Stage();
            app.start(main);
            return main;
        });
    }

    @AfterEach
    void close() throws Exception {
        // Closing the sign-in dialog ends the startup flow.
        onFx(() -> {
            // A copy is iterated because hiding a window removes it from Window.getWindows.
            List.copyOf(Window.getWindows()).forEach(Window::hide);
            return null;
        });
        app.stop();
        // Leaves a config with no account behind for the next test.
        saveConfig(null);
    }

    @Test
    void startBuildsTheFivePagesWritesTheServerAndLoadsTheConfig() throws Exception {
        File servers = new File(FileSettings.standardRoot, "servers.dat");
        // Deleted first so the later read can only pass if start writes the file again.
        servers.delete();
        Launcher.options = LaunchOptions.copyOf(LaunchOptions.defaultOptions);
        // An unusual size acts as a marker: finding it after start shows the options were loaded
        // from the saved config.
        Launcher.options.windowSize = WindowSize.window(999, 555);
        saveConfig(null);

        start();
        assertEquals(WindowSize.window(999, 555), Launcher.options.windowSize);
        List<String> texts = onFx(() -> texts(stage.getScene().getRoot()));
        // Each page's translated title must appear among the scene's texts, showing every page was
        // built.
        for (Page page : Page.values()) {
            assertTrue(texts.contains(tr(page.translationKey())), page + " in " + texts);
        }
        ListTag<CompoundTag> entries = new Nbt().fromFile(servers).getList("servers");
        // The first written server entry must carry the configured server address.
        assertEquals("play.skyforge.example", entries.get(0).getString("ip").getValue());
        // No account is stored, so the sign-in dialog opens.
        dialog("ui.onboarding.discord.description.initial");
    }

    @Test
    void aSessionTheBackendRefusesIsClearedAtStartAndSignInIsAskedAgain() throws Exception {
        // The stored account's web token is one the backend refuses, so start is expected to clear
        // it and ask for sign-in again.
        Account stored = new Account("Stored_1", "game-token", UUID.randomUUID(),
                Map.of("wlauncher.userId", "u1", "wlauncher.webToken", "expired"), Account.UserType.YGGDRASIL, null, UUID.randomUUID());
        saveConfig(stored);

        start();
        // The relink wording of the sign-in dialog appears, not the initial one used when no
        // account is stored.
        dialog("ui.onboarding.discord.description.relink");
        // Looked up again by identifier after start: the username survives while the webToken
        // property is emptied.
        Account refreshed = Account.Collection.resolve(stored.identifier());
        assertEquals("Stored_1", refreshed.username());
        assertEquals("", LauncherBackendClient.accountProperty(refreshed, "webToken"));
    }
}
