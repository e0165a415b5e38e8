/*
 * The backend's record of a launcher user, with Discord link data and access flags;
 * LauncherExchange passes it to BackendAccountProperties when it builds the game Account.
 */
package calderia.loli.launcher.backend.auth;

public record LauncherUser(String id,
                           String email,
                           String username,
                           boolean canChangeUsernameOnce,
                           String discordId,
                           String discordUsername,
                           String discordGlobalName,
                           String discordAvatar,
                           String role,
                           String status,
                           boolean discordHasRequiredRole,
                           boolean canJoin) {
}
