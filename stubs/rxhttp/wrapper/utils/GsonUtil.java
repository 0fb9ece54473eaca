// Stand-in for RxHttp's GsonUtil (rxhttp library, not served).
package rxhttp.wrapper.utils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public class GsonUtil {
    public static Gson buildGson() {
        return new GsonBuilder().disableHtmlEscaping().create();
    }
}
