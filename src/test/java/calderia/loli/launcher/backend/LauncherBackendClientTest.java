/*
 * Tests LauncherBackendClient against a StandInBackend that TestBackend starts once for the whole
 * class and points the launcher at through a system property. One test signs in, renames the
 * account, refreshes it and renews its session, and checks which values each step keeps or
 * replaces. The other passes hand-built accounts to launchBlockedReason to fix the order in which
 * refusal reasons win.
 */
package calderia.loli.launcher.backend;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import calderia.loli.minecraft.auth.Account;
import calderia.loli.stubs.backend.StandInBackend;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class LauncherBackendClientTest {
    /**
     * Shared by both tests: it is started before either runs and stopped after both, so a rename
     * made in one test stays on the server for the rest of the class.
     */
    private static StandInBackend backend;

    @BeforeAll
    static void start() throws IOException {
        backend = TestBackend.start();
    }

    @AfterAll
    static void stop() {
        TestBackend.stop(backend);
    }

    @Test
    void usernameChangeAndRefresh() throws Exception {
        Account account = TestBackend.signIn();
        assertEquals(Account.UserType.YGGDRASIL, account.userType());
        assertTrue(LauncherBackendClient.isLauncherManaged(account));
        assertTrue(LauncherBackendClient.canChangeUsernameOnce(account));
        assertEquals("No access role", LauncherBackendClient.launchBlockedReason(account));

        // toAccount is given the old identifier, so the renamed copy stands for the same saved
        // account, and after the rename the one-time change is used up.
        Account renamed = LauncherBackendClient.updateLauncherUsername(account, "Steve_1").toAccount(account.identifier());
        assertEquals("Steve_1", renamed.username());
        assertEquals(account.uuid(), renamed.uuid());
        assertFalse(LauncherBackendClient.canChangeUsernameOnce(renamed));

        // The refresh starts from the account object as it was before the rename, yet the username
        // comes back as Steve_1, so the server holds the rename; the game token stays the same.
        Account refreshed = LauncherBackendClient.refreshAccount(account);
        assertEquals("Steve_1", refreshed.username());
        assertEquals(account.token(), refreshed.token());
        assertFalse(LauncherBackendClient.canChangeUsernameOnce(refreshed));

        // Renewing the session issues a new game token but keeps the webToken property unchanged,
        // and the account still has no launch access.
        Account session = LauncherBackendClient.refreshLauncherSession(renamed).toAccount(renamed.identifier());
        assertNotEquals(renamed.token(), session.token());
        assertEquals(LauncherBackendClient.accountProperty(renamed, "webToken"), LauncherBackendClient.accountProperty(session, "webToken"));
        assertFalse(LauncherBackendClient.hasLaunchAccess(session));
    }

    @Test
    void launchBlockedReasonOrder() {
        // Reasons win in a fixed order. No account, or no webToken, gives the sign-in reason.
        // Next, BANNED beats the false role and join flags. Then a false role flag beats a false
        // canJoin, and PENDING with no flags gives the general reason.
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
        // These keys use the laurel. prefix directly instead of going through
        // BackendConfig.propertyKey, and hasLaunchAccess still accepts them.
        Map<String, String> legacy = Map.of("laurel.userId", "u1", "laurel.webToken", "w", "laurel.status", "ACTIVE");
        assertTrue(LauncherBackendClient.hasLaunchAccess(new Account("p", "t", UUID.randomUUID(), legacy, Account.UserType.YGGDRASIL, null, UUID.randomUUID())));
    }

    /**
     * Takes the arguments as key, value pairs and stores each key through
     * BackendConfig.propertyKey; an odd count makes the last keyValues[i + 1] throw
     * ArrayIndexOutOfBoundsException.
     */
    private static Account account(String... keyValues) {
        Map<String, String> properties = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            properties.put(BackendConfig.propertyKey(keyValues[i]), keyValues[i + 1]);
        }
        return new Account("p", "t", UUID.randomUUID(), properties, Account.UserType.YGGDRASIL, null, UUID.randomUUID());
    }
}
