package proxy;

import android.content.Context;

import androidx.annotation.Nullable;

import app.connect.model.ConnectSession;

import java.net.Proxy;
import java.util.List;

/**
 * A local proxy that other parts of the app can route their own requests through.
 */
public interface ProxyConnector {
    boolean isConnected(Context context);

    /**
     * Null while not connected.
     */
    @Nullable
    List<Proxy> getProxies(Context context);

    void connect(Context context, ConnectSession data);

    void disconnect(Context context);
}
