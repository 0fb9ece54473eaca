// Stand-in for RxHttp's AbstractParam (rxhttp library, not served).
package rxhttp.wrapper.param;

import java.util.List;

import rxhttp.wrapper.entity.KeyValuePair;

public abstract class AbstractParam<P extends AbstractParam<P>> extends Param<P> {
    protected AbstractParam(String url, Method method) {
        super(url, method);
    }

    public List<KeyValuePair> getQueryParam() {
        return queryParam;
    }

    public List<KeyValuePair> getPaths() {
        return paths;
    }
}
