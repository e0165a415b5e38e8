/*
 * Fetches the modpack manifest with an unauthenticated GET and lets Gson map the JSON object onto
 * ModpackManifest by field name; a non-2xx reply throws BackendException first.
 */
package calderia.loli.launcher.backend.modpack;

import com.google.gson.Gson;

import java.io.IOException;

import calderia.loli.launcher.backend.http.BackendHttpClient;

public final class ModpackApi {
    private static final Gson gson = new Gson();

    private ModpackApi() {
    }

    public static ModpackManifest getModpackManifest() throws IOException {
        return gson.fromJson(BackendHttpClient.requestJson("/modpack/manifest", "GET", null, null, null), ModpackManifest.class);
    }
}
