/*
 * Lists, uploads, activates and deletes the signed-in user's backend skins. Each call takes the
 * web token from the account through BackendAccountProperties.requireWebToken and sends it as the
 * bearer to BackendHttpClient.requestJson, whose exceptions propagate unchanged, and Gson maps
 * replies onto RemoteSkin. Upload bodies are built in memory as multipart/form-data.
 */
package calderia.loli.launcher.backend.skin;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.UUID;

import calderia.loli.launcher.backend.auth.BackendAccountProperties;
import calderia.loli.launcher.backend.http.BackendHttpClient;
import calderia.loli.minecraft.auth.Account;

public final class SkinApi {
    private static final Gson gson = new Gson();

    private SkinApi() {
    }

    public static List<RemoteSkin> getSkins(Account account) throws IOException {
        // The list sits under the "skins" key; if it is missing, get returns null, Gson maps that
        // to null, and an empty list is returned.
        List<RemoteSkin> skins = gson.fromJson(
                BackendHttpClient.requestJson("/skins", "GET", BackendAccountProperties.requireWebToken(account), null, null).get("skins"),
                new TypeToken<List<RemoteSkin>>() {
                }.getType());
        return skins == null ? List.of() : skins;
    }

    public static RemoteSkin uploadSkin(Account account, String displayName, boolean slim, File file) throws IOException {
        return uploadSkin(account, displayName, slim, Files.readAllBytes(file.toPath()), file.getName());
    }

    /**
     * Sends multipart/form-data with the parts displayName, slim ("true"/"false") and file (PNG).
     */
    public static RemoteSkin uploadSkin(Account account, String displayName, boolean slim, byte[] fileData, String fileName) throws IOException {
        String token = BackendAccountProperties.requireWebToken(account);
        // A random boundary makes a clash with the file bytes unlikely; the same value must appear
        // in the Content-Type header sent below.
        String boundary = "wlauncher-" + UUID.randomUUID();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        writePart(body, boundary, "displayName", null, displayName.getBytes(StandardCharsets.UTF_8));
        writePart(body, boundary, "slim", null, Boolean.toString(slim).getBytes(StandardCharsets.UTF_8));
        writePart(body, boundary, "file", fileName, fileData);
        // The closing delimiter, ending in "--", must follow the last part so the server can find
        // the end of the body.
        body.writeBytes(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        return gson.fromJson(BackendHttpClient.requestJson("/skins", "POST", token, body.toByteArray(),
                "multipart/form-data; boundary=" + boundary), RemoteSkin.class);
    }

    public static RemoteSkin activateSkin(Account account, String skinId) throws IOException {
        return gson.fromJson(BackendHttpClient.requestJson("/skins/" + skinId + "/activate", "POST",
                BackendAccountProperties.requireWebToken(account), null, null), RemoteSkin.class);
    }

    public static void deleteSkin(Account account, String skinId) throws IOException {
        // The reply body is ignored; failure shows only as a BackendException from a non-2xx
        // status.
        BackendHttpClient.requestJson("/skins/" + skinId, "DELETE", BackendAccountProperties.requireWebToken(account), null, null);
    }

    private static void writePart(ByteArrayOutputStream body, String boundary, String name, String fileName, byte[] data) {
        // Each part is a boundary line, headers, a blank line, the data and CRLF; only the file
        // part gets a filename, with double quotes removed so it cannot end the quoted value
        // early, plus a fixed image/png type.
        String header = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + name + "\""
                + (fileName == null ? "" : "; filename=\"" + fileName.replace("\"", "") + "\"\r\nContent-Type: image/png")
                + "\r\n\r\n";
        body.writeBytes(header.getBytes(StandardCharsets.UTF_8));
        body.writeBytes(data);
        body.writeBytes("\r\n".getBytes(StandardCharsets.UTF_8));
    }
}
