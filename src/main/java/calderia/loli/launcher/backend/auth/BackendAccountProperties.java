/*
 * Reads and writes the launcher backend data kept as string properties on an Account. Keys come
 * from BackendConfig.propertyKey, and reads fall back to the legacy key when the current one is
 * blank. The other readers and AuthApi all go through accountProperty. mergeLauncherProperties
 * builds the property map that refreshAccount stores on a new Account.
 */
package calderia.loli.launcher.backend.auth;

import java.util.HashMap;
import java.util.Map;

import calderia.loli.launcher.backend.BackendConfig;
import calderia.loli.launcher.backend.BackendException;
import calderia.loli.minecraft.auth.Account;

public final class BackendAccountProperties {

    private BackendAccountProperties() {
    }

    public static String requireWebToken(Account account) {
        // Checked before accountProperty, which would return "" here and lead to the
        // expired-session message instead.
        if (account == null || account.properties() == null) {
            throw new BackendException("Launcher account is missing backend session data.");
        }
        String token = accountProperty(account, "webToken");
        if (token.isBlank()) {
            throw new BackendException("Launcher account session expired. Sign in through Discord again.");
        }
        return token;
    }

    public static boolean isLauncherManaged(Account account) {
        // An account is treated as backend-managed only when it is of type YGGDRASIL and carries a
        // non-blank userId.
        return account != null
                && account.userType() == Account.UserType.YGGDRASIL
                && !managedUserId(account).isBlank();
    }

    public static String managedUserId(Account account) {
        return accountProperty(account, "userId");
    }

    public static String discordDisplayName(Account account) {
        // The global name, the username and a fixed fallback text are passed in that order to
        // BackendConfig.firstNonBlank.
        return BackendConfig.firstNonBlank(
                accountProperty(account, "discordGlobalName"),
                accountProperty(account, "discordUsername"),
                "Discord account"
        );
    }

    public static boolean canChangeUsernameOnce(Account account) {
        // Any value other than "true", ignoring case, counts as false; this includes a missing
        // value.
        return "true".equalsIgnoreCase(accountProperty(account, "canChangeUsernameOnce"));
    }

    public static String accountProperty(Account account, String suffix) {
        if (account == null || account.properties() == null) {
            return "";
        }

        // A blank current value counts as missing, so the legacy key is tried next; the legacy
        // value is returned as it is, even when blank.
        String value = account.properties().get(BackendConfig.propertyKey(suffix));
        if (value != null && !value.isBlank()) {
            return value;
        }

        // Fall back to the legacy property key
        String legacyValue = account.properties().get(BackendConfig.legacyPropertyKey(suffix));
        return legacyValue == null ? "" : legacyValue;
    }

    public static Map<String, String> mergeLauncherProperties(Map<String, String> existingProperties,
                                                              LauncherUser user,
                                                              String webToken,
                                                              String tokenType,
                                                              String yggdrasilClientToken) {
        // Builds a fresh map so the caller's map is never written; refreshAccount may pass the
        // immutable Map.of().
        Map<String, String> properties = new HashMap<>();
        if (existingProperties != null) {
            properties.putAll(existingProperties);
        }

        // userId is always written, which is what isLauncherManaged later checks.
        properties.put(BackendConfig.propertyKey("userId"), user.id());
        // Blank token values are skipped, so an existing stored token is kept rather than erased.
        if (webToken != null && !webToken.isBlank()) {
            properties.put(BackendConfig.propertyKey("webToken"), webToken);
        }
        if (tokenType != null && !tokenType.isBlank()) {
            properties.put(BackendConfig.propertyKey("tokenType"), tokenType);
        }
        // Records the backend URL from the current config on every merge.
        properties.put(BackendConfig.propertyKey("backendBaseUrl"), BackendConfig.backendBaseUrl());
        if (yggdrasilClientToken != null && !yggdrasilClientToken.isBlank()) {
            properties.put(BackendConfig.propertyKey("yggdrasilClientToken"), yggdrasilClientToken);
        }
        // Null Discord and status fields leave any earlier stored values in place.
        if (user.discordId() != null) {
            properties.put(BackendConfig.propertyKey("discordId"), user.discordId());
        }
        if (user.discordUsername() != null) {
            properties.put(BackendConfig.propertyKey("discordUsername"), user.discordUsername());
        }
        if (user.discordGlobalName() != null) {
            properties.put(BackendConfig.propertyKey("discordGlobalName"), user.discordGlobalName());
        }
        if (user.discordAvatar() != null) {
            properties.put(BackendConfig.propertyKey("discordAvatar"), user.discordAvatar());
        }
        if (user.role() != null) {
            properties.put(BackendConfig.propertyKey("role"), user.role());
        }
        if (user.status() != null) {
            properties.put(BackendConfig.propertyKey("status"), user.status());
        }

        // The flags are always written as "true" or "false", which are the strings
        // launchBlockedReason and canChangeUsernameOnce compare against.
        properties.put(BackendConfig.propertyKey("discordHasRequiredRole"), Boolean.toString(user.discordHasRequiredRole()));
        properties.put(BackendConfig.propertyKey("canJoin"), Boolean.toString(user.canJoin()));
        properties.put(BackendConfig.propertyKey("canChangeUsernameOnce"), Boolean.toString(user.canChangeUsernameOnce()));

        return properties;
    }

}
