// Stand-in for RxHttp's generated RxHttpFormParam (rxhttp library, not served).
package rxhttp.wrapper.param;

import java.io.File;
import java.util.List;

public class RxHttpFormParam extends RxHttp<FormParam, RxHttpFormParam> {
    public RxHttpFormParam(FormParam param) {
        super(param);
    }

    public RxHttpFormParam setMultiForm() {
        param.setMultiForm();
        return this;
    }

    public RxHttpFormParam addFile(String key, File file) {
        param.addFile(key, file);
        return this;
    }

    public RxHttpFormParam addFiles(String key, List<? extends File> files) {
        for (File file : files) {
            param.addFile(key, file);
        }
        return this;
    }
}
