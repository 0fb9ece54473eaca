/*
 * Adapts a loaded myTarget NativeBannerAd to the CustomNativeAd model. The constructor installs a
 * listener that turns the SDK's show and click callbacks into impression and click notifications.
 * It then copies the icon URL, title, description, call-to-action text and interaction type from
 * the banner, plus the star rating for store ads. prepare later registers the host view and its
 * clickable views with the SDK, so those callbacks can fire for what the user sees.
 */
package com.anythink.network.mytarget;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import androidx.annotation.NonNull;

import com.anythink.nativead.api.ATNativePrepareInfo;
import com.anythink.nativead.unitgroup.api.CustomNativeAd;
import com.my.target.nativeads.NativeBannerAd;
import com.my.target.nativeads.banners.NativeBanner;

import java.util.List;

public class MyTargetATNativeBannerAd extends CustomNativeAd {
    Context context;
    NativeBannerAd nativeBannerAd;

    public MyTargetATNativeBannerAd(Context context, NativeBannerAd nativeBannerAd) {
        this.context = context;
        this.nativeBannerAd = nativeBannerAd;
        // onLoad and onNoAd are left empty, so only show and click events pass from this listener
        // to the framework.
        nativeBannerAd.setListener(new NativeBannerAd.NativeBannerAdListener() {
            @Override // com.my.target.nativeads.NativeBannerAd.NativeBannerAdListener
            public final void onLoad(@NonNull NativeBanner nativeBanner, @NonNull NativeBannerAd nativeBannerAd2) {
            }

            @Override // com.my.target.nativeads.NativeBannerAd.NativeBannerAdListener
            public final void onNoAd(@NonNull String s, @NonNull NativeBannerAd nativeBannerAd2) {
            }

            @Override // com.my.target.nativeads.NativeBannerAd.NativeBannerAdListener
            public final void onShow(@NonNull NativeBannerAd nativeBannerAd2) {
                MyTargetATNativeBannerAd.this.notifyAdImpression();
            }

            @Override // com.my.target.nativeads.NativeBannerAd.NativeBannerAdListener
            public final void onClick(@NonNull NativeBannerAd nativeBannerAd2) {
                MyTargetATNativeBannerAd.this.notifyAdClicked();
            }
        });
        NativeBannerAd nativeBannerAd2 = this.nativeBannerAd;
        if (nativeBannerAd2 != null) {
            NativeBanner banner = nativeBannerAd2.getBanner();
            if (banner != null) {
                // A banner without an icon leaves the icon URL unset.
                if (banner.getIcon() != null) {
                    setIconImageUrl(banner.getIcon().getUrl());
                }
                setTitle(banner.getTitle());
                setDescriptionText(banner.getDescription());
                setCallToActionText(banner.getCtaText());
                // TextUtils.equals also handles a null navigation type. "store" maps to
                // interaction type 1 and sets a rating; any other value, including null, gives 0
                // and no rating.
                setNativeInteractionType(TextUtils.equals(banner.getNavigationType(), "store") ? 1 : 0);
                if (TextUtils.equals(banner.getNavigationType(), "store")) {
                    setStarRating(banner.getRating());
                }
            }
        }
    }

    /**
     * Repeats the constructor's copy of banner fields; calling it again overwrites them with the
     * banner's current values.
     */
    private void populateFromBanner() {
        NativeBannerAd nativeBannerAd = this.nativeBannerAd;
        if (nativeBannerAd != null) {
            NativeBanner banner = nativeBannerAd.getBanner();
            if (banner != null) {
                if (banner.getIcon() != null) {
                    setIconImageUrl(banner.getIcon().getUrl());
                }
                setTitle(banner.getTitle());
                setDescriptionText(banner.getDescription());
                setCallToActionText(banner.getCtaText());
                setNativeInteractionType(TextUtils.equals(banner.getNavigationType(), "store") ? 1 : 0);
                if (TextUtils.equals(banner.getNavigationType(), "store")) {
                    setStarRating(banner.getRating());
                }
            }
        }
    }

    @Override // com.anythink.nativead.unitgroup.api.CustomNativeAd
    public void prepare(View view, ATNativePrepareInfo aTNativePrepareInfo) {
        // aTNativePrepareInfo is read without a null check, so it must be non-null whenever an ad
        // is present. The root view and the click view list both go to registerView.
        if (this.nativeBannerAd != null) {
            List<View> clickViewList = aTNativePrepareInfo.getClickViewList();
            this.nativeBannerAd.registerView(view, clickViewList);
        }
    }
}
