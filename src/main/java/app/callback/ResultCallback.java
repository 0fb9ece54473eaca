package app.callback;

import androidx.annotation.NonNull;
import androidx.annotation.d1_2;
import androidx.annotation.d_2;

@d_2
public interface ResultCallback {
    /**
     * Implementations always receive a non-null result string.
     */
    @d1_2
    void onResult(@NonNull String result);
}
