// Stand-in for RxHttp's FormParam (rxhttp library, not served): a form or multipart body.
package rxhttp.wrapper.param;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import rxhttp.wrapper.entity.KeyValuePair;

public class FormParam extends AbstractParam<FormParam> {
    private final List<KeyValuePair> bodyParam = new ArrayList<>();
    private final List<KeyValuePair> files = new ArrayList<>();
    private boolean multiForm;

    public FormParam(String url, Method method) {
        super(url, method);
    }

    @Override
    public FormParam add(String key, Object value) {
        bodyParam.add(new KeyValuePair(key, value));
        return this;
    }

    public FormParam addFile(String key, File file) {
        files.add(new KeyValuePair(key, file));
        return this;
    }

    public FormParam setMultiForm() {
        multiForm = true;
        return this;
    }

    @Override
    protected String buildCacheKey() {
        StringBuilder key = new StringBuilder(super.buildCacheKey());
        for (KeyValuePair pair : rxhttp.wrapper.utils.CacheUtil.excludeCacheKey(bodyParam)) {
            key.append('&').append(pair.getKey()).append('=').append(pair.getValue());
        }
        return key.toString();
    }

    @Override
    public RequestBody getRequestBody() {
        if (multiForm || !files.isEmpty()) {
            MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM);
            for (KeyValuePair pair : bodyParam) {
                builder.addFormDataPart(pair.getKey(), String.valueOf(pair.getValue()));
            }
            for (KeyValuePair pair : files) {
                File file = (File) pair.getValue();
                // Every file is sent as application/octet-stream here, while RxHttp picks the
                // media type from the file name.
                builder.addFormDataPart(pair.getKey(), file.getName(),
                        RequestBody.create(file, MediaType.parse("application/octet-stream")));
            }
            if (bodyParam.isEmpty() && files.isEmpty()) {
                return new FormBody.Builder().build();
            }
            return builder.build();
        }
        FormBody.Builder builder = new FormBody.Builder();
        for (KeyValuePair pair : bodyParam) {
            builder.add(pair.getKey(), String.valueOf(pair.getValue()));
        }
        return builder.build();
    }
}
