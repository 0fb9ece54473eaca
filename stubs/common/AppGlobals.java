// Stand-in for Clash for Android's application holder (not served).
package common;

import android.app.Application;
import android.content.Context;

public final class AppGlobals {
    public static final AppGlobals INSTANCE = new AppGlobals();

    private volatile Application application;

    public static void init(Application application) {
        INSTANCE.application = application;
    }

    public Context getContext() {
        return application;
    }
}
