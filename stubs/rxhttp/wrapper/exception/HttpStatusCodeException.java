// Stand-in for RxHttp's HttpStatusCodeException (rxhttp library, not served): an HTTP status outside 200..299.
package rxhttp.wrapper.exception;

import java.io.IOException;

import okhttp3.Response;

/**
 * getLocalizedMessage() gives the reason phrase here; RxHttp's returns the status code as text.
 */
public class HttpStatusCodeException extends IOException {
    private final int statusCode;
    private final String requestUrl;
    private final String result;

    public HttpStatusCodeException(Response response, String result) {
        super(response.message());
        this.statusCode = response.code();
        this.requestUrl = response.request().url().toString();
        this.result = result;
    }

    public int getStatusCode() { return statusCode; }
    public String getRequestUrl() { return requestUrl; }
    public String getResult() { return result; }

    @Override
    public String toString() {
        return getClass().getName() + ": " + statusCode + " " + getMessage() + " " + requestUrl + "\n" + result;
    }
}
