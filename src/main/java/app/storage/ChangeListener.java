package app.storage;

import androidx.annotation.NonNull;
import androidx.annotation.AnyThread;
import androidx.annotation.WorkerThread;

/**
 * A generic change listener for {@link KeyValueStore} objects.
 *
 */
@AnyThread
public interface ChangeListener {

    /**
     * Fired each time the {@link KeyValueStore} is changed
     *
     * @param store The {@link KeyValueStore}
     * @param key   The key thats changed.
     */
    @WorkerThread
    void onChanged(@NonNull KeyValueStore store, @NonNull String key);

}
