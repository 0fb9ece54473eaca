// Stand-in for the Clash service's tracked-proxy report (not served): JSON with the proxy name.
package track;

import org.json.JSONException;
import org.json.JSONObject;

public final class TrackInfo {
    public static final Companion Companion = new Companion();

    private final String name;

    private TrackInfo(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public static final class Companion {
        public TrackInfo parse(String value) throws JSONException {
            return new TrackInfo(new JSONObject(value).optString("name", null));
        }
    }
}
