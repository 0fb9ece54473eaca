/*
 * Wraps one shared Gson instance. Both fromJson overloads end in a catch that turns a parse
 * failure into null, and the three extra names forward to the Type overload.
 */
package com.tordevio.core.util;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

/**
 * JSON through Gson. A text that is empty or does not parse gives null.
 */
public final class JsonUtils {
    /**
     * One Gson serves every call, since a Gson instance can be shared across threads.
     */
    private static final Gson gson = new Gson();

    public static String toJson(Object object) {
        return gson.toJson(object);
    }

    public static <T> T fromJson(String json, Class<T> clazz) {
        try {
            // JsonSyntaxException is a JsonParseException, so malformed text also returns null
            // rather than throwing.
            return gson.fromJson(json, clazz);
        } catch (JsonParseException e) {
            return null;
        }
    }

    /**
     * Used for generic targets, such as a list of a given element type, which a Class cannot
     * express.
     */
    public static <T> T fromJson(String json, Type type) {
        try {
            return gson.fromJson(json, type);
        } catch (JsonParseException e) {
            return null;
        }
    }

    public static <T> T fromJsonType(String json, Type type) {
        return fromJson(json, type);
    }

    public static <T> T fromJsonOfType(String json, Type type) {
        return fromJson(json, type);
    }

    public static <T> T parseJson(String json, Type type) {
        return fromJson(json, type);
    }
}
