// Stand-in for the game server's backend and its Discord sign-in service: an HTTP server on 127.0.0.1
// serving sign-in, account, skins, manifests, releases and files. Users and skins live in memory; its
// users never hold launch access (status PENDING, no required role, canJoin false).
package calderia.loli.stubs.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class StandInBackend {
    private static final Pattern USERNAME = Pattern.compile("[A-Za-z0-9_]{3,16}");
    private static final Pattern SKIN_ROUTE = Pattern.compile("/skins/([^/]+)(/activate|/texture\\.png)?");
    private static final Pattern BOUNDARY = Pattern.compile("boundary=\"?([^\";]+)\"?");
    private static final Pattern PART_NAME = Pattern.compile("(?<![A-Za-z])name=\"([^\"]*)\"");
    private static final byte[] PNG_SIGNATURE = {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'};
    private static final SecureRandom RANDOM = new SecureRandom();

    private final Path dataDir;
    private String releaseVersion;
    private Path releaseJar;
    private HttpServer server;
    private ExecutorService executor;
    private StandInData data;
    private boolean verbose;
    private int userCount;
    private final Map<String, User> usersByToken = new HashMap<>();
    private final Map<String, User> exchangeCodes = new HashMap<>();
    private final Map<String, Skin> skins = new LinkedHashMap<>();
    private final List<String> requests = new CopyOnWriteArrayList<>();

    private static final class User {
        final int number;
        final String id = UUID.randomUUID().toString();
        final String webToken = token();
        final String clientToken = token();
        final String profileId = UUID.randomUUID().toString().replace("-", "");
        String username;
        String gameToken = token();
        boolean renamed;
        String activeSkinId;

        User(int number) {
            this.number = number;
            this.username = "player" + number;
        }
    }

    private record Skin(String id, User owner, String displayName, boolean slim, byte[] png) {
    }

    private static final class Failure extends RuntimeException {
        final int status;

        Failure(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    public StandInBackend(Path dataDir) {
        this.dataDir = dataDir;
    }

    /** The requests received so far, as "METHOD path". */
    public List<String> requests() {
        return requests;
    }

    public StandInBackend withRelease(String version, Path jar) {
        this.releaseVersion = version;
        this.releaseJar = jar;
        return this;
    }

    public int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        data = new StandInData(dataDir, "http://127.0.0.1:" + server.getAddress().getPort(), releaseVersion, releaseJar, selfJar());
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
        return server.getAddress().getPort();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
        }
    }

    public static void main(String[] args) {
        Map<String, String> options = new HashMap<>();
        for (int i = 0; i + 1 < args.length; i += 2) {
            options.put(args[i], args[i + 1]);
        }
        StandInBackend backend = new StandInBackend(Path.of(options.getOrDefault("--data", "stubs/data")));
        if (options.containsKey("--release-jar")) {
            backend.withRelease(options.getOrDefault("--release-version", "0.0.0"), Path.of(options.get("--release-jar")));
        }
        backend.verbose = true;
        try {
            backend.start(Integer.parseInt(options.getOrDefault("--port", "8765")));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        System.out.println("Stand-in backend on " + backend.baseUrl() + " serving " + Path.of(options.getOrDefault("--data", "stubs/data")).toAbsolutePath());
    }

    /** The stand-ins jar itself when this class runs from a jar: served as the game jar and authlib-injector. */
    private static Path selfJar() {
        try {
            Path path = Path.of(StandInBackend.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            return Files.isRegularFile(path) && path.toString().endsWith(".jar") ? path : null;
        } catch (Exception e) {
            return null;
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getPath();
            requests.add(method + " " + path);
            int status;
            try {
                status = path.startsWith("/files/") && method.equals("GET") ? sendFile(exchange, path.substring(7)) : route(exchange, method, path);
            } catch (Failure failure) {
                status = failure.status;
                sendJson(exchange, status, message(failure.getMessage()));
            } catch (RuntimeException e) {
                status = 500;
                sendJson(exchange, status, message(String.valueOf(e)));
            }
            if (verbose) {
                System.out.println(method + " " + path + " -> " + status);
            }
        }
    }

    private synchronized int route(HttpExchange exchange, String method, String path) throws IOException {
        switch (method + " " + path) {
            case "GET /auth/discord/authorize" -> {
                String redirectUri = query(exchange).get("redirectUri");
                if (redirectUri == null || redirectUri.isBlank()) {
                    throw new Failure(400, "Missing redirectUri");
                }
                User user = new User(++userCount);
                usersByToken.put(user.webToken, user);
                String code = token();
                exchangeCodes.put(code, user);
                exchange.getResponseHeaders().set("Location", redirectUri + (redirectUri.contains("?") ? "&" : "?") + "code=" + code);
                exchange.sendResponseHeaders(302, -1);
                return 302;
            }
            case "POST /auth/discord/launcher/exchange" -> {
                String code = bodyField(exchange, "exchangeCode");
                User user = code == null ? null : exchangeCodes.remove(code);
                if (user == null) {
                    throw new Failure(400, "Invalid or expired exchange code");
                }
                return sendJson(exchange, 200, exchangeJson(user));
            }
            case "GET /auth/me" -> {
                return sendJson(exchange, 200, userJson(user(exchange)));
            }
            case "PATCH /auth/launcher/username" -> {
                User user = user(exchange);
                String username = bodyField(exchange, "username");
                if (user.renamed) {
                    throw new Failure(409, "Username can only be changed once");
                }
                if (username == null || !USERNAME.matcher(username).matches()) {
                    throw new Failure(400, "Invalid username");
                }
                user.username = username;
                user.renamed = true;
                return sendJson(exchange, 200, exchangeJson(user));
            }
            case "POST /auth/launcher/refresh" -> {
                User user = user(exchange);
                user.gameToken = token();
                return sendJson(exchange, 200, exchangeJson(user));
            }
            case "GET /launcher/releases/current" -> {
                if (data.release == null) {
                    throw new Failure(404, "No launcher release published");
                }
                return sendJson(exchange, 200, data.release);
            }
            case "GET /modpack/manifest" -> {
                return sendJson(exchange, 200, data.modpackManifest);
            }
            case "GET /runtime/manifest" -> {
                return sendJson(exchange, 200, data.runtimeManifest);
            }
            case "GET /skins" -> {
                User user = user(exchange);
                JsonArray list = new JsonArray();
                skins.values().stream().filter(skin -> skin.owner() == user).forEach(skin -> list.add(skinJson(skin)));
                JsonObject body = new JsonObject();
                body.add("skins", list);
                return sendJson(exchange, 200, body);
            }
            case "POST /skins" -> {
                User user = user(exchange);
                Map<String, byte[]> parts = multipart(exchange.getRequestHeaders().getFirst("Content-Type"), exchange.getRequestBody().readAllBytes());
                byte[] png = parts.get("file");
                if (png == null || !isSkinPng(png)) {
                    throw new Failure(400, "Skin must be a 64x64 or 64x32 PNG");
                }
                String displayName = parts.containsKey("displayName") ? new String(parts.get("displayName"), StandardCharsets.UTF_8).trim() : "";
                boolean slim = parts.containsKey("slim") && "true".equalsIgnoreCase(new String(parts.get("slim"), StandardCharsets.UTF_8).trim());
                Skin skin = new Skin(token(), user, displayName.isEmpty() ? "Skin" : displayName, slim, png);
                skins.put(skin.id(), skin);
                return sendJson(exchange, 200, skinJson(skin));
            }
            default -> {
                return skinRoute(exchange, method, path);
            }
        }
    }

    private int skinRoute(HttpExchange exchange, String method, String path) throws IOException {
        Matcher matcher = SKIN_ROUTE.matcher(path);
        if (!matcher.matches()) {
            throw new Failure(404, "Not found: " + method + " " + path);
        }
        String route = method + " " + (matcher.group(2) == null ? "" : matcher.group(2));
        Skin skin = skins.get(matcher.group(1));
        if (route.equals("GET /texture.png")) {
            if (skin == null) {
                throw new Failure(404, "Skin not found");
            }
            exchange.getResponseHeaders().set("Content-Type", "image/png");
            exchange.sendResponseHeaders(200, skin.png().length);
            exchange.getResponseBody().write(skin.png());
            return 200;
        }
        User user = user(exchange);
        if (skin == null || skin.owner() != user) {
            throw new Failure(404, "Skin not found");
        }
        switch (route) {
            case "POST /activate" -> {
                user.activeSkinId = skin.id();
                return sendJson(exchange, 200, skinJson(skin));
            }
            case "DELETE " -> {
                skins.remove(skin.id());
                if (skin.id().equals(user.activeSkinId)) {
                    user.activeSkinId = null;
                }
                return sendJson(exchange, 200, new JsonObject());
            }
            default -> throw new Failure(404, "Not found: " + method + " " + path);
        }
    }

    private int sendFile(HttpExchange exchange, String key) throws IOException {
        StandInData.Blob blob = data.files.get(key);
        if (blob == null) {
            throw new Failure(404, "File not found: " + key);
        }
        exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
        exchange.sendResponseHeaders(200, blob.size() == 0 ? -1 : blob.size());
        try (InputStream in = blob.open()) {
            in.transferTo(exchange.getResponseBody());
        }
        return 200;
    }

    private User user(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        User user = header != null && header.startsWith("Bearer ") ? usersByToken.get(header.substring(7).trim()) : null;
        if (user == null) {
            throw new Failure(401, "Unauthorized: invalid or expired token");
        }
        return user;
    }

    private JsonObject exchangeJson(User user) {
        JsonObject profile = new JsonObject();
        profile.addProperty("id", user.profileId);
        profile.addProperty("name", user.username);
        JsonObject yggdrasil = new JsonObject();
        yggdrasil.addProperty("accessToken", user.gameToken);
        yggdrasil.addProperty("clientToken", user.clientToken);
        yggdrasil.add("selectedProfile", profile);
        JsonObject body = new JsonObject();
        body.addProperty("accessToken", user.webToken);
        body.addProperty("tokenType", "Bearer");
        body.add("user", userJson(user));
        body.add("yggdrasil", yggdrasil);
        return body;
    }

    private static JsonObject userJson(User user) {
        JsonObject body = new JsonObject();
        body.addProperty("id", user.id);
        body.addProperty("email", "player" + user.number + "@example.com");
        body.addProperty("username", user.username);
        body.addProperty("canChangeUsernameOnce", !user.renamed);
        body.addProperty("discordId", String.valueOf(100000000000000000L + user.number));
        body.addProperty("discordUsername", "player" + user.number);
        body.addProperty("discordGlobalName", "Player " + user.number);
        body.add("discordAvatar", null);
        body.addProperty("role", "PLAYER");
        body.addProperty("status", "PENDING");
        body.addProperty("discordHasRequiredRole", false);
        JsonObject playerProfile = new JsonObject();
        playerProfile.addProperty("canJoin", false);
        body.add("playerProfile", playerProfile);
        return body;
    }

    private JsonObject skinJson(Skin skin) {
        JsonObject body = new JsonObject();
        body.addProperty("id", skin.id());
        body.addProperty("displayName", skin.displayName());
        body.addProperty("slim", skin.slim());
        body.addProperty("textureUrl", baseUrl() + "/skins/" + skin.id() + "/texture.png");
        body.addProperty("active", skin.id().equals(skin.owner().activeSkinId));
        return body;
    }

    private static JsonObject message(String text) {
        JsonObject body = new JsonObject();
        body.addProperty("message", text);
        return body;
    }

    private static int sendJson(HttpExchange exchange, int status, JsonObject body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        return status;
    }

    private static String bodyField(HttpExchange exchange, String name) throws IOException {
        try {
            JsonElement value = JsonParser.parseString(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8))
                    .getAsJsonObject().get(name);
            return value == null || value.isJsonNull() ? null : value.getAsString();
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> values = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                values.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return values;
    }

    /** Parts of a multipart/form-data body by field name. */
    private static Map<String, byte[]> multipart(String contentType, byte[] body) {
        Matcher boundary = BOUNDARY.matcher(contentType == null ? "" : contentType);
        if (!boundary.find()) {
            throw new Failure(400, "Expected multipart/form-data");
        }
        byte[] delimiter = ("\r\n--" + boundary.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        byte[] data = new byte[body.length + 2];
        data[0] = '\r';
        data[1] = '\n';
        System.arraycopy(body, 0, data, 2, body.length);
        Map<String, byte[]> parts = new HashMap<>();
        int at = indexOf(data, delimiter, 0);
        while (at >= 0 && at + delimiter.length + 1 < data.length && data[at + delimiter.length] != '-') {
            int start = at + delimiter.length;
            int headersEnd = indexOf(data, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int next = headersEnd < 0 ? -1 : indexOf(data, delimiter, headersEnd + 4);
            if (next < 0) {
                break;
            }
            Matcher name = PART_NAME.matcher(new String(data, start, headersEnd - start, StandardCharsets.UTF_8));
            if (name.find()) {
                parts.put(name.group(1), Arrays.copyOfRange(data, headersEnd + 4, next));
            }
            at = next;
        }
        return parts;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    /** PNG signature, then the IHDR chunk's width and height. */
    private static boolean isSkinPng(byte[] png) {
        if (png.length < 24 || !Arrays.equals(png, 0, 8, PNG_SIGNATURE, 0, 8)
                || !new String(png, 12, 4, StandardCharsets.ISO_8859_1).equals("IHDR")) {
            return false;
        }
        ByteBuffer header = ByteBuffer.wrap(png, 16, 8);
        int width = header.getInt();
        int height = header.getInt();
        return width == 64 && (height == 64 || height == 32);
    }

    private static String token() {
        byte[] bytes = new byte[16];
        RANDOM.nextBytes(bytes);
        return HexFormat.of().formatHex(bytes);
    }
}
