// Stand-in for RxHttp's LogUtil (rxhttp library, not served): logs a failed request.
package rxhttp.wrapper.utils;

import android.util.Log;

public class LogUtil {
    public static void log(String url, Throwable throwable) {
        Log.e("RxHttp", url, throwable);
    }
}
