/*
 * Converts a LocalRuntimeState to and from a JSON object, with one object per file under "files"
 * keyed by path. Both directions use the same property names, so a state written by toJson can be
 * read back by fromJson.
 */
package calderia.loli.minecraft.launch.runtime;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.LinkedHashMap;
import java.util.Map;

import calderia.loli.launcher.backend.http.JsonFieldReader;

final class RuntimeStateJsonSupport {
    private RuntimeStateJsonSupport() {
    }

    static JsonObject toJson(LocalRuntimeState state) {
        JsonObject json = new JsonObject();
        json.addProperty("runtimeId", state.runtimeId());
        json.addProperty("installedVersionId", state.installedVersionId());
        json.addProperty("runtimeSha256", state.runtimeSha256());
        json.addProperty("validationVersion", state.validationVersion());
        JsonObject files = new JsonObject();
        // A null file map is written as an empty object, so reading it back gives an empty map
        // instead of null.
        if (state.files() != null) {
            state.files().forEach((path, file) -> {
                JsonObject entry = new JsonObject();
                entry.addProperty("size", file.size());
                entry.addProperty("lastModified", file.lastModified());
                files.add(path, entry);
            });
        }
        json.add("files", files);
        return json;
    }

    /**
     * Missing strings read as null and a missing validation version as 0, so such a state never
     * counts as the same snapshot.
     */
    static LocalRuntimeState fromJson(JsonObject json) {
        Map<String, LocalRuntimeFileState> files = new LinkedHashMap<>();
        // A missing or non-object "files" value gives an empty map. Each entry must still hold
        // numeric size and lastModified fields, or reading it throws.
        if (json.has("files") && json.get("files").isJsonObject()) {
            for (Map.Entry<String, JsonElement> entry : json.getAsJsonObject("files").entrySet()) {
                JsonObject file = entry.getValue().getAsJsonObject();
                files.put(entry.getKey(), new LocalRuntimeFileState(file.get("size").getAsLong(), file.get("lastModified").getAsLong()));
            }
        }
        return new LocalRuntimeState(
                JsonFieldReader.nullableStringValue(json, "runtimeId"),
                JsonFieldReader.nullableStringValue(json, "installedVersionId"),
                JsonFieldReader.nullableStringValue(json, "runtimeSha256"),
                json.has("validationVersion") ? json.get("validationVersion").getAsInt() : 0,
                files
        );
    }
}
