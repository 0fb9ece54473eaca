// Stand-in for the Bigo Ads SDK: a load succeeds unless the slot id is empty; a show reports opened, impression, reward and closed.
package sg.bigo.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import sg.bigo.ads.api.AdConfig;

public class BigoAdSdk {
    public static void initialize(Context context, AdConfig config, InitListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener != null) {
                listener.onInitialized();
            }
        });
    }

    public static void setUserConsent(Context context, ConsentOptions option, boolean consent) {
    }

    public interface InitListener {
        void onInitialized();
    }
}
