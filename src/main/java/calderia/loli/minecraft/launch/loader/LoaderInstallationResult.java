/*
 * Reports one loader runtime installation: its source and a readable detail, the game and loader
 * versions, the installed version id, the chosen Java runtime and the target it was built for.
 * Source carries a lowercase id string.
 */
package calderia.loli.minecraft.launch.loader;

import calderia.loli.minecraft.java.model.JavaRuntime;

public record LoaderInstallationResult(
        Source source,
        String sourceDetail,
        String minecraftVersion,
        GameLoader loader,
        String loaderVersion,
        String installedVersionId,
        JavaRuntime runtime,
        LoaderRuntimeTarget runtimeTarget
) {
    /**
     * Where the installed runtime came from.
     */
    public enum Source {
        BACKEND_RUNTIME("backend-runtime");

        private final String id;

        Source(String id) {
            this.id = id;
        }

        public String id() {
            return id;
        }
    }
}
