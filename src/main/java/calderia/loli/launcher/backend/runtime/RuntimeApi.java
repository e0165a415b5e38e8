/*
 * Fetches the runtime manifest with an unauthenticated GET and lets Gson map it onto
 * RuntimeManifest; a non-2xx reply throws BackendException before any mapping.
 */
package calderia.loli.launcher.backend.runtime;

import com.google.gson.Gson;

import java.io.IOException;

import calderia.loli.launcher.backend.http.BackendHttpClient;

public final class RuntimeApi {
    private static final Gson gson = new Gson();

    private RuntimeApi() {
    }

    public static RuntimeManifest getRuntimeManifest() throws IOException {
        return gson.fromJson(BackendHttpClient.requestJson("/runtime/manifest", "GET", null, null, null), RuntimeManifest.class);
    }
}
