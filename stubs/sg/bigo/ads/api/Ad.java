// Stand-in for the Bigo Ads SDK: a load succeeds unless the slot id is empty; a show reports opened, impression, reward and closed.
package sg.bigo.ads.api;

import android.os.Handler;
import android.os.Looper;

/** A loaded full-screen ad: show() reports opened, impression, reward (rewarded ads only), closed. */
public abstract class Ad {
    private static final long EXPIRE_MS = 60 * 60 * 1000L;

    private final long loadedAt = System.currentTimeMillis();
    private AdInteractionListener listener;
    private boolean destroyed;

    public void setAdInteractionListener(AdInteractionListener listener) {
        this.listener = listener;
    }

    public boolean isExpired() {
        return destroyed || System.currentTimeMillis() - loadedAt > EXPIRE_MS;
    }

    public void destroy() {
        destroyed = true;
        listener = null;
    }

    public void show() {
        new Handler(Looper.getMainLooper()).post(() -> {
            AdInteractionListener current = listener;
            if (current == null) {
                return;
            }
            current.onAdOpened();
            current.onAdImpression();
            if (current instanceof RewardAdInteractionListener) {
                ((RewardAdInteractionListener) current).onAdRewarded();
            }
            current.onAdClosed();
        });
    }
}
