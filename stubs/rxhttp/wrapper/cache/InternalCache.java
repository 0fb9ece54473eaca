// Stand-in for RxHttp's InternalCache (rxhttp library, not served).
package rxhttp.wrapper.cache;

import java.io.IOException;

import okhttp3.Request;
import okhttp3.Response;

public interface InternalCache {
    Response get(Request request, String key) throws IOException;

    Response put(Response response, String key) throws IOException;

    void remove(String key) throws IOException;

    void removeAll() throws IOException;
}
