package calderia.loli.launcher.backend.skin;

/**
 * A skin stored on the backend for the signed-in user. At most one of the user's skins is active.
 */
public record RemoteSkin(String id, String displayName, boolean slim, String textureUrl, boolean active) {
}
