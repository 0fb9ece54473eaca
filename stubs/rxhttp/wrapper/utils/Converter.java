// Stand-in for RxHttp's Converter (rxhttp library, not served): checks the status, then converts the body with the request's converter.
package rxhttp.wrapper.utils;

import java.io.IOException;
import java.lang.reflect.Type;

import okhttp3.Response;
import okhttp3.ResponseBody;
import rxhttp.RxHttpPlugins;
import rxhttp.wrapper.callback.IConverter;
import rxhttp.wrapper.exception.HttpStatusCodeException;
import rxhttp.wrapper.exception.ParseException;

public class Converter {
    public static <R> R convert(Response response, Type type) throws IOException {
        ResponseBody body = response.body();
        if (body == null) {
            throw new ParseException(String.valueOf(response.code()), "ResponseBody is null", response);
        }
        if (!response.isSuccessful()) {
            throw new HttpStatusCodeException(response, body.string());
        }
        IConverter converter = response.request().tag(IConverter.class);
        if (converter == null) converter = RxHttpPlugins.getConverter();
        try {
            // True is always passed for decoding here, while RxHttp passes the request's
            // decoder-enabled setting.
            return converter.convert(body, type, true);
        } catch (RuntimeException e) {
            throw new ParseException(String.valueOf(response.code()), e.getMessage(), response);
        }
    }
}
