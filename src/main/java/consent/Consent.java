package consent;

import androidx.annotation.NonNull;
import androidx.annotation.d_2;

import org.json.JSONObject;

/**
 * Consent state that can be written to JSON and queried for GDPR.
 */
@d_2
public interface Consent {

    @NonNull JSONObject toJson();

    boolean getGdprApplies();
}
