/*
 * Signs a user in with Discord by way of the launcher backend and returns a new Account. auth
 * starts an HTTP server on a free loopback port and hands the backend's authorize address, built
 * around that port's callback address, to the browser function. It then blocks until the /callback
 * handler completes a future with the decoded query, or five minutes pass. The code from the query
 * is exchanged through LauncherBackendClient, and the server is stopped whether auth returns or
 * throws. The package-private constructor lets another browser function replace openBrowser, which
 * tries Desktop first and falls back to a platform command.
 */
package calderia.loli.minecraft.auth.discord;

import com.sun.net.httpserver.HttpServer;

import java.awt.Desktop;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Consumer;

import calderia.loli.launcher.backend.BackendException;
import calderia.loli.launcher.backend.LauncherBackendClient;
import calderia.loli.minecraft.auth.Account;
import calderia.loli.utils.Platform;
import calderia.loli.utils.functions.ExceptionUtils;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Discord sign-in through the backend: the browser opens the backend's authorize page, which
 * redirects to a one-shot listener on 127.0.0.1 with an exchange code; the code is exchanged for a
 * launcher session.
 */
public final class DiscordLauncherAuthenticator {
    private static final Logger logger = LogManager.getLogger(DiscordLauncherAuthenticator.class);
    /**
     * Upper bound on how long auth waits for the browser to reach the callback.
     */
    private static final long TIMEOUT_MINUTES = 5;

    private final Consumer<String> browser;

    public DiscordLauncherAuthenticator() {
        this(DiscordLauncherAuthenticator::openBrowser);
    }

    DiscordLauncherAuthenticator(Consumer<String> browser) {
        this.browser = browser;
    }

    public Account auth() throws IOException {
        CompletableFuture<Map<String, String>> callback = new CompletableFuture<>();
        // Port 0 lets the system pick a free port, which is read back below for the redirect
        // address; a backlog of 0 means the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/callback", exchange -> {
            Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
            // Only whether a code is present picks the page text; the full query is passed on
            // either way, so auth can report an error parameter.
            String text = query.getOrDefault("code", "").isBlank()
                    ? "Sign-in failed. Return to the launcher and try again."
                    : "Signed in. You can close this tab and return to the launcher.";
            byte[] page = ("<!DOCTYPE html><html><body><p>" + text + "</p></body></html>").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            exchange.sendResponseHeaders(200, page.length);
            try (OutputStream output = exchange.getResponseBody()) {
                output.write(page);
            }
            // Completed only after the response is written. A second request still gets a page,
            // but the future is already done, so nothing changes.
            callback.complete(query);
        });
        server.start();
        try {
            String redirectUri = "http://127.0.0.1:" + server.getAddress().getPort() + "/callback";
            String authorizeUrl = LauncherBackendClient.launcherDiscordAuthorizeUrl(redirectUri);
            logger.info("Discord sign-in: if no browser opens, open this address: {}", authorizeUrl);
            // The address is logged before the browser call so the user can open it by hand,
            // because openBrowser only logs its failures and never throws.
            browser.accept(authorizeUrl);

            // Blocks the calling thread; after five minutes the TimeoutException becomes the
            // BackendException below.
            Map<String, String> query = callback.get(TIMEOUT_MINUTES, TimeUnit.MINUTES);
            String code = query.get("code");
            if (code == null || code.isBlank()) {
                String error = query.get("error");
                // For example, a callback with "error=access_denied" and no code ends with
                // "Discord sign-in returned no exchange code: access_denied".
                throw new BackendException("Discord sign-in returned no exchange code" + (error == null ? "." : ": " + error));
            }
            // The launcher identifier is a fresh random UUID, so it does not match the identifier
            // of any account already in Account.Collection.
            return LauncherBackendClient.exchangeDiscordLauncher(code).toAccount(UUID.randomUUID());
        } catch (TimeoutException e) {
            throw new BackendException("Discord sign-in timed out after " + TIMEOUT_MINUTES + " minutes. Try again.");
        } catch (InterruptedException e) {
            // Restores the interrupt flag before turning the interruption into an IOException, so
            // callers further up can still see it.
            Thread.currentThread().interrupt();
            throw new InterruptedIOException("Discord sign-in was cancelled.");
        } catch (ExecutionException e) {
            throw new IOException(e.getCause());
        } finally {
            // stop(0) closes the server without waiting for open exchanges.
            server.stop(0);
        }
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> values = new HashMap<>();
        // A callback without a query gives an empty map, which auth reports as having no exchange
        // code.
        if (rawQuery == null) {
            return values;
        }
        for (String pair : rawQuery.split("&")) {
            int separator = pair.indexOf('=');
            String name = separator < 0 ? pair : pair.substring(0, separator);
            // Example: "code=a%2Bb&state" gives code "a+b" and state "", since a name with no '='
            // gets an empty value; a repeated name keeps its last value.
            String value = separator < 0 ? "" : pair.substring(separator + 1);
            values.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return values;
    }

    private static void openBrowser(String url) {
        try {
            if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
                Desktop.getDesktop().browse(URI.create(url));
                return;
            }
            Platform.OperatingSystem os = Platform.current.operatingSystem();
            // Used only when Desktop cannot browse: rundll32 on Windows, open on macOS and
            // xdg-open on any other system. start does not wait for the command to finish.
            String[] command = os == Platform.OperatingSystem.WINDOWS ? new String[]{"rundll32", "url.dll,FileProtocolHandler", url}
                    : os == Platform.OperatingSystem.MACOS ? new String[]{"open", url}
                    : new String[]{"xdg-open", url};
            new ProcessBuilder(command).start();
        } catch (Exception e) {
            // A failure is only logged; auth keeps waiting for the callback, and the address
            // logged earlier lets the user go on by hand.
            logger.warn("Could not open the browser: {}", ExceptionUtils.getMessages(e));
        }
    }
}
