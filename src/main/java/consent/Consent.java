/*
 * Consent state that can be read from any thread and turned into a JSON object.
 */
package consent;

import androidx.annotation.NonNull;
import androidx.annotation.AnyThread;

import org.json.JSONObject;

@AnyThread
public interface Consent {

    @NonNull JSONObject toJson();

    boolean getGdprApplies();
}
