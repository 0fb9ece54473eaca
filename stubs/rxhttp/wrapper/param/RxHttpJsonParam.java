// Stand-in for RxHttp's generated RxHttpJsonParam (rxhttp library, not served).
package rxhttp.wrapper.param;

public class RxHttpJsonParam extends RxHttp<JsonParam, RxHttpJsonParam> {
    public RxHttpJsonParam(JsonParam param) {
        super(param);
    }
}
