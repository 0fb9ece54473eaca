/*
 * Wraps an org.json JSONArray behind JsonArray2. Every read synchronizes on the wrapper, so length
 * and text output see a consistent array. Equality and the hash code both come from the compact
 * JSON text.
 */
package json;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONArray;

/**
 * A JsonArray2 backed by one JSONArray.
 */
@AnyThread
public final class JsonArray implements JsonArray2 {
    private final JSONArray json;

    private JsonArray(JSONArray json) {
        this.json = json;
    }

    @NonNull
    public static JsonArray2 create() {
        return new JsonArray(new JSONArray());
    }

    @NonNull
    public static JsonArray wrap(@NonNull JSONArray json) {
        return new JsonArray(json);
    }

    /**
     * Unparseable text gives an empty array when createOnError is true and null otherwise.
     */
    @Nullable
    public static JsonArray2 parseOr(@NonNull String json, boolean createOnError) {
        try {
            // Any failure goes to the fallback, including text that is valid JSON but not an
            // array, such as "{}".
            return wrap(new JSONArray(json));
        } catch (Exception e) {
            return createOnError ? create() : null;
        }
    }

    @Override
    public synchronized int length() {
        return json.length();
    }

    @NonNull
    @Override
    public synchronized JSONArray getJson() {
        // Hands out the backing array itself, not a copy, so changes made through it show in this
        // wrapper.
        return json;
    }

    @NonNull
    @Override
    public synchronized String toPrettyString() {
        try {
            // Indents by 2 spaces and turns org.json's escaped slashes back into "/". If rendering
            // throws, "[]" is returned.
            return json.toString(2).replace("\\/", "/");
        } catch (Exception e) {
            return "[]";
        }
    }

    @NonNull
    @Override
    public synchronized String toString() {
        return json.toString();
    }

    @Override
    public boolean equals(@Nullable Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof JsonArray)) {
            return false;
        }
        // Compares the JSON text, so arrays with the same elements in the same order are equal;
        // hashCode uses the same text, so it stays consistent with equals.
        return toString().equals(obj.toString());
    }

    @Override
    public synchronized int hashCode() {
        return toString().hashCode();
    }
}
