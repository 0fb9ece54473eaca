/*
 * Implements KeyValueStore on top of one SharedPreferences file, with every public method except
 * getFloat fully synchronized on the instance. Writes go through edit() and apply(), while each
 * typed read pulls the whole map with getAll() and hands the raw stored object to JsonConverter
 * for conversion. JSON values are kept as their string form, and doubles as raw long bits. A
 * volatile closed flag, set only by clear4, turns writes, removals and listener changes into
 * no-ops, but reads keep working. The store registers itself as the preferences callback while it
 * has listeners, and it forwards each change to a copy of the listener list through the task
 * manager.
 */
package app.storage;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.AnyThread;
import androidx.annotation.WorkerThread;

import annotations.Contract;

import com.kochava.core.task.manager.internal.TaskManagerApi;

import java.util.Collections;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import json.JsonMap;
import json.JsonArray2;

import util.JsonConverter;

/**
 * {@link KeyValueStore}'s implementation based on {@link SharedPreferences}.
 *
 */
@AnyThread
public final class SharedPrefsStore
        implements KeyValueStore,
        SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * The base preferences instance.
     */
    @NonNull
    private final SharedPreferences preferences;

    /**
     * If closed and no operations can be executed.
     */
    private volatile boolean closed;

    /**
     * The change listeners.
     */
    @NonNull
    private final List listeners = Collections.synchronizedList(new ArrayList<>());

    /**
     * If currently receiving callbacks from {@link SharedPreferences}
     */
    private boolean listening = false;

    /**
     * Used to dispatch the listener callbacks.
     */
    @NonNull
    private final TaskManagerApi taskManager;

    private SharedPrefsStore(
            @NonNull SharedPreferences preferences,
            @NonNull TaskManagerApi taskManager) {
        closed = false;
        this.preferences = preferences;
        this.taskManager = taskManager;
    }

    /**
     * Listeners are dropped and the preferences callback is unregistered before closing, so later
     * changes reach no old listener. Nothing resets closed, so the instance cannot be reopened.
     */
    @Override
    public synchronized void clear4(boolean clearPersistedData) {
        listeners.clear();
        if (listening) {
            preferences.unregisterOnSharedPreferenceChangeListener(this);
            listening = false;
        }
        // The clear is issued here because removeAll returns early once closed is set.
        if (clearPersistedData) {
            preferences.edit().clear().apply();
        }
        // Prevents any new requests from being made.
        closed = true;
    }

    @Override
    public synchronized void putLong4(@NonNull String key, long value) {
        // After clear4, every write is dropped silently and no error is raised.
        if (closed) {
            return;
        }
        preferences.edit().putLong(key, value).apply();
    }

    @Override
    public synchronized void putString4(@NonNull String key, @NonNull String value) {
        if (closed) {
            return;
        }
        preferences.edit().putString(key, value).apply();
    }

    @Override
    public synchronized void putBoolean4(@NonNull String key, boolean value) {
        if (closed) {
            return;
        }
        preferences.edit().putBoolean(key, value).apply();
    }

    @Override
    public synchronized void putInt4(@NonNull String key, int value) {
        if (closed) {
            return;
        }
        preferences.edit().putInt(key, value).apply();
    }

    @Override
    public synchronized void putDouble(@NonNull String key, double value) {
        if (closed) {
            return;
        }
        // Storing the raw bits lets the value round-trip exactly, and getDouble reverses it. For
        // example, 1.0 is stored as the long 4607182418800017408, so getLong on the same key
        // returns that long, not 1.
        preferences.edit().putLong(key, Double.doubleToRawLongBits(value)).apply();
    }

    @Override
    public synchronized void putFloat4(@NonNull String key, float value) {
        if (closed) {
            return;
        }
        preferences.edit().putFloat(key, value).apply();
    }

    @Override
    @Contract("_,!null -> !null")
    public synchronized @Nullable String getString(@NonNull String key, @Nullable String default_) {
        // getAll() passes the stored object as whatever type it was written with, and
        // JsonConverter decides whether it converts or falls back to the default.
        return JsonConverter.asString(preferences.getAll().get(key),
                default_);
    }

    @Override
    @Contract("_,!null -> !null")
    public synchronized @Nullable JsonArray2 getJsonObject(
            @NonNull String key,
            @Nullable JsonArray2 default_) {
        // The value is first read as a string and then parsed. A null inner default leaves the
        // fallback to the outer call, so a missing key and an unparsable string both yield
        // default_.
        return JsonConverter.asJsonArray2(
                JsonConverter.asString(preferences.getAll().get(key),
                        null),
                default_);
    }

    @Override
    public synchronized boolean contains(@NonNull String key) {
        return preferences.contains(key);
    }

    @Override
    @Contract("_,!null -> !null")
    public synchronized @Nullable Boolean getBoolean(
            @NonNull String key,
            @Nullable Boolean default_) {
        return JsonConverter.asBoolean(preferences.getAll().get(key),
                default_);
    }

    @Override
    public synchronized void putJsonObject(@NonNull String key, @NonNull JsonArray2 value) {
        if (closed) {
            return;
        }
        // The value is persisted as its toString text, which is why every JSON getter reads a
        // string and parses it.
        preferences.edit().putString(key, value.toString()).apply();
    }

    @Override
    @Contract("_,true -> !null")
    public synchronized @Nullable JsonMap getJsonArrayStrict(
            @NonNull String key,
            boolean strict) {
        // strict is passed through unchanged, and the interface contract says true yields a
        // non-null result.
        return JsonConverter.parseJsonMap(
                JsonConverter.asString(preferences.getAll().get(key),
                        null),
                strict);
    }

    @Override
    public synchronized int length() {
        // The count covers every entry in the preferences file, including entries that were not
        // written through this instance.
        return preferences.getAll().size();
    }

    @Override
    @Contract("_,!null -> !null")
    public synchronized @Nullable JsonMap getJsonArray(
            @NonNull String key,
            @Nullable JsonMap default_) {
        return JsonConverter.asJsonMap(
                JsonConverter.asString(preferences.getAll().get(key),
                        null),
                default_);
    }

    @Override
    @Contract("_,!null -> !null")
    public synchronized @Nullable Long getLong(@NonNull String key, @Nullable Long default_) {
        return JsonConverter.asLong(preferences.getAll().get(key),
                default_);
    }

    @Override
    public synchronized boolean matchesValue(@NonNull String key, @NonNull Object value) {
        // The getter is chosen from the runtime type of value, each with a null default, so a
        // missing key compares value against null. The getters re-enter this instance's lock, so
        // the read and the comparison happen under one lock hold. For example, matchesValue("k",
        // 5) boxes 5 as an Integer and goes through getInt.
        if (value instanceof String) {
            return JsonConverter.isEqual(value, getString(key, null));
        }
        if (value instanceof Boolean) {
            return JsonConverter.isEqual(value, getBoolean(key, null));
        }
        if (value instanceof Integer) {
            return JsonConverter.isEqual(value, getInt(key, null));
        }
        if (value instanceof Long) {
            return JsonConverter.isEqual(value, getLong(key, null));
        }
        if (value instanceof Float) {
            return JsonConverter.isEqual(value, getFloat(key, null));
        }
        if (value instanceof Double) {
            return JsonConverter.isEqual(value, getDouble(key, null));
        }
        if (value instanceof JsonArray2) {
            return JsonConverter.isEqual(value, getJsonObject(key, null));
        }
        if (value instanceof JsonMap) {
            return JsonConverter.isEqual(value, getJsonArray(key, null));
        }

        // Any other value type is never treated as a match.
        return false;
    }

    @Override
    public synchronized void onSharedPreferenceChanged(
            @NonNull SharedPreferences sharedPreferences,
            @NonNull String key) {
        if (closed) {
            return;
        }

        // Safe copy of thread modifiable objects
        final List listenersCopy = JsonConverter.copyList(listeners);

        // With no listeners, no task is scheduled.
        if (listenersCopy.isEmpty()) {
            return;
        }
        // Notification runs through the task manager rather than on the callback's thread. Because
        // it gets the copy, listeners added or removed afterwards do not change this round.
        taskManager.c(() -> notifyListeners(listenersCopy, key));
    }

    /**
     * Notifies all the listeners of a change asynchronously
     */
    private void notifyListeners(
            @NonNull List listenersCopy,
            @Nullable String key) {
        // This is checked again because clear4 may close the store between scheduling and running.
        // Because closed is volatile, the task sees that write.
        if (closed) {
            return;
        }
        // The raw list is cast element by element, so only ChangeListener instances may ever be
        // added to listeners.
        for (Iterator i = listenersCopy.iterator(); i.hasNext() ;) {
            ((ChangeListener)i.next()).onChanged(this, key);
        }
    }

    /**
     * Creates a new instance of {@link KeyValueStore} based on the
     * {@link Context#getPackageName()}.
     *
     * @param context   The context.
     * @param taskManager The task manager.
     * @return The newly created instance.
     */
    @NonNull
    @WorkerThread
    @Contract("_, _ -> new")
    public static KeyValueStore create(@NonNull Context context, @NonNull TaskManagerApi taskManager) {
        // The file name is the package name plus "_preferences", opened in private mode. Every
        // call returns a new wrapper over the same file.
        return new SharedPrefsStore(
                context.getSharedPreferences(
                        context.getPackageName() + "_preferences",
                        Context.MODE_PRIVATE),
                taskManager);
    }

    /**
     * Creates a new instance of {@link KeyValueStore} based on the
     * preferences file with the given name.
     *
     * @param context   The context.
     * @param taskManager The task manager.
     * @param name The name of the store.
     * @return The newly created instance.
     */
    @NonNull
    @WorkerThread
    @Contract("_, _, _ -> new")
    public static KeyValueStore createNamed(
            @NonNull Context context,
            @NonNull TaskManagerApi taskManager,
            @NonNull String name) {
        return new SharedPrefsStore(
                context.getSharedPreferences(
                        name,
                        Context.MODE_PRIVATE),
                taskManager);
    }

    @Override
    @Contract("_,!null -> !null")
    public @Nullable Float getFloat(@NonNull String key, @Nullable Float default_) {
        // Only the lookup holds the lock. asFloat gets a null default, and the fallback to
        // default_ is applied afterwards, outside the lock.
        Float value;
        synchronized (this) {
            value = JsonConverter.asFloat(preferences.getAll().get(key),
                    null
            );
        }
        if (value != null) {
            return value;
        }
        return default_;
    }

    @Override
    @Contract("_,!null -> !null")
    public synchronized @Nullable Integer getInt(@NonNull String key, @Nullable Integer default_) {
        return JsonConverter.asInteger(preferences.getAll().get(key),
                default_);
    }

    @Override
    @Contract("_,true -> !null")
    public synchronized @Nullable JsonArray2 getJsonObjectStrict(
            @NonNull String key,
            boolean strict) {
        return JsonConverter.parseJsonArray2(
                JsonConverter.asString(preferences.getAll().get(key),
                        null),
                strict);
    }

    @Override
    public synchronized void remove(@NonNull String key) {
        if (closed) {
            return;
        }
        preferences.edit().remove(key).apply();
    }

    @Override
    public synchronized void removeAll() {
        if (closed) {
            return;
        }
        // Unlike clear4, this empties the data but leaves the store open and keeps its listeners.
        preferences.edit().clear().apply();
    }

    @Override
    public synchronized void addListener(@NonNull ChangeListener listener) {
        if (closed) {
            return;
        }
        // Removing before adding keeps each listener at most once and moves a re-added one to the
        // end. For example, adding A, B and then A again leaves [B, A].
        listeners.remove(listener);
        listeners.add(listener);
        // The callback is registered only on the first listener after creation, or after the list
        // has become empty.
        if (!listening) {
            preferences.registerOnSharedPreferenceChangeListener(this);
            listening = true;
        }
    }

    @Override
    @Contract("_,!null -> !null")
    public synchronized @Nullable Double getDouble(@NonNull String key, @Nullable Double default_) {
        // The long bits written by putDouble are read back and reinterpreted. A key written with
        // putLong4(4607182418800017408) therefore reads here as 1.0.
        final Long value = JsonConverter.asLong(preferences.getAll().get(key),
                null);
        if (value != null) {
            return Double.longBitsToDouble(value);
        }
        return default_;
    }

    @Override
    public synchronized void removeListener(@NonNull ChangeListener listener) {
        if (closed) {
            return;
        }
        listeners.remove(listener);
        // The callback is unregistered once the last listener leaves, and the next addListener
        // registers it again.
        if (listeners.isEmpty() && listening) {
            preferences.unregisterOnSharedPreferenceChangeListener(this);
            listening = false;
        }
    }

    @Override
    public synchronized void putJsonArray(@NonNull String key, @NonNull JsonMap value) {
        if (closed) {
            return;
        }
        // The map is stored as its toString text, matching how putJsonObject stores its value.
        preferences.edit().putString(key, value.toString()).apply();
    }

}
