/*
 * Read-only view of a named configuration: nullable maps of payloads and typed payloads, a list of
 * flags and string settings, where a typed payload adds a type to its list of strings.
 */
package app.connect.model;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;
import java.util.Map;

public interface ConfigSource {
    @Nullable
    Map<String, Payload> getPayloads();

    @Nullable
    List<String> getFlags();

    @NonNull
    String getName();

    @Nullable
    Map<String, TypedPayload> getTypedPayloads();

    @Nullable
    Map<String, String> getSettings();

    interface Payload {
        List<String> getPayload();
    }

    interface TypedPayload extends Payload {
        String getType();
    }
}
