/*
 * Fetches the current launcher release with an unauthenticated GET and maps it onto
 * LauncherRelease through Gson; platform artifacts absent from the JSON stay null.
 */
package calderia.loli.launcher.backend.release;

import com.google.gson.Gson;

import java.io.IOException;

import calderia.loli.launcher.backend.http.BackendHttpClient;

public final class ReleaseApi {
    private static final Gson gson = new Gson();

    private ReleaseApi() {
    }

    public static LauncherRelease getCurrentLauncherRelease() throws IOException {
        return gson.fromJson(BackendHttpClient.requestJson("/launcher/releases/current", "GET", null, null, null), LauncherRelease.class);
    }
}
