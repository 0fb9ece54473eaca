/*
 * Immutable Consent that holds a single flag saying whether GDPR applies. Instances come from
 * none(), of(boolean) or fromJson, since both constructors are private. toJson writes the flag
 * under the key "consentGdprApplies", and fromJson reads the same key, so a value written by one
 * can be read back by the other. Because nothing changes after construction, an instance can be
 * shared across threads.
 */
package consent;

import androidx.annotation.NonNull;
import androidx.annotation.AnyThread;

import annotations.Contract;

import json.JsonMap;
import json.JsonObjectWrapper;

import org.json.JSONObject;

@AnyThread
public final class GdprConsent implements Consent {

    private final boolean gdprApplies;

    /**
     * Used by none(): the flag is false, which is the same as of(false).
     */
    private GdprConsent() {
        this.gdprApplies = false;
    }

    private GdprConsent(boolean gdprApplies) {
        this.gdprApplies = gdprApplies;
    }

    @NonNull
    @Contract(" -> new")
    public static Consent none() {
        return new GdprConsent();
    }

    @NonNull
    @Contract(pure = true, value = "_ -> new")
    public static Consent of(boolean gdprApplies) {
        return new GdprConsent(gdprApplies);
    }

    @NonNull
    @Contract("_ -> new")
    public static Consent fromJson(@NonNull JsonMap jsonMap) {
        // When the key is absent, the flag falls back to false, so an empty map gives the same
        // result as none().
        boolean gdprApplies = jsonMap.getBoolean("consentGdprApplies", Boolean.FALSE);
        return new GdprConsent(gdprApplies);
    }

    @Override
    @NonNull
    @Contract(pure = true)
    public JSONObject toJson() {
        // Each call builds a new map, so the JSON object returned is never shared between calls.
        JsonMap jsonMap = JsonObjectWrapper.create();
        jsonMap.putBoolean("consentGdprApplies", gdprApplies);
        return jsonMap.getJson();
    }

    @Override
    @Contract(pure = true)
    public boolean getGdprApplies() {
        return gdprApplies;
    }
}
