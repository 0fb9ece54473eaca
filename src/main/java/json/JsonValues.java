/*
 * Holds one value in the form a JSONObject stores; both factories route their input so that null
 * becomes NULL and a map its backing JSONObject, and equality against any JsonValue goes through
 * JsonConverter.isEqual.
 */
package json;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONObject;

import util.JsonConverter;

/**
 * Immutable JsonValue holding one raw value.
 */
@AnyThread
public final class JsonValues implements JsonValue {
    /**
     * The JSON null.
     */
    public static final Object NULL = JSONObject.NULL;

    private final Object value;

    private JsonValues(Object value) {
        this.value = value;
    }

    /**
     * A null object gives the JSON null.
     */
    @NonNull
    public static JsonValue fromObject(@Nullable Object object) {
        // toJson unwraps a nested JsonValue to its raw value, so wrapping a JsonValue gives a
        // peer, not a wrapper of a wrapper.
        return new JsonValues(JsonConverter.toJson(object));
    }

    @NonNull
    public static JsonValue fromMap(@NonNull JsonMap map) {
        return new JsonValues(map.getJson());
    }

    @Nullable
    @Override
    public Object rawValue() {
        return value;
    }

    @Override
    public boolean equals(@Nullable Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof JsonValue)) {
            return false;
        }
        return JsonConverter.isEqual(value, ((JsonValue) obj).rawValue());
    }

    @Override
    public int hashCode() {
        // Uses the same text that toString prints.
        return String.valueOf(value).hashCode();
    }

    @NonNull
    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
