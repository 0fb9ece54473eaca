/*
 * Contract for a controller that reports whether reward ads are available or showing, is set up
 * through init, and loads reward videos, tickets, reward ads and interstitials. It exposes
 * available time as LiveData<Long> and is torn down through cleanup. The nested classes are small
 * value holders for load options, ad events and reward results. The int constants are implicitly
 * public static final.
 */
package reward;

import android.content.Context;
import android.os.Bundle;

import androidx.lifecycle.LiveData;

import com.melnovio.common.ad.AdHolders;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public interface RewardAdController {

    boolean isAvailable();

    boolean isShowing();

    void init(Context context, String adsId, boolean wantPlayTension);

    void loadRewardVideo(String vid, AdHolders.AdLoadParams adLoadParams, String scope, int width);

    void loadRewardTicket(String ref, LoadOptions opts, String scope, String block, int width);

    void loadRewardAd(String scope, AdHolders.AdLoadParams adLoadParams, LoadOptions opts, String ref, int width);

    LiveData<Long> getAvailableTimeData();

    void cleanup();

    void loadInterstitialAd(String type, AdHolders.RequestHolder request, LoadOptions opts, String ref, String block, int width);

    void releaseTicket(String ref);

    /**
     * Both flags are final, so the options passed to a load call cannot change afterwards.
     */
    class LoadOptions {

        public final boolean fallbackOk;
        public final boolean rwInter;

        public LoadOptions(boolean isFallbackOk, boolean isRwInter) {
            this.fallbackOk = isFallbackOk;
            this.rwInter = isRwInter;
        }
    }

    class AdEvent {

        public final int type;
        /**
         * The Bundle is stored by reference, not copied, so later changes made to it are visible
         * through this field.
         */
        public final Bundle state;

        public AdEvent(int type, Bundle state) {
            this.type = type;
            this.state = state;
        }
    }

    /**
     * The constructor's rewardToken argument is stored in label.
     */
    class RewardDetail {

        public final String label;
        public final Object payload;
        public final long rewardTimeMs;
        /**
         * This is the only mutable field; it starts as false and stays so until the holder's user
         * sets it.
         */
        public boolean rewarded;

        public RewardDetail(String rewardToken, long rewardTimeMs, Object payload) {
            this.rewarded = false;
            this.label = rewardToken;
            this.rewardTimeMs = rewardTimeMs;
            this.payload = payload;
        }
    }

    class RewardInfo {

        public final String rewardToken;
        public final long rewardTimeMs;

        /**
         * Leaves rewardToken null, so callers must allow for results that have no token.
         */
        public RewardInfo(long rewardTimeMs) {
            this(null, rewardTimeMs);
        }

        public RewardInfo(String rewardToken, long rewardTimeMs) {
            this.rewardToken = rewardToken;
            this.rewardTimeMs = rewardTimeMs;
        }
    }

    int TYPE_1 = 1;
    int TYPE_2 = 2;
    int TYPE_3 = 3;
    int TYPE_4 = 4;

    /**
     * SOURCE retention means the annotation is dropped after compilation, but its constants stay
     * usable as ordinary static final ints.
     */
    @Retention(RetentionPolicy.SOURCE)
    @interface AdKind {
        int KIND_1 = 1;
        int KIND_2 = 2;
        int KIND_3 = 3;
    }
}
