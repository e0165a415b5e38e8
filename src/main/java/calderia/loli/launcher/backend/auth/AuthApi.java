/*
 * Implements the backend authentication calls. Each request method builds a JSON payload when
 * needed, sends it through BackendHttpClient, with the account's stored web token where a session
 * is required, and turns the reply into a LauncherExchange or LauncherUser. refreshAccount
 * combines getCurrentUser with BackendAccountProperties to rebuild an Account. launchBlockedReason
 * decides, from the properties stored on the account alone and with no request, whether a launch
 * is allowed.
 */
package calderia.loli.launcher.backend.auth;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import calderia.loli.launcher.backend.BackendConfig;
import calderia.loli.launcher.backend.BackendException;
import calderia.loli.launcher.backend.http.BackendHttpClient;
import calderia.loli.launcher.backend.http.JsonFieldReader;
import calderia.loli.minecraft.auth.Account;

public final class AuthApi {

    private AuthApi() {
    }

    /**
     * The intent is fixed to launcher, and URLEncoder escapes the redirect; for example "a b/c"
     * becomes "a+b%2Fc".
     */
    public static String launcherDiscordAuthorizeUrl(String redirectUri) {
        return BackendConfig.backendBaseUrl() + "/auth/discord/authorize?intent=launcher&redirectUri=" +
                URLEncoder.encode(redirectUri, StandardCharsets.UTF_8);
    }

    public static LauncherExchange exchangeDiscordLauncher(String exchangeCode) throws IOException {
        JsonObject payload = new JsonObject();
        payload.addProperty("exchangeCode", exchangeCode);

        // The token argument is null because the exchange code itself is the credential for this
        // call.
        JsonObject response = BackendHttpClient.requestJson("/auth/discord/launcher/exchange", "POST", null,
                payload.toString().getBytes(StandardCharsets.UTF_8), "application/json");
        return parseLauncherExchange(response);
    }

    public static LauncherExchange updateLauncherUsername(Account account, String username) throws IOException {
        JsonObject payload = new JsonObject();
        payload.addProperty("username", username);

        // requireWebToken throws before any request is made when the account has no usable web
        // token.
        JsonObject response = BackendHttpClient.requestJson("/auth/launcher/username", "PATCH",
                BackendAccountProperties.requireWebToken(account), payload.toString().getBytes(StandardCharsets.UTF_8), "application/json");
        return parseLauncherExchange(response);
    }

    public static LauncherUser getCurrentUser(Account account) throws IOException {
        // A GET sends neither a body nor a content type.
        JsonObject response = BackendHttpClient.requestJson("/auth/me", "GET", BackendAccountProperties.requireWebToken(account), null, null);
        return parseLauncherUser(response);
    }

    public static LauncherExchange refreshLauncherSession(Account account) throws IOException {
        JsonObject response = BackendHttpClient.requestJson("/auth/launcher/refresh", "POST",
                BackendAccountProperties.requireWebToken(account), null, null);
        return parseLauncherExchange(response);
    }

    public static Account refreshAccount(Account account) throws IOException {
        // Checked here so a null account gets its own message instead of the one from
        // requireWebToken.
        if (account == null) {
            throw new BackendException("Launcher account is missing.");
        }
        LauncherUser user = getCurrentUser(account);
        // Stored tokens are passed back in because accountProperty also reads legacy keys, so the
        // merge rewrites them under the current keys; blank ones leave the existing entries
        // untouched.
        Map<String, String> properties = BackendAccountProperties.mergeLauncherProperties(account.properties() == null ? Map.of() : account.properties(), user,
                BackendAccountProperties.accountProperty(account, "webToken"),
                BackendAccountProperties.accountProperty(account, "tokenType"),
                BackendAccountProperties.accountProperty(account, "yggdrasilClientToken"));
        // Only the username and the properties change; the game token, UUID, user type, Xbox id
        // and identifier are copied unchanged.
        return new Account(user.username(), account.token(), account.uuid(), properties, account.userType(), account.xboxUserId(), account.identifier());
    }

    public static boolean hasLaunchAccess(Account account) {
        return launchBlockedReason(account).isBlank();
    }

    /**
     * The checks run in a fixed order and the first match wins: for example, status ACTIVE with
     * canJoin "false" gives "Join disabled", and a blank status with all else passing gives "No
     * access".
     */
    public static String launchBlockedReason(Account account) {
        if (account == null || !BackendAccountProperties.isLauncherManaged(account)) {
            return "Sign in with Discord";
        }

        if (BackendAccountProperties.accountProperty(account, "webToken").isBlank()) {
            return "Sign in with Discord";
        }

        String status = BackendAccountProperties.accountProperty(account, "status");
        if ("BANNED".equalsIgnoreCase(status)) {
            return "Access blocked";
        }

        // Only the literal "false", ignoring case, blocks here; a missing property reads as "" and
        // passes on to the next check.
        if ("false".equalsIgnoreCase(BackendAccountProperties.accountProperty(account, "discordHasRequiredRole"))) {
            return "No access role";
        }

        if ("false".equalsIgnoreCase(BackendAccountProperties.accountProperty(account, "canJoin"))) {
            return "Join disabled";
        }

        if (!"ACTIVE".equalsIgnoreCase(status)) {
            return "No access";
        }

        return "";
    }

    /**
     * The user is parsed first, so a reply with no user object fails before the Yggdrasil checks.
     */
    private static LauncherExchange parseLauncherExchange(JsonObject object) {
        LauncherUser user = parseLauncherUser(object.getAsJsonObject("user"));
        JsonObject yggdrasil = object.getAsJsonObject("yggdrasil");
        if (yggdrasil == null) {
            throw new BackendException("Launcher exchange did not return a Yggdrasil session.");
        }
        JsonObject selectedProfile = yggdrasil.getAsJsonObject("selectedProfile");
        if (selectedProfile == null) {
            throw new BackendException("Launcher exchange did not return a selected profile.");
        }

        // The top-level accessToken and tokenType make up the backend web session, while the
        // yggdrasil block holds the separate game session and profile.
        return new LauncherExchange(
                JsonFieldReader.stringValue(object, "accessToken"),
                JsonFieldReader.stringValue(object, "tokenType"),
                user,
                new YggdrasilSession(
                        JsonFieldReader.stringValue(yggdrasil, "accessToken"),
                        JsonFieldReader.stringValue(yggdrasil, "clientToken"),
                        new YggdrasilProfile(
                                JsonFieldReader.stringValue(selectedProfile, "id"),
                                JsonFieldReader.stringValue(selectedProfile, "name")
                        )
                )
        );
    }

    private static LauncherUser parseLauncherUser(JsonObject object) {
        // A reply without a user object raises BackendException instead of a NullPointerException.
        if (object == null) {
            throw new BackendException("Missing backend field: user");
        }

        JsonObject playerProfile = object.getAsJsonObject("playerProfile");
        // A missing profile or missing canJoin flag counts as allowed to join
        return new LauncherUser(
                JsonFieldReader.stringValue(object, "id"),
                JsonFieldReader.stringValue(object, "email"),
                JsonFieldReader.stringValue(object, "username"),
                JsonFieldReader.booleanValue(object, "canChangeUsernameOnce"),
                JsonFieldReader.nullableStringValue(object, "discordId"),
                JsonFieldReader.nullableStringValue(object, "discordUsername"),
                JsonFieldReader.nullableStringValue(object, "discordGlobalName"),
                JsonFieldReader.nullableStringValue(object, "discordAvatar"),
                JsonFieldReader.nullableStringValue(object, "role"),
                JsonFieldReader.nullableStringValue(object, "status"),
                JsonFieldReader.booleanValue(object, "discordHasRequiredRole"),
                playerProfile == null
                        || JsonFieldReader.nullableBooleanValue(playerProfile, "canJoin") == null
                        || Boolean.TRUE.equals(JsonFieldReader.nullableBooleanValue(playerProfile, "canJoin"))
        );
    }

}
