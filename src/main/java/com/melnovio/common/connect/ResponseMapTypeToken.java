/*
 * Gson type token for Map<String, Object> that keeps a ConnectManager reference; it parses the
 * smartun response body.
 */
package com.melnovio.common.connect;

import com.google.gson.reflect.TypeToken;

import java.util.Map;

class ResponseMapTypeToken extends TypeToken<Map<String, Object>> {
    final ConnectManager owner;

    ResponseMapTypeToken(final ConnectManager owner) {
        super();
        this.owner = owner;
    }
}
