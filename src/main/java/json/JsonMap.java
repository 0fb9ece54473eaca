/*
 * Declares a mutable, string-keyed JSON object abstraction. It offers typed readers that fall back
 * to a caller-supplied default and typed writers that report success as a boolean. Bulk operations
 * copy, merge, test or diff against another map, and conversions produce a raw JSONObject, a
 * JsonValue or text. Reads are marked pure, and their contracts tie whether the result can be null
 * to the arguments.
 */
package json;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;

import org.json.JSONObject;

import annotations.Contract;

@androidx.annotation.AnyThread
public interface JsonMap {
    void putAll(@NonNull JsonMap from);

    void merge(@NonNull JsonMap from);

    void removeAll();

    @Contract(pure = true)
    boolean containsAll(@NonNull JsonMap then);

    @Contract(pure = true)
    boolean matches(@NonNull String key, @NonNull Object value);

    /**
     * Marked pure, so the differences come back as a separate map and neither this map nor the
     * argument is changed.
     */
    @NonNull
    @Contract(pure = true)
    JsonMap difference(@NonNull JsonMap then);

    @Contract(pure = true)
    int length();

    @Contract(pure = true)
    boolean has(@NonNull String key);

    boolean remove(@NonNull String key);

    /**
     * Per the contract, passing true for ifAbsent promises a non-null result even for a missing
     * key; with false the result may be null.
     */
    @Nullable
    @Contract(pure = true, value = "_,true -> !null")
    JsonValue getValue(@NonNull String key, boolean ifAbsent);

    /**
     * For this and the other typed readers, a non-null default guarantees a non-null result.
     */
    @Nullable
    @Contract(pure = true, value = "_,!null -> !null")
    String getString(@NonNull String key, @Nullable String def);

    @Nullable
    @Contract(pure = true, value = "_,!null -> !null")
    Boolean getBoolean(@NonNull String key, @Nullable Boolean def);

    @Nullable
    @Contract(pure = true, value = "_,!null -> !null")
    Float optFloat(@NonNull String key, @Nullable Float def);

    @Nullable
    @Contract(pure = true, value = "_,!null -> !null")
    Double optDouble(@NonNull String key, @Nullable Double def);

    @Nullable
    @Contract(pure = true, value = "_,!null -> !null")
    Long optLong(@NonNull String key, @Nullable Long def);

    @Nullable
    @Contract(pure = true, value = "_,true -> !null")
    JsonArray2 getArray(@NonNull String key, boolean ifAbsent);

    @Nullable
    @Contract(pure = true, value = "_,!null -> !null")
    JsonArray2 optArray(@NonNull String key, @Nullable JsonArray2 def);

    @Nullable
    @Contract(pure = true, value = "_,true -> !null")
    JsonMap getObject(@NonNull String key, boolean ifAbsent);

    @Nullable
    @Contract(pure = true, value = "_,!null -> !null")
    JsonMap optObject(@NonNull String key, @Nullable JsonMap def);

    @Nullable
    @Contract(pure = true, value = "_,!null -> !null")
    Integer optInt(@NonNull String key, @Nullable Integer def);

    boolean isNull(@NonNull String key);

    boolean setNull(@NonNull String key);

    /**
     * The typed writers report a value that could not be stored by returning false instead of
     * throwing.
     */
    boolean putLong(@NonNull String key, long value);

    boolean putDouble(@NonNull String key, double value);

    boolean putFloat(@NonNull String key, float value);

    boolean putInt(@NonNull String key, int value);

    boolean putBoolean(@NonNull String key, boolean value);

    boolean putString(@NonNull String key, @NonNull String value);

    boolean putArray(@NonNull String key, @NonNull JsonArray2 value);

    boolean putObject(@NonNull String key, @NonNull JsonMap value);

    boolean putValue(@NonNull String key, @NonNull JsonValue value);

    @NonNull
    JsonValue asValue();

    List<String> keys();

    @NonNull
    @Contract(pure = true)
    JSONObject getJson();

    @NonNull
    @Contract(pure = true)
    JsonMap copy();

    @NonNull
    @Contract(pure = true)
    String toPrettyString();

    /**
     * Redeclared with a non-null, pure contract, so implementations must always produce some JSON
     * text.
     */
    @Override
    @NonNull
    @Contract(pure = true)
    String toString();
}
