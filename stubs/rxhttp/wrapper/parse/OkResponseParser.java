// Stand-in for RxHttp's OkResponseParser (rxhttp library, not served): wraps a parser's result with the raw response.
package rxhttp.wrapper.parse;

import java.io.IOException;

import okhttp3.Response;
import rxhttp.wrapper.entity.OkResponse;

public class OkResponseParser<T> implements Parser<OkResponse<T>> {
    private final Parser<T> parser;

    public OkResponseParser(Parser<T> parser) {
        this.parser = parser;
    }

    @Override
    public OkResponse<T> onParse(Response response) throws IOException {
        T body = parser.onParse(response);
        return new OkResponse<>(response, body, null);
    }
}
