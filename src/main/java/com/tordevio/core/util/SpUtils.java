package com.tordevio.core.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;

import com.tordevio.core.FobApp;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A tool that helps using {@link android.content.SharedPreferences}.
 */
@SuppressLint("ApplySharedPref")
public final class SpUtils {

    /**
     * Each instance wraps exactly one preferences file for its whole lifetime.
     */
    private SharedPreferences preferences;

    /**
     * The cache is keyed by file name only; the mode is not part of the key. Inserts happen under
     * the SpUtils class lock.
     */
    private static final Map<String, SpUtils> instances = new ConcurrentHashMap<>();

    /**
     * Get default instance of SpUtils.
     *
     * @return SpUtils's default instance.
     */
    public static SpUtils getDefault() {
        // An empty name is treated as blank, so the default instance is the "spUtils" file.
        return getInstance("", Context.MODE_PRIVATE);
    }

    /**
     * Get a SpUtils instance with given mode.
     *
     * @return the SpUtils instance with given mode.
     */
    public static SpUtils getWithMode(int mode) {
        // The mode takes effect only if this is the first request for the "spUtils" file.
        // Otherwise the cached instance is returned unchanged.
        return getInstance("", mode);
    }

    /**
     * Get a SpUtils instance with given name.
     *
     * @return the SpUtils instance with given name.
     */
    public static SpUtils getByName(String name) {
        return getInstance(name, Context.MODE_PRIVATE);
    }

    /**
     * Get a SpUtils instance with given name and mode.
     *
     * @return the SpUtils instance with given name and mode.
     */
    public static SpUtils getInstance(String name, int mode) {
        // Null, empty and whitespace-only names all map to the same "spUtils" file.
        if (isBlank(name)) {
            name = "spUtils";
        }
        SpUtils instance = instances.get(name);
        if (null == instance) {
            synchronized (SpUtils.class) {
                // The second lookup under the lock keeps two racing threads from each creating and
                // storing an instance for one name.
                instance = instances.get(name);
                if (null == instance) {
                    // The mode is applied only here. A later call with the same name but a
                    // different mode gets this same instance.
                    instance = new SpUtils(name, mode);
                    instances.put(name, instance);
                }
            }
        }
        return instance;
    }

    /**
     * @param s String
     * @return <tt>true</tt> if string is null or consisted of all <i>whitespace</i> characters.
     */
    private static boolean isBlank(final String s) {
        if (s == null) {
            return true;
        }
        // An empty string skips the loop and counts as blank.
        for (int i = 0, len = s.length(); i < len; ++i) {
            if (!Character.isWhitespace(s.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    private SpUtils(String name) {
        preferences = FobApp.getAppContext().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /**
     * Constructor for SpUtils.
     *
     * @param name The desired preferences file. If a preferences file by this name does not exist, it will be created
     *             by {@link Context#getSharedPreferences(String, int)} when data is
     *             saved to the SharedPreferences object.
     * @param mode Operating mode. Use 0 or {@link Context#MODE_PRIVATE} for the
     *             default operation, {@link Context#MODE_WORLD_READABLE}
     *             and {@link Context#MODE_WORLD_WRITEABLE} to control permissions.
     */
    private SpUtils(String name, int mode) {
        // FobApp.getAppContext() must already return a context when the first instance for a name
        // is created.
        preferences = FobApp.getAppContext().getSharedPreferences(name, mode);
    }

    /**
     * Save a {@code long} value to preference.
     *
     * @param key   The name to save.
     * @param value The value to save.
     * @param sync  Saves the given value synchronously immediately if {@code true} (calls
     *              {@link android.content.SharedPreferences.Editor#commit()}), and asynchronously if {@code false} (calls
     *              {@link android.content.SharedPreferences.Editor#apply()}).
     * @see android.content.SharedPreferences.Editor#putLong(String, long)
     */
    public void putLong(@NonNull String key, long value, boolean sync) {
        // With sync, commit blocks the caller until the write finishes, and its boolean result is
        // not returned. Without sync, apply returns at once and writes in the background.
        if (sync) {
            preferences.edit().putLong(key, value).commit();
        } else {
            preferences.edit().putLong(key, value).apply();
        }
    }

    /**
     * Save a string value to preference.
     *
     * @param key   The name to save.
     * @param value The value to save.
     */
    public void putString(@NonNull String key, String value) {
        // The overloads without a sync flag all use the asynchronous apply path.
        putString(key, value, false);
    }

    /**
     * Save a string value to preference.
     *
     * @param key   The name to save.
     * @param value The value to save.
     * @param sync  Saves the given value synchronously immediately if {@code true} (calls
     *              {@link android.content.SharedPreferences.Editor#commit()}), and asynchronously if {@code false} (calls
     *              {@link android.content.SharedPreferences.Editor#apply()}).
     */
    public void putString(@NonNull String key, String value, boolean sync) {
        if (sync) {
            preferences.edit().putString(key, value).commit();
        } else {
            preferences.edit().putString(key, value).apply();
        }
    }

    /**
     * Save a set of strings to preference.
     *
     * @param key The name to save.
     * @param set The value to save.
     */
    public void putStringSet(@NonNull String key, Set<String> set) {
        putStringSet(key, set, false);
    }

    /**
     * Save a set of strings to preference.
     *
     * @param key  The name to save.
     * @param set  The value to save.
     * @param sync Saves the given value synchronously immediately if {@code true} (calls
     *             {@link android.content.SharedPreferences.Editor#commit()}), and asynchronously if {@code false} (calls
     *             {@link android.content.SharedPreferences.Editor#apply()}).
     */
    public void putStringSet(@NonNull String key, Set<String> set, boolean sync) {
        if (sync) {
            // Stores the given set under key, replacing any earlier value for that key.
            preferences.edit().putStringSet(key, set).commit();
        } else {
            preferences.edit().putStringSet(key, set).apply();
        }
    }

    /**
     * Save a boolean value to preference.
     *
     * @param key     The name to save.
     * @param enabled The value to save.
     */
    public void putBoolean(@NonNull String key, boolean enabled) {
        putBoolean(key, enabled, false);
    }

    /**
     * Save a boolean value to preference.
     *
     * @param key     The name to save.
     * @param enabled The value to save.
     * @param sync    Saves the given value synchronously immediately if {@code true} (calls
     *                {@link android.content.SharedPreferences.Editor#commit()}), and asynchronously if {@code false} (calls
     *                {@link android.content.SharedPreferences.Editor#apply()}).
     */
    public void putBoolean(@NonNull String key, boolean enabled, boolean sync) {
        if (sync) {
            preferences.edit().putBoolean(key, enabled).commit();
        } else {
            preferences.edit().putBoolean(key, enabled).apply();
        }
    }


    /**
     * Remove a value from preference.
     *
     * @param key The name to remove.
     */
    public void remove(@NonNull String key) {
        // Removing a key that is not present leaves the file unchanged.
        remove(key, false);
    }

    /**
     * Remove a value from preference.
     *
     * @param key  The name to remove.
     * @param sync Saves the given value synchronously immediately if {@code true} (calls
     *             {@link android.content.SharedPreferences.Editor#commit()}), and asynchronously if {@code false} (calls
     *             {@link android.content.SharedPreferences.Editor#apply()}).
     */
    public void remove(@NonNull String key, boolean sync) {
        // Follows the same commit-or-apply choice as the put methods.
        if (sync) {
            preferences.edit().remove(key).commit();
        } else {
            preferences.edit().remove(key).apply();
        }
    }


    /**
     * Remove all saved values from preference.
     */
    public void clear() {
        clear(false);
    }

    /**
     * Remove all saved values from preference.
     *
     * @param sync Saves the given value synchronously immediately if {@code true} (calls
     *             {@link android.content.SharedPreferences.Editor#commit()}), and asynchronously if {@code false} (calls
     *             {@link android.content.SharedPreferences.Editor#apply()}).
     */
    public void clear(boolean sync) {
        // Removes every key in this one file; other named instances are not affected.
        if (sync) {
            preferences.edit().clear().commit();
        } else {
            preferences.edit().clear().apply();
        }
    }

    /**
     * Returns true if this preference exists, otherwise false.
     *
     * @param key The name to check exists.
     * @return {@code true} if this preference exists, otherwise {@code false}.
     */
    public boolean contains(@NonNull String key) {
        // True for any stored type, so it can tell a stored default-looking value apart from a
        // missing key.
        return preferences.contains(key);
    }

    /**
     * Returns a map containing all preferences.
     *
     * @return a map containing all preferences.
     */
    public Map<String, ?> getAll() {
        // This is the live SharedPreferences view, so callers must not modify the returned map.
        return preferences.getAll();
    }

    /**
     * Returns the saved boolean value associated with the given name, or {@code false} if no mapping of the desired
     * type exists for the given name.
     *
     * @param key The name to query.
     * @return the saved boolean value associated with the given name, or {@code false} if no mapping of the desired
     * type exists for the given name.
     */
    public boolean getBoolean(@NonNull String key) {
        // A missing key and a stored false both return false; use contains() to tell them apart.
        return getBoolean(key, false);
    }


    /**
     * Returns the saved boolean value associated with the given name. The <tt>defaultValue</tt> parameter is returned
     * if no mapping of the desired type exists for the given name.
     *
     * @param key          The name to query.
     * @param defaultValue The value to return if no mapping of the desired type exists for the given name.
     * @return the saved boolean value associated with the given name. The <tt>defaultValue</tt> parameter is returned
     * if no mapping of the desired type exists for the given name.
     */
    public boolean getBoolean(@NonNull String key, boolean defaultValue) {
        // If a different type is stored under key, SharedPreferences throws ClassCastException.
        // The typed getters below behave the same way.
        return preferences.getBoolean(key, defaultValue);
    }

    /**
     * Returns the saved <tt>float</tt> value associated with the given name, or {@code -1.0f}
     * if no mapping of the desired type exists for the given name.
     *
     * @param key The name to query.
     * @return the saved <tt>float</tt> value associated with the given name, or {@code -1.0f} if no mapping
     * of the desired type exists for the given name.
     */
    public float getFloat(@NonNull String key) {
        // A stored -1.0f cannot be told apart from a missing key here.
        return getFloat(key, -1.0f);
    }


    /**
     * Returns the saved <tt>float</tt> value associated with the given name. The <tt>defaultValue</tt> parameter is
     * returned if no mapping of the desired type exists for the given name.
     *
     * @param key          The name to query.
     * @param defaultValue The value to return if no mapping of the desired type exists for the given name.
     * @return the saved <tt>float</tt> value associated with the given name. The <tt>defaultValue</tt> parameter is
     * returned if no mapping of the desired type exists for the given name.
     */
    public float getFloat(@NonNull String key, float defaultValue) {
        return preferences.getFloat(key, defaultValue);
    }

    /**
     * Returns the saved <tt>int</tt> value associated with the given name, or {@code -1}
     * if no mapping of the desired type exists for the given name.
     *
     * @param key The name to query.
     * @return the saved <tt>int</tt> value associated with the given name, or {@code -1} if no
     * mapping of the desired type exists for the given name.
     */
    public int getInt(@NonNull String key) {
        // A stored -1 cannot be told apart from a missing key here.
        return getInt(key, -1);
    }

    /**
     * Returns the saved <tt>int</tt> value associated with the given name. The <tt>defaultValue</tt> parameter is
     * returned if no mapping of the desired type exists for the given name.
     *
     * @param key          The name to query.
     * @param defaultValue The value to return if no mapping of the desired type exists for the given name.
     * @return the saved <tt>int</tt> value associated with the given name. The <tt>defaultValue</tt> parameter is
     * returned if no mapping of the desired type exists for the given name.
     */
    public int getInt(@NonNull String key, int defaultValue) {
        return preferences.getInt(key, defaultValue);
    }

    /**
     * Returns the saved <tt>long</tt> value associated with the given name, or {@code -1} if
     * no mapping of the desired type exists for the given name.
     *
     * @param key the name to query.
     * @return the saved <tt>long</tt> value associated with the given name, or {@code -1} if
     * no mapping of the desired type exists for the given name.
     */
    public long getLong(@NonNull String key) {
        // A stored -1 cannot be told apart from a missing key here.
        return getLong(key, -1);
    }


    /**
     * Returns the saved <tt>long</tt> value associated with the given name. The <tt>defaultValue</tt> parameter is
     * returned if no mapping of the desired type exists for the given name.
     *
     * @param key          The name to query.
     * @param defaultValue The value to return if no mapping of the desired type exists for the given name.
     * @return the saved <tt>long</tt> value associated with the given name. The <tt>defaultValue</tt> parameter is
     * returned if no mapping of the desired type exists for the given name.
     */
    public long getLong(@NonNull String key, long defaultValue) {
        return preferences.getLong(key, defaultValue);
    }

    /**
     * Returns the saved <tt>string</tt> value associated with the given name, or an empty string if no
     * mapping of the desired type exists for the given name.
     *
     * @param key The name to query.
     * @return the saved <tt>string</tt> value associated with the given name, or an empty string if no
     * mapping of the desired type exists for the given name.
     */
    public String getString(@NonNull String key) {
        // A stored empty string cannot be told apart from a missing key here.
        return getString(key, "");
    }


    /**
     * Returns the saved <tt>string</tt> value associated with the given name. The <tt>defaultValue</tt> parameter is
     * returned if no mapping of the desired type exists for the given name.
     *
     * @param key          The name to query.
     * @param defaultValue The value to return if no mapping of the desired type exists for the given name.
     * @return the saved <tt>string</tt> value associated with the given name. The <tt>defaultValue</tt> parameter is
     * returned if no mapping of the desired type exists for the given name.
     */
    public String getString(@NonNull String key, String defaultValue) {
        return preferences.getString(key, defaultValue);
    }

    /**
     * Returns the saved <tt>String Set</tt> value associated with the given name, or an empty set
     * if no mapping of the desired type exists for the given name.
     *
     * @param key The name to query.
     * @return the saved <tt>String Set</tt> value associated with the given name, or an empty set
     * if no mapping of the desired type exists for the given name.
     */
    public Set<String> getStringSet(@NonNull String key) {
        // The default is an immutable empty set, so adding to the result of a missing key throws.
        return getStringSet(key, Collections.emptySet());
    }

    /**
     * Returns the saved <tt>String Set</tt> value associated with the given name. The <tt>defaultValue</tt>
     * parameter is returned if no mapping of the desired type exists for the given name.
     *
     * @param key           The name to query.
     * @param defaultValues The value to return if no mapping of the desired type exists for the given name.
     * @return the saved <tt>String Set</tt> value associated with the given name. The <tt>defaultValue</tt>
     * parameter is returned if no mapping of the desired type exists for the given name.
     */
    public Set<String> getStringSet(@NonNull String key, Set<String> defaultValues) {
        // SharedPreferences requires callers not to modify the set it returns.
        return preferences.getStringSet(key, defaultValues);
    }

    /**
     * Save a {@code float} value to preference.
     *
     * @param key   The name to save.
     * @param value The value to save.
     * @see android.content.SharedPreferences.Editor#putFloat(String, float)
     */
    public void putFloat(@NonNull String key, float value) {
        // Uses the asynchronous apply path.
        putFloat(key, value, false);
    }

    /**
     * Save a {@code float} value to preference.
     *
     * @param key   The name to save.
     * @param value The value to save.
     * @param sync  Saves the given value synchronously immediately if {@code true} (calls
     *              {@link android.content.SharedPreferences.Editor#commit()}), and asynchronously if {@code false} (calls
     *              {@link android.content.SharedPreferences.Editor#apply()}).
     * @see android.content.SharedPreferences.Editor#putFloat(String, float)
     */
    public void putFloat(@NonNull String key, float value, boolean sync) {
        if (sync) {
            preferences.edit().putFloat(key, value).commit();
        } else {
            preferences.edit().putFloat(key, value).apply();
        }
    }


    /**
     * Save an {@code int} value to preference.
     *
     * @param key   The name to save.
     * @param value The value to save.
     * @see android.content.SharedPreferences.Editor#putInt(String, int)
     */
    public void putInt(@NonNull String key, int value) {
        // Uses the asynchronous apply path.
        putInt(key, value, false);
    }

    /**
     * Save an {@code int} value to preference.
     *
     * @param key   The name to save.
     * @param value The value to save.
     * @param sync  Saves the given value synchronously immediately if {@code true} (calls
     *              {@link android.content.SharedPreferences.Editor#commit()}), and asynchronously if {@code false} (calls
     *              {@link android.content.SharedPreferences.Editor#apply()}).
     * @see android.content.SharedPreferences.Editor#putInt(String, int)
     */
    public void putInt(@NonNull String key, int value, boolean sync) {
        if (sync) {
            preferences.edit().putInt(key, value).commit();
        } else {
            preferences.edit().putInt(key, value).apply();
        }
    }

    /**
     * Save a {@code long} value to preference.
     *
     * @param key   The name to save.
     * @param value The value to save.
     * @see android.content.SharedPreferences.Editor#putLong(String, long)
     */
    public void putLong(@NonNull String key, long value) {
        // Uses the asynchronous apply path.
        putLong(key, value, false);
    }

}
