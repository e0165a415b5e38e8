/*
 * Sends JSON requests to the backend and downloads files, all over one shared java.net.http client
 * that has a 15-second connect timeout and follows redirects. requestJson builds the URL from
 * BackendConfig.backendBaseUrl, adds the bearer and content-type headers, and turns the reply into
 * a JsonObject or a BackendException. downloadFile walks a list of mirror URLs and streams the
 * first one that answers 2xx to disk. Both go through send, which turns an interrupt into
 * InterruptedIOException and keeps the thread's interrupt flag set.
 */
package calderia.loli.launcher.backend.http;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonParseException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.function.BiConsumer;

import calderia.loli.launcher.backend.BackendConfig;
import calderia.loli.launcher.backend.BackendException;
import calderia.loli.utils.functions.ExceptionUtils;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class BackendHttpClient {
    private static final Logger logger = LogManager.getLogger(BackendHttpClient.class);
    /**
     * One immutable client is shared by every request and thread, as java.net.http.HttpClient
     * allows.
     */
    private static final HttpClient client = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(15))
            .followRedirects(HttpClient.Redirect.NORMAL)
            .build();

    private BackendHttpClient() {
    }

    /**
     * Sends a request to the backend base URL plus path. An empty 2xx body reads as {}. A non-2xx
     * answer throws BackendException with the backend's "message" when it gives one.
     */
    public static JsonObject requestJson(String path, String method, String bearerToken, byte[] body, String contentType) throws IOException {
        // path is appended as given, so it must start with "/", because the base URL has its
        // trailing slashes removed; the 30-second timeout limits the wait for the response.
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(BackendConfig.backendBaseUrl() + path))
                .timeout(Duration.ofSeconds(30))
                .header("Accept", "application/json")
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofByteArray(body));
        // A null or blank token sends no Authorization header, which is how the manifest and
        // release calls reach the backend, since they pass null.
        if (bearerToken != null && !bearerToken.isBlank()) {
            request.header("Authorization", "Bearer " + bearerToken);
        }
        if (contentType != null) {
            request.header("Content-Type", contentType);
        }

        HttpResponse<String> response = send(request.build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
        // The body is parsed before the status check so that an error reply can still supply its
        // message; a body that is not valid JSON becomes JsonNull rather than an exception.
        JsonElement json = parse(response.body());
        int status = response.statusCode();
        if (status < 200 || status > 299) {
            // Only an object body can carry "message"; without a usable one the text is generic,
            // e.g. DELETE /skins/x answered 401 with an empty body gives "Backend request DELETE
            // /skins/x failed (HTTP 401 Unauthorized)".
            String message = json instanceof JsonObject object ? JsonFieldReader.nullableStringValue(object, "message") : null;
            throw new BackendException(message != null && !message.isBlank() ? message
                    : "Backend request " + method + " " + path + " failed (HTTP " + status + (status == 401 ? " Unauthorized)" : ")"));
        }
        // null here means a blank body, so a 2xx with nothing in it, such as a bodiless reply to a
        // delete, yields an empty object instead of failing.
        if (json == null) {
            return new JsonObject();
        }
        // Also reached for a body that was not JSON, since parse gave JsonNull, and for a
        // top-level array or primitive.
        if (!json.isJsonObject()) {
            throw new BackendException("Backend returned an unexpected response for " + path);
        }
        return json.getAsJsonObject();
    }

    /**
     * Tries each URL in turn until one succeeds. The consumer gets the bytes written so far and the
     * total size (-1 when unknown).
     */
    public static void downloadFile(List<String> urls, File destination, BiConsumer<Long, Long> progressConsumer) throws IOException {
        // Only the last failure is kept, so the exception thrown at the end describes the final
        // URL tried.
        IOException failure = null;
        for (String url : urls) {
            try {
                download(url, destination, progressConsumer);
                return;
            } catch (IOException | IllegalArgumentException e) {
                logger.warn("Download from {} failed: {}", url, ExceptionUtils.getMessages(e));
                failure = e instanceof IOException io ? io : new IOException(e.getMessage(), e);
            }
        }
        // An empty list never sets failure, hence the separate message naming the file.
        throw failure != null ? failure : new IOException("No download URL for " + destination.getName());
    }

    private static void download(String url, File destination, BiConsumer<Long, Long> progressConsumer) throws IOException {
        // The body comes as a stream, so a large file is copied in chunks and never held whole in
        // memory.
        HttpResponse<InputStream> response = send(HttpRequest.newBuilder(URI.create(url)).GET().build(), HttpResponse.BodyHandlers.ofInputStream());
        try (InputStream input = response.body()) {
            // The status is checked inside the try-with-resources so the body stream is closed on
            // an error reply too.
            if (response.statusCode() < 200 || response.statusCode() > 299) {
                throw new IOException("Download of " + url + " failed (HTTP " + response.statusCode() + ")");
            }
            long total = response.headers().firstValueAsLong("Content-Length").orElse(-1L);
            File parent = destination.getParentFile();
            if (parent != null) {
                parent.mkdirs();
            }
            // Files.newOutputStream with no options creates or truncates the file, so a partial
            // file left by a failed mirror is overwritten from the start by the next one.
            try (OutputStream output = Files.newOutputStream(destination.toPath())) {
                byte[] buffer = new byte[64 * 1024];
                long written = 0;
                int read;
                // read returns -1 only at end of stream; each chunk reports the running total,
                // e.g. a 150 KiB file read through the 64 KiB buffer gives at least three calls,
                // the last with 153600.
                while ((read = input.read(buffer)) >= 0) {
                    output.write(buffer, 0, read);
                    written += read;
                    if (progressConsumer != null) {
                        progressConsumer.accept(written, total);
                    }
                }
            }
        }
    }

    private static <T> HttpResponse<T> send(HttpRequest request, HttpResponse.BodyHandler<T> handler) throws IOException {
        try {
            return client.send(request, handler);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new InterruptedIOException("Backend request interrupted: " + request.uri());
        }
    }

    /**
     * null and JsonNull mean different things to requestJson: null is an empty body, JsonNull an
     * unparsable one; a body that is literally null also parses to JsonNull.
     */
    private static JsonElement parse(String body) {
        if (body == null || body.isBlank()) {
            return null;
        }
        try {
            return JsonParser.parseString(body);
        } catch (JsonParseException e) {
            return JsonNull.INSTANCE;
        }
    }
}
