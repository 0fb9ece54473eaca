/*
 * Implements JsonMap on top of a single org.json JSONObject, with nearly every method synchronized
 * on the wrapper. Reads go through optRaw, which passes the stored value through
 * JsonConverter.fromJson. Writes go through putRaw, which converts with JsonConverter.toJson and
 * turns any exception into a false return. Bulk operations wrap the other map's JSONObject in a
 * temporary wrapper so they can read it with optRaw while iterating its keys. Instances come from
 * create, wrap, parse or parseOr, and wrap keeps the given object rather than copying it, so
 * changes are shared both ways.
 */
package json;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

import annotations.Contract;
import util.JsonConverter;

@androidx.annotation.AnyThread
public final class JsonObjectWrapper implements JsonMap {

    /**
     * Backing object; getJson hands out this same instance, so outside code can change it without
     * taking this wrapper's lock.
     */
    private final JSONObject json;

    /**
     * Stores the reference as given; no copy is made.
     */
    private JsonObjectWrapper(JSONObject object) {
        this.json = object;
    }

    /**
     * Not synchronized itself; every caller holds this wrapper's lock, except temporary wrappers
     * built over another map's JSONObject. A missing key gives null from opt and is returned as
     * null without conversion.
     */
    @Nullable
    private Object optRaw(String key) {
        Object o = json.opt(key);
        if (o == null) {
            return null;
        } else {
            return JsonConverter.fromJson(o);
        }
    }

    /**
     * Any exception from conversion or from put, such as an invalid value, is swallowed and
     * reported as false, leaving the key unchanged.
     */
    private boolean putRaw(String key, @Nullable Object value) {
        try {
            json.put(key, JsonConverter.toJson(value));
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    @NonNull
    @Contract(" -> new")
    public static JsonMap create() {
        return new JsonObjectWrapper(new JSONObject());
    }

    @NonNull
    @Contract("_ -> new")
    public static JsonMap wrap(@NonNull JSONObject json) {
        return new JsonObjectWrapper(json);
    }

    @NonNull
    @Contract("_ -> new")
    public static JsonMap parse(@NonNull String json) {
        // Never returns null, because createOnError is true; unparsable text yields an empty map.
        return parseOr(json, true);
    }

    @Nullable
    @Contract("_, true -> new")
    public static JsonMap parseOr(@NonNull String json, boolean createOnError) {
        JSONObject object = null;
        try {
            // Parse failures are ignored here and handled by the branch below.
            object = new JSONObject(json);
        } catch (Exception ignored) {

        }
        if (object != null) {
            return wrap(object);
        } else if (createOnError) {
            return create();
        } else {
            return null;
        }
    }

    @Override
    public synchronized void merge(@NonNull JsonMap from) {
        // from may be any JsonMap, so its JSONObject is wrapped to reuse optRaw; from's own lock
        // is not taken.
        JsonObjectWrapper o = new JsonObjectWrapper(from.getJson());
        Iterator<String> it = o.json.keys();
        while (it.hasNext()) {
            String key = it.next();
            Object val = o.optRaw(key);
            if (val == null) {
                continue;
            }
            // When the converted value is a JSONObject and this map already holds an object under
            // the same key, the incoming entries are copied into the existing child with putAll.
            // The child's other keys are kept, but grandchildren are replaced rather than merged
            // further. In every other case the value overwrites the key.
            if (val instanceof JSONObject) {
                JsonMap childNode = getObject(key, false);
                if (childNode != null) {
                    JSONObject newChild = (JSONObject) val;
                    childNode.putAll(JsonObjectWrapper.wrap(newChild));
                    continue;
                }
            }
            putRaw(key, val);
        }
    }

    @Override
    @Nullable
    @Contract(pure = true, value = "_, true -> !null")
    public synchronized JsonValue getValue(@NonNull String key, boolean ifAbsent) {
        Object o = optRaw(key);
        // With ifAbsent true, a missing key still produces a JsonValue built from null instead of
        // returning null.
        if (o == null && !ifAbsent) {
            return null;
        }
        return JsonValues.fromObject(o);
    }

    @Override
    @NonNull
    @Contract(pure = true)
    public synchronized JSONObject getJson() {
        return json;
    }

    @Override
    public synchronized void removeAll() {
        // Deletes through the live key iterator, emptying the backing object in place so holders
        // of getJson see an empty object.
        Iterator<String> it = json.keys();
        while (it.hasNext()) {
            it.next();
            it.remove();
        }
    }

    @Override
    public synchronized boolean setNull(@NonNull String key) {
        // Stores the JsonValues.NULL marker through the normal conversion path.
        return putRaw(key, JsonValues.NULL);
    }

    @Override
    @Contract(pure = true)
    public synchronized boolean isNull(@NonNull String key) {
        Object val = optRaw(key);
        // Reports true for a missing key as well as for the NULL marker, which is compared by
        // identity.
        return (val == null || val == JsonValues.NULL);
    }

    @Override
    @Contract(pure = true)
    public synchronized boolean containsAll(@NonNull JsonMap then) {
        // Every key of then must be present here with a matching value. An empty then therefore
        // gives true, and a key whose value converts to null gives false.
        JsonObjectWrapper o = new JsonObjectWrapper(then.getJson());
        Iterator<String> it = o.json.keys();
        while (it.hasNext()) {
            String key = it.next();
            Object val = o.optRaw(key);
            if (val == null) {
                return false;
            }
            if (!matches(key, val)) {
                return false;
            }
        }
        return true;
    }

    @Override
    @Contract(pure = true)
    public synchronized boolean matches(@NonNull String key, @NonNull Object value) {
        Object val = optRaw(key);
        // If the expected value is a JsonValue, the stored value is wrapped the same way first so
        // isEqual compares like with like.
        return JsonConverter.isEqual(value, (value instanceof JsonValue) ? JsonValues.fromObject(val) : val);
    }


    @Override
    @NonNull
    @Contract(pure = true)
    public synchronized JsonMap copy() {
        // Deep copy by serialising and reparsing, so the result shares no nested objects with this
        // map.
        return JsonObjectWrapper.parse(json.toString());
    }

    @Override
    @NonNull
    @Contract(pure = true)
    public synchronized JsonMap difference(@NonNull JsonMap then) {
        // Collects the entries of then that are new or differ here. Keys present only in this map
        // never appear. For example, with this holding a and b and then holding a and c, c is
        // reported, b is not, and a only if its values fail to match.
        JsonObjectWrapper diff = new JsonObjectWrapper(new JSONObject());
        JsonObjectWrapper o = new JsonObjectWrapper(then.getJson());
        Iterator<String> it = o.json.keys();
        while (it.hasNext()) {
            String key = it.next();
            Object val = o.optRaw(key);
            if (val == null || matches(key, val)) {
                continue;
            }
            diff.putRaw(key, val);
        }
        return diff;
    }

    @Override
    @Contract(pure = true)
    public synchronized int length() {
        return json.length();
    }

    @Override
    @Contract(pure = true)
    public synchronized boolean has(@NonNull String key) {
        return json.has(key);
    }

    @Override
    public synchronized boolean remove(@NonNull String key) {
        // True only when a value was stored under the key.
        return json.remove(key) != null;
    }

    @Override
    @Nullable
    @Contract(pure = true, value = "_, true -> !null")
    public synchronized JsonArray2 getArray(@NonNull String key, boolean ifAbsent) {
        return JsonConverter.getArray(optRaw(key), ifAbsent);
    }

    @Override
    @Nullable
    @Contract(pure = true, value = "_,!null -> !null")
    public synchronized JsonArray2 optArray(@NonNull String key, @Nullable JsonArray2 def) {
        return JsonConverter.optArray(optRaw(key), def);
    }

    @Override
    public synchronized boolean putArray(@NonNull String key, @NonNull JsonArray2 value) {
        return putRaw(key, value);
    }

    @Override
    @Nullable
    @Contract(pure = true, value = "_, true -> !null")
    public synchronized JsonMap getObject(@NonNull String key, boolean ifAbsent) {
        return JsonConverter.getObject(optRaw(key), ifAbsent);
    }

    @Override
    @Nullable
    @Contract(pure = true, value = "_,!null -> !null")
    public synchronized JsonMap optObject(@NonNull String key, @Nullable JsonMap def) {
        return JsonConverter.optObject(optRaw(key), def);
    }

    @Override
    public synchronized boolean putObject(@NonNull String key, @NonNull JsonMap value) {
        return putRaw(key, value);
    }

    @NonNull
    @Override
    public synchronized JsonValue asValue() {
        return JsonValues.fromMap(this);
    }

    @Override
    public synchronized boolean putValue(@NonNull String key, @NonNull JsonValue value) {
        // Stores the JsonValue's raw content, not the wrapper object.
        return putRaw(key, value.rawValue());
    }

    @Override
    @Nullable
    @Contract(pure = true, value = "_,!null -> !null")
    public synchronized Long optLong(@NonNull String key, @Nullable Long def) {
        return JsonConverter.optLong(optRaw(key), def);
    }

    @Override
    public synchronized boolean putLong(@NonNull String key, long value) {
        return putRaw(key, value);
    }

    @Override
    public synchronized boolean putString(@NonNull String key, @NonNull String value) {
        return putRaw(key, value);
    }

    @Override
    public synchronized boolean putBoolean(@NonNull String key, boolean value) {
        return putRaw(key, value);
    }

    @Override
    public synchronized boolean putInt(@NonNull String key, int value) {
        return putRaw(key, value);
    }

    @Override
    @NonNull
    @Contract(pure = true)
    public synchronized List<String> keys() {
        // Returns a snapshot in the backing object's iteration order; later changes to the map do
        // not affect the list.
        List<String> keys = new ArrayList<>();
        Iterator<String> it = json.keys();
        while (it.hasNext()) {
            keys.add(it.next());
        }
        return keys;
    }

    @Override
    @Nullable
    @Contract(pure = true, value = "_,!null -> !null")
    public synchronized Float optFloat(@NonNull String key, @Nullable Float def) {
        return JsonConverter.optFloat(optRaw(key), def);
    }

    @Override
    @Nullable
    @Contract(pure = true, value = "_,!null -> !null")
    public synchronized Integer optInt(@NonNull String key, @Nullable Integer def) {
        return JsonConverter.optInt(optRaw(key), def);
    }

    @Override
    @Nullable
    @Contract(pure = true, value = "_,!null -> !null")
    public synchronized Double optDouble(@NonNull String key, @Nullable Double def) {
        return JsonConverter.optDouble(optRaw(key), def);
    }

    @Override
    public synchronized boolean putDouble(@NonNull String key, double value) {
        return putRaw(key, value);
    }

    @Override
    public synchronized boolean putFloat(@NonNull String key, float value) {
        return putRaw(key, value);
    }

    @Override
    public synchronized void putAll(@NonNull JsonMap from) {
        JsonObjectWrapper o = new JsonObjectWrapper(from.getJson());
        Iterator<String> it = o.json.keys();
        while (it.hasNext()) {
            String key = it.next();
            Object val = o.optRaw(key);
            if (val == null) {
                continue;
            }
            putRaw(key, val);
        }
    }

    @Override
    @Nullable
    @Contract(pure = true, value = "_,!null -> !null")
    public synchronized String getString(@NonNull String key, @Nullable String def) {
        return JsonConverter.optString(optRaw(key), def);
    }

    @Override
    @Nullable
    @Contract(pure = true, value = "_,!null -> !null")
    public synchronized Boolean getBoolean(@NonNull String key, @Nullable Boolean def) {
        return JsonConverter.optBoolean(optRaw(key), def);
    }

    @Override
    @NonNull
    @Contract(pure = true)
    public synchronized String toString() {
        String val = json.toString();
        // Guards the non-null contract with an empty-object fallback.
        return val == null ? "{}" : val;
    }

    @Override
    @NonNull
    @Contract(pure = true)
    public synchronized String toPrettyString() {
        try {
            // Indents by two spaces; if the backing object cannot be rendered, the catch below
            // returns an empty object.
            String val = json.toString(2);
            //unescape forward slashes
            val = val.replace("\\/", "/");
            return val;
        } catch (Exception e) {
            return "{}";
        }
    }

    @Override
    @Contract(pure = true, value = "null -> false")
    public boolean equals(@Nullable Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        JsonObjectWrapper o = (JsonObjectWrapper) obj;
        List<String> keys;
        List<Object> values = new ArrayList<>();
        synchronized (this) {
            keys = keys();
            for (String key : keys) {
                values.add(optRaw(key));
            }
        }
        // With equal key counts, every key of this matching a value in o means both maps hold the
        // same key set.
        if (keys.size() != o.length()) {
            return false;
        }
        if (keys.isEmpty()) {
            return true;
        }
        for (int i = 0; i < keys.size(); i++) {
            String key = keys.get(i);
            Object val = values.get(i);
            // A key whose value converts to null makes the maps unequal, even if o has the same
            // null.
            if (val == null) {
                return false;
            }
            if (!o.matches(key, val)) {
                return false;
            }
        }
        return true;
    }

    @Override
    @Contract(pure = true)
    public synchronized int hashCode() {
        // Sums only the key hashes, ignoring values and order. Equal maps share key sets and so
        // get equal hashes, while maps with the same keys but different values collide.
        int hash = 0;
        Iterator<String> it = json.keys();
        while (it.hasNext()) {
            hash += it.next().hashCode();
        }
        return hash;
    }
}
