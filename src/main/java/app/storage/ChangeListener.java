package app.storage;

import androidx.annotation.NonNull;
import androidx.annotation.d_2;
import androidx.annotation.f1_2;

/**
 * A generic change listener for {@link KeyValueStore} objects.
 *
 */
@d_2
public interface ChangeListener {

    /**
     * Fired each time the {@link KeyValueStore} is changed
     *
     * @param store The {@link KeyValueStore}
     * @param key   The key thats changed.
     */
    @f1_2
    void onChanged(@NonNull KeyValueStore store, @NonNull String key);

}
