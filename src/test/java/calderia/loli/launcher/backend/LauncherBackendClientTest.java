package calderia.loli.launcher.backend;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.imageio.ImageIO;

import calderia.loli.launcher.backend.http.JsonFieldReader;
import calderia.loli.launcher.backend.skin.RemoteSkin;
import calderia.loli.minecraft.auth.Account;
import calderia.loli.stubs.backend.StandInBackend;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

class LauncherBackendClientTest {
    private static StandInBackend backend;

    @BeforeAll
    static void start() throws IOException {
        backend = TestBackend.start();
    }

    @AfterAll
    static void stop() {
        TestBackend.stop(backend);
    }


    private static byte[] png(int width, int height) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB), "png", output);
        return output.toByteArray();
    }

    @Test
    void usernameChangeRefreshAndExpiredToken() throws Exception {
        Account account = TestBackend.signIn();
        assertEquals(Account.UserType.YGGDRASIL, account.userType());
        assertTrue(LauncherBackendClient.isLauncherManaged(account));
        assertTrue(LauncherBackendClient.canChangeUsernameOnce(account));
        assertEquals("No access role", LauncherBackendClient.launchBlockedReason(account));

        Account renamed = LauncherBackendClient.updateLauncherUsername(account, "Steve_1").toAccount(account.identifier());
        assertEquals("Steve_1", renamed.username());
        assertEquals(account.uuid(), renamed.uuid());
        assertFalse(LauncherBackendClient.canChangeUsernameOnce(renamed));
        BackendException second = assertThrows(BackendException.class, () -> LauncherBackendClient.updateLauncherUsername(renamed, "Alex_2"));
        assertTrue(second.getMessage().contains("once"));

        Account refreshed = LauncherBackendClient.refreshAccount(account);
        assertEquals("Steve_1", refreshed.username());
        assertEquals(account.token(), refreshed.token());
        assertFalse(LauncherBackendClient.canChangeUsernameOnce(refreshed));

        Account session = LauncherBackendClient.refreshLauncherSession(renamed).toAccount(renamed.identifier());
        assertNotEquals(renamed.token(), session.token());
        assertEquals(LauncherBackendClient.accountProperty(renamed, "webToken"), LauncherBackendClient.accountProperty(session, "webToken"));
        assertFalse(LauncherBackendClient.hasLaunchAccess(session));

        Map<String, String> expired = new HashMap<>(account.properties());
        expired.put("wlauncher.webToken", "expired");
        Account expiredAccount = new Account("x", "t", account.uuid(), expired, Account.UserType.YGGDRASIL, null, UUID.randomUUID());
        // ManagedAccountController.shouldInvalidateManagedSession matches these words.
        String message = assertThrows(BackendException.class, () -> LauncherBackendClient.getCurrentUser(expiredAccount)).getMessage().toLowerCase();
        assertTrue(message.contains("unauthor") && message.contains("token"), message);
    }

    @Test
    void skinsListUploadActivateDelete(@TempDir Path folder) throws Exception {
        Account account = TestBackend.signIn();
        assertEquals(List.of(), LauncherBackendClient.getSkins(account));
        Path file = Files.write(folder.resolve("classic.png"), png(64, 64));
        RemoteSkin classic = LauncherBackendClient.uploadSkin(account, "Classic", false, file.toFile());
        RemoteSkin slim = LauncherBackendClient.uploadSkin(account, "Slim one", true, png(64, 32), "slim.png");
        assertEquals("Slim one", slim.displayName());
        assertTrue(slim.slim());

        assertTrue(LauncherBackendClient.activateSkin(account, slim.id()).active());
        List<RemoteSkin> skins = LauncherBackendClient.getSkins(account);
        assertEquals(2, skins.size());
        assertEquals(List.of(slim.id()), skins.stream().filter(RemoteSkin::active).map(RemoteSkin::id).toList());
        try (var texture = URI.create(slim.textureUrl()).toURL().openStream()) {
            assertEquals(32, ImageIO.read(texture).getHeight());
        }

        LauncherBackendClient.deleteSkin(account, classic.id());
        assertEquals(List.of(slim.id()), LauncherBackendClient.getSkins(account).stream().map(RemoteSkin::id).toList());
        assertThrows(BackendException.class, () -> LauncherBackendClient.uploadSkin(account, "Tiny", false, png(16, 16), "tiny.png"));
        assertThrows(BackendException.class, () -> LauncherBackendClient.deleteSkin(account, "unknown"));
    }

    @Test
    void launchBlockedReasonOrder() {
        assertEquals("Sign in with Discord", LauncherBackendClient.launchBlockedReason(null));
        assertEquals("Sign in with Discord", LauncherBackendClient.launchBlockedReason(account("userId", "u1")));
        assertEquals("Access blocked", LauncherBackendClient.launchBlockedReason(
                account("userId", "u1", "webToken", "w", "status", "BANNED", "discordHasRequiredRole", "false", "canJoin", "false")));
        assertEquals("No access role", LauncherBackendClient.launchBlockedReason(
                account("userId", "u1", "webToken", "w", "status", "ACTIVE", "discordHasRequiredRole", "false", "canJoin", "false")));
        assertEquals("Join disabled", LauncherBackendClient.launchBlockedReason(
                account("userId", "u1", "webToken", "w", "status", "ACTIVE", "canJoin", "false")));
        assertEquals("No access", LauncherBackendClient.launchBlockedReason(account("userId", "u1", "webToken", "w", "status", "PENDING")));
        // Only an account built here with ACTIVE and no refusing flag passes; the legacy key counts too.
        assertEquals("", LauncherBackendClient.launchBlockedReason(account("userId", "u1", "webToken", "w", "status", "ACTIVE")));
        Map<String, String> legacy = Map.of("laurel.userId", "u1", "laurel.webToken", "w", "laurel.status", "ACTIVE");
        assertTrue(LauncherBackendClient.hasLaunchAccess(new Account("p", "t", UUID.randomUUID(), legacy, Account.UserType.YGGDRASIL, null, UUID.randomUUID())));
    }

    private static Account account(String... keyValues) {
        Map<String, String> properties = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            properties.put(BackendConfig.propertyKey(keyValues[i]), keyValues[i + 1]);
        }
        return new Account("p", "t", UUID.randomUUID(), properties, Account.UserType.YGGDRASIL, null, UUID.randomUUID());
    }

    @Test
    void jsonFieldReaderOnMissingFields() {
        JsonObject object = JsonParser.parseString("{\"name\":\"n\",\"gone\":null,\"flag\":true}").getAsJsonObject();
        assertEquals("n", JsonFieldReader.stringValue(object, "name"));
        assertEquals("Missing backend field: gone", assertThrows(BackendException.class, () -> JsonFieldReader.stringValue(object, "gone")).getMessage());
        assertEquals("Missing backend field: absent", assertThrows(BackendException.class, () -> JsonFieldReader.stringValue(object, "absent")).getMessage());
        assertNull(JsonFieldReader.nullableStringValue(object, "gone"));
        assertNull(JsonFieldReader.nullableBooleanValue(object, "absent"));
        assertTrue(JsonFieldReader.booleanValue(object, "flag"));
        assertFalse(JsonFieldReader.booleanValue(object, "absent"));
    }
}
