package calderia.loli.launcher.backend.modpack;

/**
 * One manifest entry. bucket is "sync", "seed_once" or "optional"; optionalKey names an optional
 * mod in the disabled-mods list.
 */
public record ModpackFile(String relativePath,
                          String sha256,
                          String downloadUrl,
                          String bucket,
                          String optionalKey,
                          boolean disabledByDefault) {
}
