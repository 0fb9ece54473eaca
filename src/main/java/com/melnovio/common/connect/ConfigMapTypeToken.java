/*
 * Gson type token for Map<String, Object> that keeps a ConnectManager reference; it registers the
 * map deserializer.
 */
package com.melnovio.common.connect;

import com.google.gson.reflect.TypeToken;

import java.util.Map;

class ConfigMapTypeToken extends TypeToken<Map<String, Object>> {
    final ConnectManager owner;

    ConfigMapTypeToken(final ConnectManager owner) {
        super();
        this.owner = owner;
    }
}
