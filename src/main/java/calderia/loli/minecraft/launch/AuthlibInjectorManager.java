package calderia.loli.minecraft.launch;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.Consumer;

import calderia.loli.launcher.backend.LauncherBackendClient;
import calderia.loli.launcher.files.LauncherDirectories;
import calderia.loli.utils.files.AtomicFileSupport;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The authlib-injector agent that points the game's authentication at the backend's Yggdrasil API.
 */
public final class AuthlibInjectorManager {
    private static final Logger logger = LogManager.getLogger(AuthlibInjectorManager.class);

    private AuthlibInjectorManager() {
    }

    public static File jarFile() {
        return new File(LauncherDirectories.runtimeRoot, "authlib-injector.jar");
    }

    /**
     * Downloads the jar when it is absent; the download goes to a .part file first, so a failed
     * one never leaves a broken jar behind.
     */
    public static void ensurePresent(Consumer<String> progressConsumer) throws IOException {
        File jar = jarFile();
        if (jar.isFile() && jar.length() > 0) {
            return;
        }
        jar.getParentFile().mkdirs();
        progressConsumer.accept("Downloading authlib-injector...");
        Path part = AtomicFileSupport.createSiblingTempFile(jar.toPath(), ".part");
        try {
            LauncherBackendClient.downloadFile(LauncherBackendClient.authlibInjectorUrl(), part.toFile());
            AtomicFileSupport.replace(part, jar.toPath());
        } finally {
            Files.deleteIfExists(part);
        }
        logger.info("Downloaded authlib-injector to {}", jar.getAbsolutePath());
    }
}
