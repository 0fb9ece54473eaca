/*
 * The opt and as readers are lenient: the integer, float and double readers all go through
 * optNumber, which accepts numbers and numeric strings, and every reader returns def instead of
 * throwing. getArray, getObject and their opt forms wrap a JSONArray or JSONObject found as a raw
 * value, while the parse and as forms start from text. toJson goes the other way, and toJsonMap
 * with convert builds new maps from Java maps and bundles, recursing when deep is set.
 */
package util;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import json.JsonArray;
import json.JsonArray2;
import json.JsonMap;
import json.JsonObjectWrapper;
import json.JsonValue;
import json.JsonValues;

/**
 * Conversions between plain Java values and the json package: reading a raw value as a given
 * type (falling back to a default when it is of another type), and turning values into what a
 * JSONObject stores.
 */
public final class JsonConverter {

    private JsonConverter() {
    }

    /**
     * A raw value read from a JSONObject, as the json package hands it on.
     */
    @Nullable
    public static Object fromJson(@Nullable Object o) {
        return o;
    }

    /**
     * The form a JSONObject stores: maps and arrays of the json package give their backing
     * objects, a JsonValue its raw value, null the JSON null.
     */
    @NonNull
    public static Object toJson(@Nullable Object value) {
        // Java null becomes the JSON null marker.
        if (value == null) {
            return JsonValues.NULL;
        }
        if (value instanceof JsonMap) {
            return ((JsonMap) value).getJson();
        }
        if (value instanceof JsonArray2) {
            return ((JsonArray2) value).getJson();
        }
        if (value instanceof JsonValue) {
            // Recurses because a JsonValue may hold null, which must also become the JSON null.
            return toJson(((JsonValue) value).rawValue());
        }
        return value;
    }

    /**
     * Numbers are equal by value, objects and arrays by content.
     */
    public static boolean isEqual(@Nullable Object a, @Nullable Object b) {
        // Unwrapped only when both sides are JsonValues; a JsonValue compared against a raw value
        // goes through the JsonValue's own equals.
        if (a instanceof JsonValue && b instanceof JsonValue) {
            a = ((JsonValue) a).rawValue();
            b = ((JsonValue) b).rawValue();
        }
        if (a == b) {
            return true;
        }
        if (a == null || b == null) {
            return false;
        }
        if (a instanceof Number && b instanceof Number) {
            // Compares as doubles, so Integer 1 equals Double 1.0.
            return ((Number) a).doubleValue() == ((Number) b).doubleValue();
        }
        // Raw objects and arrays are wrapped so that equals runs on the wrapper types rather than
        // on JSONObject identity.
        if (a instanceof JSONObject) {
            a = JsonObjectWrapper.wrap((JSONObject) a);
        }
        if (b instanceof JSONObject) {
            b = JsonObjectWrapper.wrap((JSONObject) b);
        }
        if (a instanceof JSONArray) {
            a = JsonArray.wrap((JSONArray) a);
        }
        if (b instanceof JSONArray) {
            b = JsonArray.wrap((JSONArray) b);
        }
        return a.equals(b);
    }

    @Nullable
    public static String optString(@Nullable Object value, @Nullable String def) {
        if (value instanceof String) {
            return (String) value;
        }
        // Numbers and booleans give their toString text, so 3 gives "3"; objects, arrays and the
        // JSON null give def.
        if (value instanceof Number || value instanceof Boolean) {
            return value.toString();
        }
        return def;
    }

    @Nullable
    public static Boolean optBoolean(@Nullable Object value, @Nullable Boolean def) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof String) {
            // Case-insensitive, so "TRUE" gives true; any other string, and any number, gives def.
            if ("true".equalsIgnoreCase((String) value)) {
                return true;
            }
            if ("false".equalsIgnoreCase((String) value)) {
                return false;
            }
        }
        return def;
    }

    @Nullable
    private static Double optNumber(@Nullable Object value) {
        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        }
        if (value instanceof String) {
            try {
                // A string like "1e3" parses to 1000.0; text that does not parse falls through to
                // null.
                return Double.parseDouble((String) value);
            } catch (NumberFormatException ignored) {
            }
        }
        return null;
    }

    @Nullable
    public static Long optLong(@Nullable Object value, @Nullable Long def) {
        // Long and Integer skip the double step, so large longs keep every digit; a Long above
        // 2^53 would otherwise be rounded.
        if (value instanceof Long || value instanceof Integer) {
            return ((Number) value).longValue();
        }
        Double number = optNumber(value);
        // Other numbers and numeric strings truncate toward zero: "7.9" gives 7 and "-7.9" gives
        // -7.
        return number == null ? def : Long.valueOf(number.longValue());
    }

    @Nullable
    public static Integer optInt(@Nullable Object value, @Nullable Integer def) {
        Double number = optNumber(value);
        // Double to int truncates and saturates: "3.9" gives 3 and "3000000000" gives
        // Integer.MAX_VALUE.
        return number == null ? def : Integer.valueOf(number.intValue());
    }

    @Nullable
    public static Float optFloat(@Nullable Object value, @Nullable Float def) {
        Double number = optNumber(value);
        return number == null ? def : Float.valueOf(number.floatValue());
    }

    @Nullable
    public static Double optDouble(@Nullable Object value, @Nullable Double def) {
        Double number = optNumber(value);
        return number == null ? def : number;
    }

    /**
     * The as readers are plain aliases of the opt readers.
     */
    @Nullable
    public static String asString(@Nullable Object value, @Nullable String def) {
        return optString(value, def);
    }

    @Nullable
    public static Boolean asBoolean(@Nullable Object value, @Nullable Boolean def) {
        return optBoolean(value, def);
    }

    @Nullable
    public static Long asLong(@Nullable Object value, @Nullable Long def) {
        return optLong(value, def);
    }

    @Nullable
    public static Integer asInteger(@Nullable Object value, @Nullable Integer def) {
        return optInt(value, def);
    }

    @Nullable
    public static Float asFloat(@Nullable Object value, @Nullable Float def) {
        return optFloat(value, def);
    }

    /**
     * A JSONArray as an array; anything else gives an empty array when ifAbsent is true, else null.
     */
    @Nullable
    public static JsonArray2 getArray(@Nullable Object value, boolean ifAbsent) {
        if (value instanceof JSONArray) {
            return JsonArray.wrap((JSONArray) value);
        }
        // A JSONArray already wrapped in a JsonArray2 is not a JSONArray, so it also takes this
        // branch.
        return ifAbsent ? JsonArray.create() : null;
    }

    @Nullable
    public static JsonArray2 optArray(@Nullable Object value, @Nullable JsonArray2 def) {
        JsonArray2 array = getArray(value, false);
        return array == null ? def : array;
    }

    @Nullable
    public static JsonArray optJsonArray(@Nullable Object value) {
        // Unlike optArray, an existing JsonArray passes through as itself.
        return value instanceof JSONArray ? JsonArray.wrap((JSONArray) value)
                : value instanceof JsonArray ? (JsonArray) value : null;
    }

    /**
     * A JSONObject as a map; anything else gives an empty map when ifAbsent is true, else null.
     */
    @Nullable
    public static JsonMap getObject(@Nullable Object value, boolean ifAbsent) {
        if (value instanceof JSONObject) {
            return JsonObjectWrapper.wrap((JSONObject) value);
        }
        return ifAbsent ? JsonObjectWrapper.create() : null;
    }

    @Nullable
    public static JsonMap optObject(@Nullable Object value, @Nullable JsonMap def) {
        JsonMap map = getObject(value, false);
        return map == null ? def : map;
    }

    @Nullable
    public static JsonMap optJsonMap(@Nullable Object value) {
        // Checks JsonMap first so an already-wrapped map is returned as is; getObject alone would
        // reject it.
        return value instanceof JsonMap ? (JsonMap) value : getObject(value, false);
    }

    @Nullable
    public static JsonMap optJsonObject(@Nullable Object value, @Nullable JsonMap def) {
        JsonMap map = optJsonMap(value);
        return map == null ? def : map;
    }

    /**
     * JSON object text as a map, or def when it is missing or does not parse.
     */
    @Nullable
    public static JsonMap asJsonMap(@Nullable String json, @Nullable JsonMap def) {
        // Parses non-strictly so that a failed parse can fall back to def.
        JsonMap map = json == null ? null : JsonObjectWrapper.parseOr(json, false);
        return map == null ? def : map;
    }

    @Nullable
    public static JsonArray2 asJsonArray2(@Nullable String json, @Nullable JsonArray2 def) {
        JsonArray2 array = json == null ? null : JsonArray.parseOr(json, false);
        return array == null ? def : array;
    }

    /**
     * With strict true the result is never null: missing or unparseable text gives an empty map.
     */
    @Nullable
    public static JsonMap parseJsonMap(@Nullable String json, boolean strict) {
        if (json == null) {
            // Missing text with strict set gives an empty map, the same result as a failed strict
            // parse.
            return strict ? JsonObjectWrapper.create() : null;
        }
        return JsonObjectWrapper.parseOr(json, strict);
    }

    @Nullable
    public static JsonArray2 parseJsonArray2(@Nullable String json, boolean strict) {
        if (json == null) {
            // Same rule as parseJsonMap, applied to arrays.
            return strict ? JsonArray.create() : null;
        }
        return JsonArray.parseOr(json, strict);
    }

    /**
     * A map, bundle or JSONObject as a new map; with deep, nested maps, bundles and collections
     * are turned into JSON objects and arrays too.
     */
    @NonNull
    public static JsonMap toJsonMap(@Nullable Object source, boolean deep) {
        // Always a fresh map; a source of any other type, null included, leaves it empty.
        JsonMap map = JsonObjectWrapper.create();
        if (source instanceof JSONObject) {
            // JSON sources go through putAll, with deep ignored.
            map.putAll(JsonObjectWrapper.wrap((JSONObject) source));
        } else if (source instanceof JsonMap) {
            map.putAll((JsonMap) source);
        } else if (source instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) source).entrySet()) {
                // Keys become text through String.valueOf, so a null key is stored as "null"; each
                // value passes through convert and then through toJson inside fromObject.
                map.putValue(String.valueOf(entry.getKey()), JsonValues.fromObject(convert(entry.getValue(), deep)));
            }
        } else if (source instanceof Bundle) {
            Bundle bundle = (Bundle) source;
            for (String key : bundle.keySet()) {
                // Bundle keys are already strings; values go the same way as map values.
                map.putValue(key, JsonValues.fromObject(convert(bundle.get(key), deep)));
            }
        }
        return map;
    }

    @Nullable
    private static Object convert(@Nullable Object value, boolean deep) {
        // Without deep, nested maps, bundles and collections are handed on unchanged, for toJson
        // to store as they are.
        if (!deep) {
            return value;
        }
        if (value instanceof Map || value instanceof Bundle) {
            return toJsonMap(value, true);
        }
        if (value instanceof Collection) {
            JSONArray array = new JSONArray();
            for (Object item : (Collection<?>) value) {
                // Each item is converted first and then turned into its stored form, so a nested
                // map enters the array as its backing JSONObject and a null item as the JSON null.
                array.put(toJson(convert(item, true)));
            }
            return array;
        }
        return value;
    }

    @NonNull
    public static <T> List<T> copyList(@NonNull List<T> list) {
        // Locks the list itself, the same lock a Collections.synchronizedList uses, so the copy
        // does not see a half-done change; the copy is shallow.
        synchronized (list) {
            return new ArrayList<>(list);
        }
    }
}
