package json;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;

import org.json.JSONArray;

/**
 * A JSON array.
 */
@AnyThread
public interface JsonArray2 {
    int length();

    /**
     * The backing array itself; changes made through it show up in this array.
     */
    @NonNull
    JSONArray getJson();

    @NonNull
    String toPrettyString();
}
