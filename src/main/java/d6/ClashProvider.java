/*
 * Lists what a VPN core exposes to the app. Setup goes through init and bind, session data through
 * attachConfig and getConfig, plus start, stop and state reads. VpnDefaults supplies shared bodies
 * for several of these methods.
 */
package d6;

import android.app.Application;
import android.content.Context;

import androidx.annotation.Nullable;

import app.connect.model.ConnectSession;

import com.melnovio.common.connect.entity.BoostInfo;
import com.melnovio.common.connect.vpn.VpnMessages;

/**
 * A VPN core: takes a profile, starts and stops its service and reports its state.
 */
public interface ClashProvider {
    boolean isEnabled();

    int getLocalPort();

    @Nullable
    String getServerHost();

    void start();

    String describe();

    void attachConfig(String flowId, ConnectSession config);

    int getState();

    void bind(Context context);

    boolean isPrepared();

    ConnectSession getConfig();

    void reset();

    void init(Application application, boolean isMainProcess, Class<?> AMainService, Class<?> BMainService, Object preloader);

    boolean isRunning(Context context);

    void onPause();

    void onResume();

    VpnMessages.BoostStatus getStatus();

    void onDelegateChanged(ClashProvider wrapped);

    BoostInfo getCurrentBoost();

    void clearConfig();

    void unbind(Context context);

    boolean stop();
}
