package calderia.loli.launcher.backend.auth;

/**
 * The game profile; the id is a UUID, usually as 32 hex digits without dashes.
 */
public record YggdrasilProfile(String id, String name) {
}
