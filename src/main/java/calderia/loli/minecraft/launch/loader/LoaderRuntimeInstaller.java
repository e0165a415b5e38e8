package calderia.loli.minecraft.launch.loader;

import java.io.IOException;
import java.util.function.Consumer;

import calderia.loli.launcher.backend.LauncherBackendClient;
import calderia.loli.launcher.backend.runtime.RuntimeManifest;
import calderia.loli.minecraft.client.version.Version;
import calderia.loli.minecraft.java.model.JavaRuntime;
import calderia.loli.minecraft.launch.runtime.RuntimeSynchronizer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Installs the game runtime the backend lists into the game folder and picks the Java runtime for it.
 */
public final class LoaderRuntimeInstaller {
    private static final Logger logger = LogManager.getLogger(LoaderRuntimeInstaller.class);

    private LoaderRuntimeInstaller() {
    }

    public static LoaderRuntimeTarget currentTarget() {
        return CurrentLoaderRuntimeTarget.current();
    }

    /**
     * A target without an installed version id takes the manifest's. Throws when the synced files
     * lack the target's version JSON or no Java runtime is found.
     */
    public static LoaderInstallationResult ensureInstalled(JavaRuntime preferredRuntime, Consumer<String> progress) throws IOException {
        LoaderRuntimeTarget target = currentTarget();
        progress.accept("Checking game runtime...");
        RuntimeManifest manifest = LauncherBackendClient.getRuntimeManifest();
        int downloaded = RuntimeSynchronizer.sync(manifest, progress, logger);

        String versionId = target.installedVersionId() == null ? manifest.installedVersionId() : target.installedVersionId();
        if (!Version.file(versionId).isFile()) {
            throw new IOException("Runtime " + manifest.runtimeId() + " does not provide version " + versionId);
        }
        LoaderRuntimeTarget runtimeTarget = new LoaderRuntimeTarget(target.minecraftVersion(), target.loader(), target.loaderVersion(), versionId);
        Version version = Version.of(versionId);
        int requiredJava = version.javaVersion() == null ? 8 : version.javaVersion().majorVersion();
        JavaRuntime runtime = chooseRuntime(requiredJava, preferredRuntime);
        if (runtime == null) {
            throw new IOException("No Java runtime found for Java " + requiredJava);
        }

        LoaderInstallationResult result = new LoaderInstallationResult(
                LoaderInstallationResult.Source.BACKEND_RUNTIME,
                manifest.runtimeId() + " (" + downloaded + " of " + manifest.files().size() + " files downloaded)",
                runtimeTarget.minecraftVersion(),
                runtimeTarget.loader(),
                runtimeTarget.loaderVersion(),
                versionId,
                runtime,
                runtimeTarget
        );
        RuntimeInstallationStateStore.write(result, logger);
        return result;
    }

    /**
     * The preferred runtime when it is at least the required major version, else the collection's
     * recommendation for that version.
     */
    static JavaRuntime chooseRuntime(int requiredVersion, JavaRuntime preferred) {
        if (preferred != null && preferred.version().feature() >= requiredVersion) {
            return preferred;
        }
        return JavaRuntime.Collection.getOne(requiredVersion, null);
    }
}
