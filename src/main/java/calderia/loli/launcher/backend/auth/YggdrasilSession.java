/*
 * The backend-issued game session that LauncherExchange.toAccount reads.
 */
package calderia.loli.launcher.backend.auth;

public record YggdrasilSession(String accessToken, String clientToken, YggdrasilProfile selectedProfile) {
}
