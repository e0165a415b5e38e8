/*
 * Saves the launcher's whole state with LauncherConfigService.saveAll, removes it from memory and
 * reads it back with loadAll. It then damages the files on disk to check that loading falls back
 * to the backup and finally to defaults. The state lives in static collections and fields:
 * accounts, Java runtimes, Launcher.account and options, the main window size and the wardrobe
 * model flag. forgetState clears each of these before every load, so restored values can only have
 * come from disk. After each test the earlier main size is put back and the config, backup and
 * recovery files are deleted.
 */
package calderia.loli.launcher.config;

import dev.dewy.nbt.Nbt;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Map;
import java.util.UUID;

import calderia.loli.launcher.files.LauncherDirectories;
import calderia.loli.minecraft.auth.Account;
import calderia.loli.minecraft.java.model.JavaRuntime;
import calderia.loli.minecraft.launch.Launcher;
import calderia.loli.minecraft.launch.options.LaunchOptions;
import calderia.loli.minecraft.launch.options.MemoryRange;
import calderia.loli.minecraft.launch.options.WindowSize;
import calderia.loli.ui.launcher.shell.SizeManager;
import calderia.loli.utils.containers.Switchable;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

class LauncherConfigServiceTest {
    private final Account account = new Account("player7", "game-token", UUID.randomUUID(),
            Map.of("wlauncher.userId", "u7", "wlauncher.webToken", "w7"), Account.UserType.YGGDRASIL, null, UUID.randomUUID());
    /**
     * Read when the test instance is built, before the test changes it, and restored by reset.
     */
    private final WindowSize mainSize = SizeManager.get(SizeManager.Token.MAIN);
    private JavaRuntime runtime;

    @AfterEach
    void reset() throws Exception {
        forgetState();
        SizeManager.set(SizeManager.Token.MAIN, mainSize);
        for (File file : new File[]{LauncherDirectories.config, LauncherDirectories.configBackup, LauncherDirectories.configRecovery}) {
            Files.deleteIfExists(file.toPath());
        }
    }

    /**
     * Sets the main size to 1x1 so that a loaded 1024x700 can only have come from the file; the
     * runtime is removed only if the test created one.
     */
    private void forgetState() throws Exception {
        awaitSearch();
        Account.Collection.remove(account);
        Launcher.account = null;
        Launcher.options = null;
        SizeManager.set(SizeManager.Token.MAIN, WindowSize.window(1, 1));
        LauncherConfigService.setWardrobeSlimModel(false);
        if (runtime != null) {
            JavaRuntime.Collection.get().remove(runtime);
        }
    }

    /**
     * Checks every 20 ms with no time limit, so a search that never ends would hang the test.
     */
    private static void awaitSearch() throws InterruptedException {
        while (JavaRuntime.Collection.isSearching()) {
            Thread.sleep(20);
        }
    }

    @Test
    void roundTripThenRecoveryFromBackupAndDefaults(@TempDir Path dir) throws Exception {
        // A runtime the search never finds: a script answering like "java -XshowSettings:properties".
        Path java = Files.createDirectories(dir.resolve("jdk/bin")).resolve("java");
        Files.writeString(java, "#!/bin/sh\necho '    java.version = 21.0.3'\necho '    os.arch = amd64'\n");
        // setExecutable returns false where the file system has no execute permission; the
        // assertion then stops the test before fromPath runs.
        assertTrue(java.toFile().setExecutable(true));
        runtime = JavaRuntime.fromPath(java.toFile());
        JavaRuntime.Collection.add(runtime);
        Account.Collection.add(account);
        Launcher.account = account.identifier();
        LaunchOptions options = LaunchOptions.copyOf(LaunchOptions.defaultOptions);
        options.javaRuntime = new Switchable<>(runtime, true);
        options.memoryRange = new Switchable<>(new MemoryRange(512, 3072), true);
        options.windowSize = new WindowSize(800, 600, true);
        options.jvmArguments.add("-Dsample=1");
        options.customArgumentParameters.put("launcher_name", "sample");
        Launcher.options = options;
        SizeManager.set(SizeManager.Token.MAIN, WindowSize.window(1024, 700));
        LauncherConfigService.setWardrobeSlimModel(true);
        LauncherConfigService.saveAll();

        // Everything saved above is now gone from memory, so each assertion after loadAll shows
        // that a value came back from the config file.
        forgetState();
        LauncherConfigService.loadAll();
        assertEquals(account, Account.Collection.resolve(account.identifier()));
        assertEquals(account.identifier(), Launcher.account);
        assertEquals(runtime, Launcher.options.javaRuntime.getIfEnabled());
        assertEquals(new MemoryRange(512, 3072), Launcher.options.memoryRange.getIfEnabled());
        // gameDir was never set on the options, so it loads back with nothing enabled.
        assertNull(Launcher.options.gameDir.getIfEnabled());
        assertEquals(new WindowSize(800, 600, true), Launcher.options.windowSize);
        assertEquals(options.jvmArguments, Launcher.options.jvmArguments);
        assertEquals(options.customArgumentParameters, Launcher.options.customArgumentParameters);
        assertTrue(JavaRuntime.Collection.get().contains(runtime));
        assertEquals(WindowSize.window(1024, 700), SizeManager.get(SizeManager.Token.MAIN));
        assertTrue(LauncherConfigService.wardrobeSlimModel());

        // The second save keeps the first file as the backup; a damaged config falls back to it.
        Account.Collection.remove(account);
        // The account was removed just before this save, so the new config lacks it while the
        // first config, which still has it, becomes the backup. Finding the account after the load
        // below therefore shows it was read from the backup.
        LauncherConfigService.saveAll();
        byte[] saved = Files.readAllBytes(LauncherDirectories.config.toPath());
        // Cut to half its bytes so the config can no longer be read.
        Files.write(LauncherDirectories.config.toPath(), Arrays.copyOf(saved, saved.length / 2));
        forgetState();
        LauncherConfigService.loadAll();
        assertEquals(account, Account.Collection.resolve(account.identifier()));
        assertEquals(1024, SizeManager.get(SizeManager.Token.MAIN).width());

        // The damaged file is not copied over the backup on the next save.
        LauncherConfigService.saveAll();
        // After this save the backup must still read as NBT, and no recovery file may be left.
        assertNotNull(new Nbt().fromFile(LauncherDirectories.configBackup));
        assertFalse(Files.exists(LauncherDirectories.configRecovery.toPath()));

        // Both unreadable: defaults, and the start goes on.
        Files.writeString(LauncherDirectories.config.toPath(), "not nbt");
        Files.writeString(LauncherDirectories.configBackup.toPath(), "not nbt either");
        forgetState();
        // With both files unreadable, loading must not throw and must restore nothing: the
        // account, the options and the selected account all stay empty.
        assertDoesNotThrow(LauncherConfigService::loadAll);
        assertNull(Account.Collection.resolve(account.identifier()));
        assertNull(Launcher.options);
        assertNull(Launcher.account);
    }
}
