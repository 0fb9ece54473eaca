// Stand-in for RxHttp's OkResponse (rxhttp library, not served): the raw OkHttp response with its parsed body.
package rxhttp.wrapper.entity;

import okhttp3.Response;
import okhttp3.ResponseBody;

public class OkResponse<T> {
    private final Response rawResponse;
    private final T body;
    private final ResponseBody errorBody;

    public OkResponse(Response rawResponse, T body, ResponseBody errorBody) {
        this.rawResponse = rawResponse;
        this.body = body;
        this.errorBody = errorBody;
    }

    public T body() { return body; }
    public ResponseBody errorBody() { return errorBody; }
    public int code() { return rawResponse.code(); }
    public boolean isSuccessful() { return rawResponse.isSuccessful(); }
    public Response raw() { return rawResponse; }
}
