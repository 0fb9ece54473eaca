// Stand-in for the Clash service's component registry (not served): the app components the service points at.
package components;

import android.app.Application;
import android.content.ComponentName;

public final class ComponentRegistry {
    public static final ComponentRegistry INSTANCE = new ComponentRegistry();

    private volatile ComponentName service;
    private volatile ComponentName callback;

    public void register(Application application, ComponentName service, ComponentName callback) {
        this.service = service;
        this.callback = callback;
    }
}
