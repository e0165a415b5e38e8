package calderia.loli.launcher.backend;

import java.io.IOException;
import java.net.URI;
import java.net.URLDecoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.UUID;

import calderia.loli.minecraft.auth.Account;
import calderia.loli.stubs.backend.StandInBackend;

/**
 * Starts the stand-in backend on a free loopback port and points the launcher at it.
 */
public final class TestBackend {
    private TestBackend() {
    }

    public static StandInBackend start() throws IOException {
        StandInBackend backend = new StandInBackend(Path.of("stubs/data"));
        System.setProperty("wlauncher.backend.baseUrl", "http://127.0.0.1:" + backend.start(0));
        return backend;
    }

    public static void stop(StandInBackend backend) {
        backend.stop();
        System.clearProperty("wlauncher.backend.baseUrl");
    }

    /**
     * Signs in at the stand-in as the browser would, taking the exchange code from its consent
     * redirect; its users never hold launch access.
     */
    public static Account signIn() throws Exception {
        HttpResponse<Void> consent = HttpClient.newHttpClient().send(
                HttpRequest.newBuilder(URI.create(LauncherBackendClient.launcherDiscordAuthorizeUrl("http://127.0.0.1:9/callback"))).build(),
                HttpResponse.BodyHandlers.discarding());
        String location = consent.headers().firstValue("Location").orElseThrow();
        String code = URLDecoder.decode(location.substring(location.indexOf("code=") + 5), StandardCharsets.UTF_8);
        return LauncherBackendClient.exchangeDiscordLauncher(code).toAccount(UUID.randomUUID());
    }
}
