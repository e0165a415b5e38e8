package calderia.loli.minecraft.auth.discord;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.URLDecoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;

import calderia.loli.launcher.backend.BackendException;
import calderia.loli.launcher.backend.TestBackend;
import calderia.loli.stubs.backend.StandInBackend;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class DiscordLauncherAuthenticatorTest {
    /**
     * One client is shared by every test; it follows normal redirects, so a callback that
     * redirects again still ends on its final page.
     */
    private static final HttpClient browser = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NORMAL).build();
    private static StandInBackend backend;

    @BeforeAll
    static void start() throws IOException {
        backend = TestBackend.start();
    }

    @AfterAll
    static void stop() {
        TestBackend.stop(backend);
    }

    /** What a browser does with the address: follows the redirects and shows the page. */
    private static String open(String url) {
        // Checked exceptions are rethrown unchecked so open can be called inside a lambda that may
        // not throw them.
        try {
            return browser.send(HttpRequest.newBuilder(URI.create(url)).build(), HttpResponse.BodyHandlers.ofString()).body();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String redirectUri(String authorizeUrl) {
        // Takes everything after the first "redirectUri=" (12 characters) and URL-decodes it, so
        // the parameter must be the last one in the authorize address.
        return URLDecoder.decode(authorizeUrl.substring(authorizeUrl.indexOf("redirectUri=") + 12), StandardCharsets.UTF_8);
    }

    @Test
    void wrongOrMissingCodeFails() {
        assertThrows(BackendException.class, () -> new DiscordLauncherAuthenticator(url -> open(redirectUri(url) + "?code=wrong")).auth());
        BackendException missing = assertThrows(BackendException.class,
                () -> new DiscordLauncherAuthenticator(url -> open(redirectUri(url) + "?error=access_denied")).auth());
        // The error value from the query appears in the failure message after "no exchange code:
        // ".
        assertTrue(missing.getMessage().contains("no exchange code: access_denied"));
    }
}
