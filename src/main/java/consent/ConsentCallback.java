/*
 * Receives a Consent result; implementations run onConsent on the UI thread.
 */
package consent;

import androidx.annotation.NonNull;
import androidx.annotation.UiThread;
import androidx.annotation.AnyThread;

@AnyThread
public interface ConsentCallback {

    @UiThread
    void onConsent(@NonNull Consent consent);
}
