package calderia.loli.launcher.backend.auth;

import java.util.Map;
import java.util.UUID;

import calderia.loli.minecraft.auth.Account;

/**
 * accessToken is the backend web token; the game session token is inside yggdrasil.
 */
public record LauncherExchange(String accessToken, String tokenType, LauncherUser user, YggdrasilSession yggdrasil) {

    /**
     * A YGGDRASIL account named after the selected profile, holding the game session token and the
     * backend properties of the user.
     */
    public Account toAccount(UUID identifier) {
        YggdrasilProfile profile = yggdrasil.selectedProfile();
        Map<String, String> properties = BackendAccountProperties.mergeLauncherProperties(
                Map.of(), user, accessToken, tokenType, yggdrasil.clientToken());
        return new Account(profile.name(), yggdrasil.accessToken(), parseUuid(profile.id()), properties,
                Account.UserType.YGGDRASIL, null, identifier);
    }

    private static UUID parseUuid(String id) {
        String value = id.length() == 32
                ? id.replaceFirst("(\\p{XDigit}{8})(\\p{XDigit}{4})(\\p{XDigit}{4})(\\p{XDigit}{4})(\\p{XDigit}{12})", "$1-$2-$3-$4-$5")
                : id;
        return UUID.fromString(value);
    }
}
