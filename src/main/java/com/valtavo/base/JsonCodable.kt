/*
 * Converts between objects and JSON text with Gson; decoding returns null for null input or text
 * Gson cannot parse.
 */
package com.valtavo.base

import android.os.RemoteException
import com.google.gson.Gson
import com.google.gson.JsonParseException

class JsonCodable {
    companion object {
        /**
         * Reified T supplies the target class at the call site, so decodeWith<Foo>(text) needs no
         * class argument.
         */
        inline fun <reified T: Any> decodeWith(json: String?): T? = json?.let {
            try {
                Gson().fromJson(json, T::class.java)
            } catch (e: JsonParseException) {
                e.toString()
                null
            }
        }

        fun <T> encode(obj: T): String? =
            try {
                Gson().toJson(obj)
            } catch (e: RemoteException) {
                e.toString()
                null
            }
    }
}
