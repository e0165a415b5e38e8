/*
 * Runs ModpackSynchronizer against the StandInBackend's modpack data. The manifest is reached
 * through a small HttpServer in front of the manifest endpoint, so a test can change what it
 * serves. Each test starts from an empty game folder under FileSettings.standardRoot and an
 * unchanged manifest, and editManifest sets a change that the proxy applies to every later
 * request. The tests cover a first and a repeat sync, removal of dropped and unknown files,
 * optional mod choices, a hash failure, files seeded only once, how a file's sync mode is chosen,
 * and a path that leaves the game folder.
 */
package calderia.loli.launcher.update.modpack;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.UnaryOperator;
import java.util.stream.Stream;

import calderia.loli.launcher.backend.modpack.ModpackFile;
import calderia.loli.launcher.settings.FileSettings;
import calderia.loli.stubs.backend.StandInBackend;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static calderia.loli.launcher.update.modpack.ModpackManifestSupport.SyncMode.SEED_ONCE;
import static calderia.loli.launcher.update.modpack.ModpackManifestSupport.SyncMode.SYNC;
import static org.junit.jupiter.api.Assertions.*;

class ModpackSynchronizerTest {
    private static StandInBackend backend;
    private static HttpServer manifestProxy;
    /**
     * Volatile because the server's handler thread reads it while test methods replace it.
     */
    private static volatile UnaryOperator<JsonObject> manifestEdit = manifest -> manifest;

    @BeforeAll
    static void start() throws IOException {
        backend = new StandInBackend(Path.of("stubs/data"));
        backend.start(0);
        // Passes the stand-in's modpack manifest through, edited where a test needs another one;
        // the files are still downloaded from the stand-in.
        manifestProxy = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // The proxy listens on a free loopback port chosen by the system, and the launcher's base
        // URL is then pointed at the proxy rather than the backend.
        manifestProxy.createContext("/modpack/manifest", exchange -> {
            // Each request fetches and parses a new manifest from the backend, so the edit in
            // force at that moment is applied to an unchanged copy.
            try (InputStream input = URI.create(backend.baseUrl() + "/modpack/manifest").toURL().openStream();
                 OutputStream output = exchange.getResponseBody()) {
                JsonObject manifest = JsonParser.parseString(new String(input.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
                byte[] body = manifestEdit.apply(manifest).toString().getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(200, body.length);
                output.write(body);
            }
        });
        manifestProxy.start();
        System.setProperty("wlauncher.backend.baseUrl", "http://127.0.0.1:" + manifestProxy.getAddress().getPort());
    }

    @AfterAll
    static void stop() {
        manifestProxy.stop(0);
        backend.stop();
        System.clearProperty("wlauncher.backend.baseUrl");
    }

    @BeforeEach
    void cleanGameFolder() throws IOException {
        // Restores the pass-through edit, so a manifest change from a previous test does not carry
        // over.
        manifestEdit = manifest -> manifest;
        if (FileSettings.standardRoot.exists()) {
            try (Stream<Path> paths = Files.walk(FileSettings.standardRoot.toPath())) {
                // Deepest paths come first, so each folder is empty by the time it is deleted.
                paths.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
            }
        }
    }

    /** Edits the manifest entry at path; a null edit drops it. */
    private static void editManifest(String path, Consumer<JsonObject> edit) {
        // Builds a new files array: entries whose relativePath equals path are edited in place, or
        // skipped when edit is null, and all others are kept in order. The new array then replaces
        // the manifest's files.
        manifestEdit = manifest -> {
            JsonArray files = new JsonArray();
            for (JsonElement element : manifest.getAsJsonArray("files")) {
                JsonObject file = element.getAsJsonObject();
                if (file.get("relativePath").getAsString().equals(path)) {
                    if (edit == null) {
                        continue;
                    }
                    edit.accept(file);
                }
                files.add(file);
            }
            manifest.add("files", files);
            return manifest;
        };
    }

    private static File game(String path) {
        return new File(FileSettings.standardRoot, path);
    }

    private static ModpackSynchronizer.SyncSummary sync() throws IOException {
        // Progress reports are discarded.
        return ModpackSynchronizer.sync(status -> {
        });
    }

    @Test
    void emptyFolderNeedsUpdateThenSyncFetchesOnce() throws IOException {
        ModpackSynchronizer.BuildStatus status = ModpackSynchronizer.inspectBuildStatus();
        // inspectBuildStatus reports four missing files, while the first sync downloads five. The
        // expected paths include both optional mods under mods/.optional_mods and gamma copied
        // into mods.
        assertTrue(status.requiresUpdate());
        assertEquals(4, status.missingFiles());

        assertEquals(5, sync().downloaded());
        for (String path : List.of("mods/alpha.jar", "mods/beta.jar", "config/stand-in-client.toml",
                "mods/.optional_mods/gamma.jar", "mods/.optional_mods/delta.jar", "mods/gamma.jar", "config/wlauncher/modpack-state.json")) {
            assertTrue(game(path).isFile(), path);
        }
        // delta stays out of mods because the seeded disabled list names it, as the seed test
        // shows.
        assertFalse(game("mods/delta.jar").exists());
        assertTrue(ModpackSynchronizer.inspectBuildStatus().ready());

        // A repeat sync finds all five files current: none downloaded and five skipped.
        ModpackSynchronizer.SyncSummary second = sync();
        assertEquals(0, second.downloaded());
        assertEquals(5, second.skipped());
    }

    @Test
    void droppedFileAndStrayFileAreRemoved() throws IOException {
        sync();
        Files.writeString(game("mods/stray.jar").toPath(), "stray");
        // Dropping beta from the manifest and leaving an unlisted stray.jar in mods both lead to
        // removal, for two removed files, while alpha stays.
        editManifest("mods/beta.jar", null);

        assertEquals(2, sync().removed());
        assertFalse(game("mods/beta.jar").exists());
        assertFalse(game("mods/stray.jar").exists());
        assertTrue(game("mods/alpha.jar").isFile());
    }

    @Test
    void prepareRuntimeAppliesOptionalModChoice() throws IOException {
        // Before any sync, prepareRuntime reports not ready.
        assertFalse(ModpackSynchronizer.prepareRuntime(status -> {
        }).ready());
        sync();
        // Disabling gamma instead of delta reverses the seeded choice: delta is copied into mods
        // and gamma removed, one of each.
        Files.writeString(game("config/optionalmods/disabled-mods.txt").toPath(), "gamma\n");

        ModpackSynchronizer.LocalRuntimeSummary summary = ModpackSynchronizer.prepareRuntime(status -> {
        });
        assertEquals(1, summary.activatedOptionalMods());
        assertEquals(1, summary.removedDisabledOptionalMods());
        assertTrue(game("mods/delta.jar").isFile());
        assertFalse(game("mods/gamma.jar").exists());
    }

    @Test
    void corruptDownloadFailsAndKeepsOldFile() throws IOException {
        sync();
        byte[] before = Files.readAllBytes(game("mods/alpha.jar").toPath());
        // Replaces the SHA-256 listed for alpha, and the sync is expected to throw an IOException
        // whose message mentions a hash mismatch.
        editManifest("mods/alpha.jar", file -> file.addProperty("sha256", "0".repeat(64)));

        IOException failure = assertThrows(IOException.class, ModpackSynchronizerTest::sync);
        assertTrue(failure.getMessage().contains("hash mismatch"));
        assertArrayEquals(before, Files.readAllBytes(game("mods/alpha.jar").toPath()));
        // The mods folder holds exactly its earlier entries, so no partial download is left beside
        // them.
        assertArrayEquals(new String[]{".optional_mods", "alpha.jar", "beta.jar", "gamma.jar"},
                Stream.of(game("mods").list()).sorted().toArray());
    }

    @Test
    void seedOnceFilesAndOptionalDefaultsAreSeededOnce() throws IOException {
        sync();
        File config = game("config/stand-in-client.toml");
        File disabledMods = game("config/optionalmods/disabled-mods.txt");
        // The first sync seeds disabled-mods.txt with delta, which matches delta staying out of
        // mods in the first test.
        assertEquals("delta\n", Files.readString(disabledMods.toPath()));
        Files.writeString(config.toPath(), "edited by the player");
        Files.writeString(disabledMods.toPath(), "");

        // Later syncs keep the player's edits to seed-once files, and the emptied disabled list
        // now lets delta into mods.
        sync();
        assertEquals("edited by the player", Files.readString(config.toPath()));
        assertEquals("", Files.readString(disabledMods.toPath()));
        assertTrue(game("mods/delta.jar").isFile());

        assertTrue(config.delete());
        // A seed-once file that the player deleted is not brought back.
        sync();
        assertFalse(config.exists());
    }

    @Test
    void syncModeChoiceAndPathEscape() {
        List<String> auto = List.of("mods");
        List<String> seed = List.of("config");
        // An explicit bucket wins over the folder lists in either letter case: sync under a seed
        // folder gives SYNC, and SEED_ONCE under an auto folder gives SEED_ONCE. With no bucket
        // the folder decides: config is seeded once, and a folder in neither list syncs.
        assertEquals(SYNC, ModpackManifestSupport.syncModeOf(file("config/a.toml", "sync"), auto, seed));
        assertEquals(SEED_ONCE, ModpackManifestSupport.syncModeOf(file("mods/a.jar", "SEED_ONCE"), auto, seed));
        // An optional bucket under mods gives SYNC.
        assertEquals(SYNC, ModpackManifestSupport.syncModeOf(file("mods/a.jar", "optional"), auto, seed));
        assertEquals(SEED_ONCE, ModpackManifestSupport.syncModeOf(file("config/a.toml", null), auto, seed));
        assertEquals(SYNC, ModpackManifestSupport.syncModeOf(file("other/a.txt", null), auto, seed));

        // A relativePath that climbs out of the game folder must make sync throw
        // IllegalArgumentException, and no file is written next to the folder.
        editManifest("mods/alpha.jar", entry -> entry.addProperty("relativePath", "mods/../../escape.jar"));
        assertThrows(IllegalArgumentException.class, ModpackSynchronizerTest::sync);
        assertFalse(new File(FileSettings.standardRoot.getParentFile(), "escape.jar").exists());
    }

    private static ModpackFile file(String path, String bucket) {
        return new ModpackFile(path, "", "", bucket, null, false);
    }
}
