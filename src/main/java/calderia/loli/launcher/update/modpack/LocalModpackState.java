package calderia.loli.launcher.update.modpack;

import java.util.List;

/**
 * What the last sync left behind, saved as JSON by ModpackStateStore. manifestSha256 is the
 * auto-sync manifest signature; files holds only SYNC files (optional mods in their stash).
 */
record LocalModpackState(String manifestSha256,
                         List<TrackedFileState> files,
                         List<String> optionalKeys,
                         List<OptionalFileState> optionalFiles,
                         List<String> seededPaths,
                         List<String> syncRoots) {
}
