package json;

import androidx.annotation.AnyThread;
import androidx.annotation.Nullable;

/**
 * One JSON value of any kind: object, array, string, number, boolean or null.
 */
@AnyThread
public interface JsonValue {
    /**
     * The value as the JSON layer holds it (JSONObject, JSONArray, String, Number, Boolean or
     * JsonValues.NULL).
     */
    @Nullable
    Object rawValue();
}
