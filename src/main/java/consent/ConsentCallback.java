package consent;

import androidx.annotation.NonNull;
import androidx.annotation.d1_2;
import androidx.annotation.d_2;

/**
 * Receives the consent result; the consent passed in must not be null.
 */
@d_2
public interface ConsentCallback {

    @d1_2
    void onConsent(@NonNull Consent consent);
}
