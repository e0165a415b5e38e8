// Stand-in for the backend's file store: builds the modpack, runtime and release manifests (sha256 and
// sizes computed) from the files in stubs/data/ at start; a directory named *.jar is served zipped.
package calderia.loli.stubs.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.security.DigestInputStream;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

final class StandInData {
    static final String GAME_JAR = "libraries/calderia/loli/stand-in-game/1.0/stand-in-game-1.0.jar";
    private static final Pattern VERSION_JSON = Pattern.compile("versions/([^/]+)/\\1\\.json");
    private static final LocalDateTime ZIP_TIME = LocalDateTime.of(2000, 1, 1, 0, 0);

    /** Served bytes: in memory, or a file read on each download. */
    record Blob(byte[] bytes, Path path, long size, String sha256, String sha1) {
        static Blob of(byte[] bytes) throws IOException {
            return hashed(bytes, null, new ByteArrayInputStream(bytes));
        }

        static Blob of(Path path) throws IOException {
            return hashed(null, path, Files.newInputStream(path));
        }

        private static Blob hashed(byte[] bytes, Path path, InputStream source) throws IOException {
            try (source) {
                MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
                MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
                long size = new DigestInputStream(new DigestInputStream(source, sha256), sha1).transferTo(OutputStream.nullOutputStream());
                return new Blob(bytes, path, size, HexFormat.of().formatHex(sha256.digest()), HexFormat.of().formatHex(sha1.digest()));
            } catch (GeneralSecurityException e) {
                throw new IllegalStateException(e);
            }
        }

        InputStream open() throws IOException {
            return bytes != null ? new ByteArrayInputStream(bytes) : Files.newInputStream(path);
        }
    }

    final Map<String, Blob> files = new HashMap<>(); // key: the URL path after /files/
    final JsonObject modpackManifest = new JsonObject();
    final JsonObject runtimeManifest = new JsonObject();
    JsonObject release;

    StandInData(Path dataDir, String baseUrl, String releaseVersion, Path releaseJar, Path selfJar) throws IOException {
        String filesUrl = baseUrl + "/files/";
        Path modpack = dataDir.resolve("modpack");
        Path disabledList = modpack.resolve("disabled-by-default.txt");
        Set<String> disabled = Files.isRegularFile(disabledList)
                ? Files.readAllLines(disabledList).stream().map(String::trim).filter(s -> !s.isEmpty() && !s.startsWith("#")).collect(Collectors.toSet())
                : Set.of();
        JsonArray modpackFiles = new JsonArray();
        for (String bucket : List.of("sync", "seed_once", "optional")) {
            for (Map.Entry<String, Blob> entry : collect(modpack.resolve(bucket)).entrySet()) {
                String path = entry.getKey();
                String name = path.substring(path.lastIndexOf('/') + 1);
                JsonObject file = describe(path, entry.getValue());
                file.addProperty("downloadUrl", filesUrl + serve("modpack/" + path, entry.getValue()));
                file.addProperty("bucket", bucket);
                file.addProperty("optionalKey", bucket.equals("optional") ? name.replaceFirst("\\.jar$", "").toLowerCase(Locale.ROOT) : null);
                file.addProperty("disabledByDefault", disabled.contains(path));
                modpackFiles.add(file);
            }
        }
        modpackManifest.add("files", modpackFiles);

        Path runtimeDir = dataDir.resolve("runtime");
        Map<String, Blob> runtime = collect(runtimeDir);
        if (selfJar != null) {
            runtime.put(GAME_JAR, Blob.of(selfJar));
        }
        String versionId = null;
        for (String path : new ArrayList<>(runtime.keySet())) {
            Matcher matcher = VERSION_JSON.matcher(path);
            if (matcher.matches()) {
                JsonObject version = JsonParser.parseString(Files.readString(runtimeDir.resolve(path))).getAsJsonObject();
                // The installed version is the loader's, which inherits the game's.
                versionId = versionId == null || version.has("inheritsFrom") ? matcher.group(1) : versionId;
                fillDownloads(version, runtime, filesUrl + "runtime/");
                runtime.put(path, Blob.of(version.toString().getBytes(StandardCharsets.UTF_8)));
            }
        }
        JsonArray runtimeFiles = new JsonArray();
        runtime.forEach((path, blob) -> {
            JsonObject file = describe(path, blob);
            JsonArray urls = new JsonArray();
            urls.add(filesUrl + serve("runtime/" + path, blob));
            file.add("downloadUrls", urls);
            runtimeFiles.add(file);
        });
        String lines = runtime.entrySet().stream().map(e -> e.getKey() + ":" + e.getValue().sha256() + "\n").sorted().collect(Collectors.joining());
        runtimeManifest.addProperty("runtimeId", versionId);
        runtimeManifest.addProperty("installedVersionId", versionId);
        runtimeManifest.addProperty("runtimeSha256", Blob.of(lines.getBytes(StandardCharsets.UTF_8)).sha256());
        runtimeManifest.add("files", runtimeFiles);

        if (selfJar != null) {
            serve("authlib-injector.jar", Blob.of(selfJar));
        }
        if (releaseJar != null) {
            Blob jar = Blob.of(releaseJar);
            JsonObject artifact = new JsonObject();
            artifact.addProperty("name", "launcher.jar");
            artifact.addProperty("downloadUrl", filesUrl + serve("release/launcher.jar", jar));
            artifact.addProperty("sha256", jar.sha256());
            artifact.addProperty("size", jar.size());
            release = new JsonObject();
            release.addProperty("version", releaseVersion);
            release.add("launcherJar", artifact);
            release.add("linuxArtifact", null);
            release.add("macosArtifact", null);
        }
    }

    private String serve(String key, Blob blob) {
        files.put(key, blob);
        return key;
    }

    private static JsonObject describe(String path, Blob blob) {
        JsonObject file = new JsonObject();
        file.addProperty("relativePath", path);
        file.addProperty("sha256", blob.sha256());
        file.addProperty("size", blob.size());
        return file;
    }

    /** Puts url, sha1 and size into the version JSON's library artifacts and log config file that are served. */
    private static void fillDownloads(JsonObject version, Map<String, Blob> runtime, String runtimeUrl) {
        List<JsonObject> targets = new ArrayList<>();
        List<String> paths = new ArrayList<>();
        for (JsonElement library : version.getAsJsonArray("libraries")) {
            JsonObject artifact = library.getAsJsonObject().getAsJsonObject("downloads").getAsJsonObject("artifact");
            targets.add(artifact);
            paths.add("libraries/" + artifact.get("path").getAsString());
        }
        JsonObject logging = version.getAsJsonObject("logging");
        if (logging != null) {
            JsonObject file = logging.getAsJsonObject("client").getAsJsonObject("file");
            targets.add(file);
            paths.add("assets/log_configs/" + file.get("id").getAsString());
        }
        for (int i = 0; i < targets.size(); i++) {
            Blob blob = runtime.get(paths.get(i));
            if (blob != null) {
                targets.get(i).addProperty("sha1", blob.sha1());
                targets.get(i).addProperty("size", blob.size());
                targets.get(i).addProperty("url", runtimeUrl + paths.get(i));
            }
        }
    }

    /** Files under root by '/'-separated relative path, sorted; directories named *.jar zipped. */
    private static Map<String, Blob> collect(Path root) throws IOException {
        Map<String, Blob> out = new TreeMap<>();
        if (!Files.isDirectory(root)) {
            return out;
        }
        Files.walkFileTree(root, new SimpleFileVisitor<>() {
            @Override
            public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
                if (dir.equals(root) || !dir.getFileName().toString().endsWith(".jar")) {
                    return FileVisitResult.CONTINUE;
                }
                out.put(relative(root, dir), Blob.of(zip(dir)));
                return FileVisitResult.SKIP_SUBTREE;
            }

            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                out.put(relative(root, file), Blob.of(file));
                return FileVisitResult.CONTINUE;
            }
        });
        return out;
    }

    /** Sorted entries with a fixed time, so the same directory always gives the same bytes. */
    private static byte[] zip(Path dir) throws IOException {
        List<Path> entries;
        try (Stream<Path> walk = Files.walk(dir)) {
            entries = walk.filter(Files::isRegularFile).sorted(Comparator.comparing(p -> relative(dir, p))).toList();
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (Path entry : entries) {
                ZipEntry zipEntry = new ZipEntry(relative(dir, entry));
                zipEntry.setTimeLocal(ZIP_TIME);
                zip.putNextEntry(zipEntry);
                Files.copy(entry, zip);
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    private static String relative(Path root, Path path) {
        return root.relativize(path).toString().replace(File.separatorChar, '/');
    }
}
