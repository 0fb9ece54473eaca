// Stand-in for RxHttp's GsonConverter (rxhttp library, not served): reads a body with Gson.
package rxhttp.wrapper.converter;

import com.google.gson.Gson;

import java.io.IOException;
import java.lang.reflect.Type;

import okhttp3.ResponseBody;
import rxhttp.wrapper.callback.IConverter;
import rxhttp.wrapper.utils.GsonUtil;

public class GsonConverter implements IConverter {
    private final Gson gson;

    private GsonConverter(Gson gson) {
        this.gson = gson;
    }

    public static GsonConverter create() {
        return new GsonConverter(GsonUtil.buildGson());
    }

    /**
     * This stub ignores needDecodeResult, unlike RxHttp's GsonConverter, which passes the body
     * text through the configured result decoder first when it is true.
     */
    @Override
    public <T> T convert(ResponseBody body, Type type, boolean needDecodeResult) throws IOException {
        try {
            String text = body.string();
            if (type == String.class) {
                @SuppressWarnings("unchecked") T t = (T) text;
                return t;
            }
            return gson.fromJson(text, type);
        } finally {
            body.close();
        }
    }
}
