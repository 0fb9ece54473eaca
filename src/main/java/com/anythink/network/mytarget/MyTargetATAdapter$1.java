/*
 * Receives the myTarget NativeAd load result for one request, wraps the loaded NativeAd in a
 * CustomNativeAd chosen by the captured type string, and hands it to the owning adapter's
 * mLoadListener. A failed load goes to the same listener with the SDK's reason text. The type and
 * context are fixed at construction, so each request needs its own instance. Click, show and video
 * callbacks do nothing here.
 */
package com.anythink.network.mytarget;

import android.content.Context;

import androidx.annotation.NonNull;

import com.anythink.nativead.unitgroup.api.CustomNativeAd;
import com.my.target.nativeads.NativeAd;
import com.my.target.nativeads.banners.NativePromoBanner;

final class MyTargetATAdapter$1 implements NativeAd.NativeAdListener {
    /**
     * Owning adapter; its mLoadListener is read when each callback fires, so a listener set or
     * cleared after construction still takes effect.
     */
    final /* synthetic */ MyTargetATAdapter this$0;
    final /* synthetic */ String val$type;
    final /* synthetic */ Context val$context;

    MyTargetATAdapter$1(MyTargetATAdapter myTargetATAdapter, String str, Context context) {
        this.this$0 = myTargetATAdapter;
        this.val$type = str;
        this.val$context = context;
    }

    @Override // com.my.target.nativeads.NativeAd.NativeAdListener
    public final void onLoad(@NonNull NativePromoBanner nativePromoBanner, @NonNull NativeAd nativeAd) {
        // Stays 65535 unless the string matches exactly: "1" has hash 49 and passes equals, giving
        // c = 0, while "2" has hash 50 and gives c = 1. The equals check rejects other strings
        // that share those hashes.
        char c = 65535;
        String str = this.val$type;
        int hashCode = str.hashCode();
        if (hashCode != 49) {
            if (hashCode == 50 && str.equals("2")) {
                c = 1;
            }
        } else if (str.equals("1")) {
            c = 0;
        }
        // Type "1" uses the express rendering, anything else the self-rendered native ad
        CustomNativeAd mYTargetATNativeExpressAd = c != 0 ? new MyTargetATNativeAd(this.val$context, nativeAd) : new MyTargetATNativeExpressAd(this.val$context, nativeAd);
        // With no listener set, the wrapper is built but nothing receives it.
        if (this.this$0.mLoadListener != null) {
            this.this$0.mLoadListener.onAdCacheLoaded(mYTargetATNativeExpressAd);
        }
    }

    @Override // com.my.target.nativeads.NativeAd.NativeAdListener
    public final void onNoAd(@NonNull String s, @NonNull NativeAd nativeAd) {
        if (this.this$0.mLoadListener != null) {
            // The error code is left empty; only the SDK's message string reaches the listener.
            this.this$0.mLoadListener.onAdLoadError("", s);
        }
    }

    @Override // com.my.target.nativeads.NativeAd.NativeAdListener
    public final void onClick(@NonNull NativeAd nativeAd) {
    }

    @Override // com.my.target.nativeads.NativeAd.NativeAdListener
    public final void onShow(@NonNull NativeAd nativeAd) {
    }

    @Override // com.my.target.nativeads.NativeAd.NativeAdListener
    public final void onVideoComplete(@NonNull NativeAd nativeAd) {
    }

    @Override // com.my.target.nativeads.NativeAd.NativeAdListener
    public final void onVideoPause(@NonNull NativeAd nativeAd) {
    }

    @Override // com.my.target.nativeads.NativeAd.NativeAdListener
    public final void onVideoPlay(@NonNull NativeAd nativeAd) {
    }
}
