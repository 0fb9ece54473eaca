// Stand-in for RxHttp's CacheReadFailedException (rxhttp library, not served).
package rxhttp.wrapper.exception;

import java.io.IOException;

public class CacheReadFailedException extends IOException {
    public CacheReadFailedException(String message) {
        super(message);
    }
}
