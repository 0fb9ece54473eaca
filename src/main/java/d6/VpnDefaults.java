/*
 * Static fallback bodies that a ClashProvider can call, passing itself as the argument.
 */
package d6;

import android.app.Application;

import app.connect.model.ConnectSession;

import com.melnovio.common.connect.entity.BoostInfo;

/**
 * The shared behaviour of ClashProvider that a core may hand on to.
 */
public final class VpnDefaults {
    private VpnDefaults() {
    }

    public static boolean isEnabled(ClashProvider provider) {
        // Returns false whatever provider is passed, and isPrepared below does the same.
        return false;
    }

    public static String serverHost(ClashProvider provider) {
        // The current boost is preferred, and the config's first boost is used otherwise. With
        // neither, or with a null config, the result is null.
        BoostInfo boost = provider.getCurrentBoost();
        if (boost == null) {
            ConnectSession config = provider.getConfig();
            boost = config == null ? null : config.getFirstBoost();
        }
        return boost == null ? null : boost.server;
    }

    public static String describe(ClashProvider provider) {
        // Gives text such as "SomeCore{state=2}", built from the runtime simple class name and
        // getState().
        return provider.getClass().getSimpleName() + "{state=" + provider.getState() + "}";
    }

    public static boolean isPrepared(ClashProvider provider) {
        return false;
    }

    public static void init(ClashProvider provider, Application application, boolean isMainProcess, Class<?> AMainService, Class<?> BMainService, Object preloader) {
    }
}
