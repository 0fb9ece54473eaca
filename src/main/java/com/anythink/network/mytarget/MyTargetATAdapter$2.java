/*
 * Receives the myTarget NativeBannerAd load result for one request and turns it into a
 * CustomNativeAd for the owning adapter's mLoadListener, choosing the wrapper class from the type
 * string captured at construction. A failed load reports the SDK's message instead. Click and show
 * callbacks are ignored here.
 */
package com.anythink.network.mytarget;

import android.content.Context;

import androidx.annotation.NonNull;

import com.anythink.nativead.unitgroup.api.CustomNativeAd;
import com.my.target.nativeads.NativeBannerAd;
import com.my.target.nativeads.banners.NativeBanner;

final class MyTargetATAdapter$2 implements NativeBannerAd.NativeBannerAdListener {
    final /* synthetic */ MyTargetATAdapter this$0;
    final /* synthetic */ String val$type;
    final /* synthetic */ Context val$context;

    MyTargetATAdapter$2(MyTargetATAdapter myTargetATAdapter, String str, Context context) {
        this.this$0 = myTargetATAdapter;
        this.val$type = str;
        this.val$context = context;
    }

    @Override // com.my.target.nativeads.NativeBannerAd.NativeBannerAdListener
    public final void onLoad(@NonNull NativeBanner nativeBanner, @NonNull NativeBannerAd nativeBannerAd) {
        // Stays 65535 unless the string matches exactly: "3" (hash 51) gives 0 and "4" (hash 52)
        // gives 1. The equals checks keep other strings with the same hash out.
        char c = 65535;
        String str = this.val$type;
        int hashCode = str.hashCode();
        if (hashCode != 51) {
            if (hashCode == 52 && str.equals("4")) {
                c = 1;
            }
        } else if (str.equals("3")) {
            c = 0;
        }
        // Type "3" uses the express rendering, anything else the self-rendered banner ad
        CustomNativeAd mYTargetATNativeBannerExpressAd = c != 0 ? new MyTargetATNativeBannerAd(this.val$context, nativeBannerAd) : new MyTargetATNativeBannerExpressAd(this.val$context, nativeBannerAd);
        // If no listener is set at this point, the result is dropped.
        if (this.this$0.mLoadListener != null) {
            this.this$0.mLoadListener.onAdCacheLoaded(mYTargetATNativeBannerExpressAd);
        }
    }

    @Override // com.my.target.nativeads.NativeBannerAd.NativeBannerAdListener
    public final void onNoAd(@NonNull String s, @NonNull NativeBannerAd nativeBannerAd) {
        if (this.this$0.mLoadListener != null) {
            // The error carries an empty code plus the SDK's reason text.
            this.this$0.mLoadListener.onAdLoadError("", s);
        }
    }

    /**
     * MyTargetATNativeBannerAd installs its own listener that reports clicks and shows, so nothing
     * is needed here for that wrapper.
     */
    @Override // com.my.target.nativeads.NativeBannerAd.NativeBannerAdListener
    public final void onClick(@NonNull NativeBannerAd nativeBannerAd) {
    }

    @Override // com.my.target.nativeads.NativeBannerAd.NativeBannerAdListener
    public final void onShow(@NonNull NativeBannerAd nativeBannerAd) {
    }
}
