/*
 * Reads named fields from backend JSON objects. The nullable readers return null for an absent or
 * JSON-null field; stringValue throws BackendException on that null, and booleanValue reads it as
 * false.
 */
package calderia.loli.launcher.backend.http;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import calderia.loli.launcher.backend.BackendException;

/**
 * Field access on backend JSON; absent and JSON null read the same.
 */
public final class JsonFieldReader {
    private JsonFieldReader() {
    }

    public static String stringValue(JsonObject object, String name) {
        String value = nullableStringValue(object, name);
        if (value == null) {
            throw new BackendException("Missing backend field: " + name);
        }
        return value;
    }

    public static String nullableStringValue(JsonObject object, String name) {
        JsonElement element = object.get(name);
        // getAsString also turns a number or boolean into text, e.g. 42 reads as "42".
        return element == null || element.isJsonNull() ? null : element.getAsString();
    }

    /**
     * An absent flag reads as false.
     */
    public static boolean booleanValue(JsonObject object, String name) {
        return Boolean.TRUE.equals(nullableBooleanValue(object, name));
    }

    public static Boolean nullableBooleanValue(JsonObject object, String name) {
        JsonElement element = object.get(name);
        return element == null || element.isJsonNull() ? null : element.getAsBoolean();
    }
}
