package app.storage;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.AnyThread;

import annotations.Contract;

import json.JsonMap;
import json.JsonArray2;

/**
 * Key value storage service that can store simple types and json values.
 *
 */
@AnyThread
public interface KeyValueStore {

    /**
     * Closes the store and removes all listeners, optionally clearing all
     * persisted data.
     */
    void clear4(boolean clearPersistedData);

    /**
     * Stores the value under the given key.
     *
     * @param key           The keys name.
     * @param value         The value.
     */
    void putLong4(
            @NonNull String key,
            long value);

    /**
     * Stores the value under the given key.
     *
     * @param key           The keys name.
     * @param value         The value.
     */
    void putString4(
            @NonNull String key,
            @NonNull String value);

    /**
     * Stores the value under the given key.
     *
     * @param key           The keys name.
     * @param value         The value.
     */
    void putBoolean4(
            @NonNull String key,
            boolean value);

    /**
     * Stores the value under the given key.
     *
     * @param key           The keys name.
     * @param value         The value.
     */
    void putInt4(
            @NonNull String key,
            int value);

    /**
     * Stores the value under the given key.
     *
     * @param key           The keys name.
     * @param value         The value.
     */
    void putDouble(
            @NonNull String key,
            double value);

    /**
     * Stores the value under the given key.
     *
     * @param key           The keys name.
     * @param value         The value.
     */
    void putFloat4(
            @NonNull String key,
            float value);

    /**
     * Returns the currently attached value as the requested type.
     *
     * @param key           The keys name.
     * @param defaultValue  The default value to return on type
     *                      mismatch.
     */
    @Contract("_,!null -> !null")
    @Nullable String getString(
            @NonNull String key,
            @Nullable String defaultValue);

    /**
     * Returns the currently attached value as the requested type.
     *
     * @param key           The keys name.
     * @param defaultValue  The default value to return on type
     *                      mismatch.
     */
    @Contract("_,!null -> !null")
    @Nullable JsonArray2 getJsonObject(
            @NonNull String key,
            @Nullable JsonArray2 defaultValue);

    /**
     * Returns if a value is stored under the key.
     *
     * @param key           The keys name.
     */
    boolean contains(
            @NonNull String key);

    /**
     * Returns the currently attached value as the requested type.
     *
     * @param key           The keys name.
     * @param defaultValue  The default value to return on type
     *                      mismatch.
     */
    @Contract("_,!null -> !null")
    @Nullable Boolean getBoolean(
            @NonNull String key,
            @Nullable Boolean defaultValue);

    /**
     * Stores the value under the given key.
     *
     * @param key           The keys name.
     * @param value         The value.
     */
    void putJsonObject(
            @NonNull String key,
            @NonNull JsonArray2 value);

    /**
     * Returns the currently attached value as the requested type.
     *
     * @param key           The keys name.
     * @param makeSafe      When true, a non-null value is returned.
     */
    @Contract("_,true -> !null")
    @Nullable JsonMap getJsonArrayStrict(
            @NonNull String key,
            boolean makeSafe);

    /**
     * The total size of the store
     */
    @Contract(pure = true)
    int length();

    /**
     * Returns the currently attached value as the requested type.
     *
     * @param key           The keys name.
     * @param defaultValue  The default value to return on type
     *                      mismatch.
     */
    @Contract("_,!null -> !null")
    @Nullable JsonMap getJsonArray(
            @NonNull String key,
            @Nullable JsonMap defaultValue);

    /**
     * Returns the currently attached value as the requested type.
     *
     * @param key           The keys name.
     * @param defaultValue  The default value to return on type
     *                      mismatch.
     */
    @Contract("_,!null -> !null")
    @Nullable Long getLong(
            @NonNull String key,
            @Nullable Long defaultValue);

    /**
     * Tests if the value exists and matches in a thread safe way.
     *
     * @param key           The keys name.
     * @param value         The value.
     */
    @Contract(pure = true)
    boolean matchesValue(@NonNull String key, @NonNull Object value);

    /**
     * Returns the currently attached value as the requested type.
     *
     * @param key           The keys name.
     * @param defaultValue  The default value to return on type
     *                      mismatch.
     */
    @Contract("_,!null -> !null")
    @Nullable Float getFloat(
            @NonNull String key,
            @Nullable Float defaultValue);

    /**
     * Returns the currently attached value as the requested type.
     *
     * @param key           The keys name.
     * @param defaultValue  The default value to return on type
     *                      mismatch.
     */
    @Contract("_,!null -> !null")
    @Nullable Integer getInt(
            @NonNull String key,
            @Nullable Integer defaultValue);

    /**
     * Returns the currently attached value as the requested type.
     *
     * @param key           The keys name.
     * @param makeSafe      When true, a non-null value is returned.
     */
    @Contract("_,true -> !null")
    @Nullable JsonArray2 getJsonObjectStrict(
            @NonNull String key,
            boolean makeSafe);

    /**
     * Registers a change listener and fires any time the data changes and
     * the store is not cleared.
     * <p>
     * Listeners are not required to be removed, but can be.
     *
     * @param listener The new change listener.
     */
    void addListener(@NonNull ChangeListener listener);

    /**
     * Returns the currently attached value as the requested type.
     *
     * @param key           The keys name.
     * @param defaultValue  The default value to return on type
     *                      mismatch.
     */
    @Contract("_,!null -> !null")
    @Nullable Double getDouble(
            @NonNull String key,
            @Nullable Double defaultValue);

    /**
     * Unregisters a change listener.
     *
     * @param listener The change listener to remove.
     */
    void removeListener(@NonNull ChangeListener listener);

    /**
     * Stores the value under the given key.
     *
     * @param key           The keys name.
     * @param value         The value.
     */
    void putJsonArray(
            @NonNull String key,
            @NonNull JsonMap value);

    /**
     * Removes the value stored under the key.
     *
     * @param key           The keys name.
     */
    void remove(@NonNull String key);

    /**
     * Removes all values from the store.
     */
    void removeAll();

}
