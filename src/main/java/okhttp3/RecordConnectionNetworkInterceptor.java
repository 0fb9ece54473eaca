package okhttp3;

import androidx.annotation.NonNull;

import java.io.IOException;

/**
 * Keeps the address each connection went to in the request's Addons, when it asks for it.
 */
public class RecordConnectionNetworkInterceptor implements Interceptor {
    @NonNull
    @Override
    public Response intercept(@NonNull Chain chain) throws IOException {
        Request request = chain.request();
        Addons addons = request.tag(Addons.class);
        Connection connection = chain.connection();
        if (addons != null && addons.isRecordAddress() && connection != null) {
            addons.setAddress(connection.route().socketAddress());
        }
        return chain.proceed(request);
    }
}
