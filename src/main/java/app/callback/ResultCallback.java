/*
 * Delivers a non-null result string through one method annotated for the UI thread.
 */
package app.callback;

import androidx.annotation.NonNull;
import androidx.annotation.UiThread;
import androidx.annotation.AnyThread;

@AnyThread
public interface ResultCallback {
    @UiThread
    void onResult(@NonNull String result);
}
