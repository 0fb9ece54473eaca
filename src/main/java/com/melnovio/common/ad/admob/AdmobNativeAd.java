/*
 * Holds at most one AdMob native ad for a named placement and renders it into a layout chosen by
 * the source's native type. onShow builds the AdLoader and listener. loadInternal initialises the
 * SDK and then requests an ad; the loader callback keeps the returned ad in nativeAd, while the
 * listener updates the loading, bad and opened flags, reports analytics and posts EventBus
 * holders. show inflates and fills a NativeAdView, then either hands it to AdController for splash
 * and main or puts it in the container. The adShown flag ties these together: show sets it, and
 * close, and prepare outside splash, destroy the shown ad and clear it.
 */
package com.melnovio.common.ad.admob;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.tordevio.core.log.LogUtils;
import com.tordevio.core.util.ResourceUtils;
import com.tordevio.core.util.ServerTimeUtils;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.VideoController;
import com.google.android.gms.ads.VideoOptions;
import com.google.android.gms.ads.nativead.MediaView;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdOptions;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.melnovio.common.ResourceIds;
import com.melnovio.common.ad.AdController;
import com.melnovio.common.ad.AdHolders;
import com.melnovio.common.ad.AdRequestInfo;
import com.melnovio.common.ad.BaseAdLoader;
import com.melnovio.common.ad.BaseAdLoader2;
import com.melnovio.common.ad.entity.AdsInfo;
import com.melnovio.common.analytics.AnalyticsLogger;
import com.melnovio.common.app.AppConfigManager;
import com.melnovio.common.user.UserManager;
import com.melnovio.common.widget.RadiuImageView;

import org.greenrobot.eventbus.EventBus;

public class AdmobNativeAd extends BaseAdLoader {

    /**
     * Placement name, also returned as the ad type. Splash and main are matched
     * case-insensitively, but connect_result and home_banner are matched exactly.
     */
    private final String placement;
    /**
     * Used for inflation, SDK init and the splash status bar margin; show and isReady refuse to
     * proceed while it is null.
     */
    @Nullable
    private Context context;
    /**
     * True from a successful show until prepare, close or a fresh onAdLoaded clears it. While it
     * is true, show returns false and storeNativeAd will not destroy the held ad, because its view
     * may still be on screen.
     */
    private boolean adShown = false;
    /**
     * Asked to load again each time setBad(true) is called.
     */
    private final BaseAdLoader2 owner;
    /**
     * Target for ads that are neither splash nor main; prepare empties it and drops the reference.
     */
    private FrameLayout container;
    private NativeAd nativeAd;
    /**
     * Set just before SDK init starts, and cleared on load, load failure, init failure or when the
     * loader is found destroyed.
     */
    private boolean loading = false;
    /**
     * Backs both isBad and setBad; the listener sets it on failure and clears it on load.
     */
    private boolean hidden;
    private boolean opened = false;
    /**
     * These three are rebuilt on every onShow, so the next load uses the loader and listener from
     * the latest source.
     */
    private AdLoader.Builder adLoaderBuilder;
    private AdLoader adLoader;
    private NativeAdListener listener;

    public AdmobNativeAd(@NonNull Context context, String placement, BaseAdLoader2 owner) {
        this.context = context;
        this.placement = placement;
        this.owner = owner;
    }

    private String extraInfo;

    /**
     * Completes the builder that onShow started. It registers the native-ad callback, starts video
     * muted, puts AdChoices at the top right, and only then builds adLoader, so options added to
     * the builder after this point would be lost.
     */
    private void setupLoader() {
        adLoaderBuilder.forNativeAd(nativeAd -> {
            // Keep the loaded native ad until it is shown
            AdmobNativeAd.this.storeNativeAd(nativeAd);
        });
        VideoOptions videoOptions = new VideoOptions.Builder()
                .setStartMuted(true)
                .build();
        NativeAdOptions adOptions = new NativeAdOptions.Builder()
                .setVideoOptions(videoOptions)
                .setAdChoicesPlacement(NativeAdOptions.ADCHOICES_TOP_RIGHT)
                .build();
        adLoaderBuilder.withNativeAdOptions(adOptions);
        adLoader = adLoaderBuilder.build();
    }


    /**
     * Case by case: if unshown ad A is held and B arrives, A is destroyed and B is kept. If A was
     * shown, A is only dropped from the field, not destroyed. If the same instance arrives again,
     * nothing is destroyed.
     */
    private void storeNativeAd(NativeAd nativeAd) {
        LogUtils.i(placement + ">>>>nativeAd !!! ");
        if (this.nativeAd != null && this.nativeAd != nativeAd && !adShown) {
            this.nativeAd.destroy();
        }
        this.nativeAd = nativeAd;
    }

    /**
     * Bound to one ad source: adUnitTag prefixes its logs and analytics values, and adBean goes
     * into each EventBus holder it posts.
     */
    class NativeAdListener extends AdListener {
        private final String adUnitTag;
        private final AdsInfo.AdListBean.AdSourceBean adBean;

        public NativeAdListener(String adUnitTag, AdsInfo.AdListBean.AdSourceBean adBean) {
            this.adUnitTag = adUnitTag;
            this.adBean = adBean;
        }

        @Override
        public void onAdClicked() {
            // Code to be executed when the user clicks on an ad.
            LogUtils.i(adUnitTag + placement + " onAdClicked ");
            // The click event carries the user id text and the IP from AppConfigManager along with
            // the unit tag.
            Bundle params = new Bundle();
            params.putString("mainAd", adUnitTag);
            params.putString("userId", String.valueOf(UserManager.getInstance().getUserIdText()));
            params.putString("ip", AppConfigManager.getInstance().getIpInfo().getIp());
            AnalyticsLogger.getInstance().logEventWithBundle("Ads_click", params);
            EventBus.getDefault().post(new AdHolders.LoaderHolder(this.adBean, isSplash(), AdmobNativeAd.this));
        }

        @Override
        public void onAdClosed() {
            // Code to be executed when the user is about to return
            // to the app after tapping on an ad.
            LogUtils.i(adUnitTag + placement + "  onAdClosed");
            // Clearing this makes isShowing report false again once the user returns from the ad.
            opened = false;
        }

        @Override
        public void onAdFailedToLoad(LoadAdError adError) {
            // Code to be executed when an ad request fails.
            LogUtils.i(adUnitTag + placement + " onAdFailedToLoad error => " + adError);
            // Clearing loading lets a later loadInternal pass its guard and try again.
            loading = false;
            Bundle params = new Bundle();
            // The analytics keys depend on the placement: splash logs splashAd and splashAd_error,
            // and every other placement logs mainAd and mainAd_error.
            if (isSplash()) {
                params.putString("splashAd", adUnitTag);
                params.putString("splashAd_error", adError.getMessage());
            } else {
                params.putString("mainAd", adUnitTag);
                params.putString("mainAd_error", adError.getMessage());
            }
            AnalyticsLogger.getInstance().logEventWithBundle("Ads_failures", params);
            reportFailWithCode(adError.getMessage(), adError.getCode());
            // setBad(true) both marks this loader bad and asks the owner to load. The ExtraHolder
            // event follows afterwards.
            setBad(true);
            EventBus.getDefault().post(new AdHolders.ExtraHolder(this.adBean, isSplash(), placement));
        }

        @Override
        public void onAdImpression() {
            // Code to be executed when an impression is recorded
            // for an ad.
            LogUtils.i(adUnitTag + placement + " onAdImpression ");
        }

        @Override
        public void onAdLoaded() {
            LogUtils.e("AdmobNative", placement + ">>>>" + extraInfo);
            // Code to be executed when an ad finishes loading.
            LogUtils.i(adUnitTag + placement + " onAdLoaded ");
            // A freshly loaded ad has not been shown yet, so resetting adShown lets show accept
            // it.
            loading = false;
            adShown = false;
            // setBad(false) only clears the flag; unlike the true case, it does not ask the owner
            // to load.
            setBad(false);
            reportSuccess();
            EventBus.getDefault().post(new AdHolders.SceneHolder(this.adBean, placement));
            AdController.getInstance().markPlacementLoaded(placement, adBean.getUnit_id());
        }

        @Override
        public void onAdOpened() {
            // Code to be executed when an ad opens an overlay that
            // covers the screen.
            LogUtils.i(adUnitTag + placement + " onAdOpened ");
            // isShowing reports this overlay state, not whether the native view is attached.
            opened = true;
            Bundle params = new Bundle();
            params.putString("mainAd", adUnitTag);
            AnalyticsLogger.getInstance().logEventWithBundle("Ads_show", params);
        }
    }

    @Override
    public boolean isBad() {
        // Reports the flag written by setBad.
        return this.hidden;
    }

    public boolean isMainPlacement() {
        return "main".equalsIgnoreCase(placement);
    }

    @Override
    public void prepare() {
        // Acts only when an ad and a container are both held. The container is always emptied and
        // released. A shown ad is destroyed too, except on splash, where the ad object is kept.
        if (nativeAd != null && container != null) {
            container.removeAllViews();
            container = null;
            if (adShown && !isSplash()) {
                nativeAd.destroy();
                nativeAd = null;
                adShown = false;
            }
        }
    }

    @Override
    public void reset() {

    }


    public void setContainer(FrameLayout container) {
        this.container = container;
    }

    public void setAdShown(boolean adShown) {
        this.adShown = adShown;
    }

    @Override
    public String getAdType() {
        return placement;
    }

    @Override
    public void close() {
        // Does nothing unless an ad is held and has been shown.
        if (nativeAd != null && adShown) {
            nativeAd.destroy();
            nativeAd = null;
            adShown = false;
            // Only splash, main and connect_result call canLoad after closing; other placements
            // stay empty until something else loads them.
            if (isSplash() || isMainPlacement() || "connect_result".equals(placement)) {
                this.canLoad(context);
            }
        }
    }

    @Override
    public void setBad(boolean hidden) {
        this.hidden = hidden;
        // Only the switch to bad involves the owner.
        if (hidden) {
            owner.loadIfNotSingle();
        }
    }

    @Override
    public boolean show(@Nullable Activity activity, String placement, AdRequestInfo requestInfo) {
        AdsInfo.AdListBean.AdSourceBean bean = this.adSource;
        // Refuses when there is no ad or no source, when the context is gone, or when this ad was
        // already shown.
        if (nativeAd == null || bean == null || context == null || adShown) {
            return false;
        }
        NativeAdView adNativeView;
        // Layout by native_type: 0 gives style 1, 1 gives style 2, 3 gives the connect_result or
        // home_banner layout for those placements, and 4 gives splash_home. Anything else gives
        // style 3, including a missing config, type 2, and type 3 on a placement such as main.
        if (bean.getAd_config() != null && bean.getAd_config().getNative_type() == 0) {
            adNativeView = (NativeAdView) LayoutInflater.from(context).inflate(ResourceIds.LayoutRes.native_ad_style_1, null);
        } else if (bean.getAd_config() != null && bean.getAd_config().getNative_type() == 1) {
            adNativeView = (NativeAdView) LayoutInflater.from(context).inflate(ResourceIds.LayoutRes.native_ad_style_2, null);
        } else if (bean.getAd_config() != null && bean.getAd_config().getNative_type() == 3 && this.placement.equals("connect_result")) {
            adNativeView = (NativeAdView) LayoutInflater.from(context).inflate(ResourceIds.LayoutRes.native_ad_connect_result, null);
        } else if (bean.getAd_config() != null && bean.getAd_config().getNative_type() == 3 && this.placement.equals("home_banner")) {
            adNativeView = (NativeAdView) LayoutInflater.from(context).inflate(ResourceIds.LayoutRes.native_ad_home_banner, null);
        } else if (bean.getAd_config() != null && bean.getAd_config().getNative_type() == 4) {
            adNativeView = (NativeAdView) LayoutInflater.from(context).inflate(ResourceIds.LayoutRes.native_ad_splash_home, null);
        } else {
            adNativeView = (NativeAdView) LayoutInflater.from(context).inflate(ResourceIds.LayoutRes.native_ad_style_3, null);
        }

        // Populated before attaching; for splash this also pushes the container below the status
        // bar.
        this.populateAdView(nativeAd, adNativeView);
        // Splash and main do not use the container: the view is handed to AdController before
        // jumpToMain and jumpToAdActivity run.
        if (isSplash() || isMainPlacement()) {
            AdController.getInstance().setNativeAdView(adNativeView);
            jumpToMain(requestInfo);
            if (adNativeView != null) {
                jumpToAdActivity(this.placement);
            }
        } else if (container != null) {
            // When no container is set, the view is filled but attached nowhere, yet the ad is
            // still marked shown below.
            container.removeAllViews();
            container.addView(adNativeView);
        }

        // Both names are passed: this loader's placement and the placement argument of this call,
        // which may differ.
        prepare(requestInfo, this.placement, placement);
        AdController.getInstance().setLastShowTime(ServerTimeUtils.getCurrentTime());
        // isReady does not look at adShown, so a shown ad still counts as ready until prepare or
        // close drops it.
        adShown = true;
        return true;
    }


    /**
     * These three hooks map the base class's start, failure and success event names onto its load
     * event helpers.
     */
    @Override
    protected String getStartEvent() {
        return loadEventName();
    }

    @Override
    protected String getEventPrefix() {
        return loadFailEventName();
    }

    @Override
    public boolean isLoading() {
        return loading;
    }

    @Override
    protected String getSuccessEvent() {
        return loadSuccessEventName();
    }

    @Override
    @Nullable
    protected Context getContext() {
        return context;
    }

    @Override
    public boolean isShowing() {
        return opened;
    }

    @Override
    public boolean isSplash() {
        return "splash".equalsIgnoreCase(placement);
    }

    @Override
    public boolean isReady() {
        // True only with a context, a held ad, a show time AdController allows, and the click
        // limit not reached.
        boolean isReady = context != null
                && nativeAd != null
                && AdController.getInstance().isAllowedAt(ServerTimeUtils.getCurrentTime())
                && !AdController.getInstance().isClickLimitReached();
        return isReady;
    }

    @Override
    protected void loadInternal(@Nullable Context context, @NonNull AdsInfo.AdListBean.AdSourceBean sourceBean) throws Throwable {
        // The separate time check matters because isReady is false whenever no ad is held. With no
        // ad and a disallowed time, the isReady clause alone would let the load proceed.
        if (isReady() || isLoading() || !AdController.getInstance().isAllowedAt(ServerTimeUtils.getCurrentTime())) {
            LogUtils.i("loadAd but mAd = " + nativeAd + " | sourceBean = " + sourceBean);
            return;
        }
        // This is the parameter, not the field; a null here returns before loading is set, so
        // nothing is left pending.
        if (context == null) {
            return;
        }

        LogUtils.i("loadAd");
        // loading is set before the asynchronous init, so a second call made while init runs stops
        // at the guard above.
        reportStart();
        loading = true;

        // The application context is passed, so the init callback does not hold onto the caller's
        // context.
        AdmobAdHelper.initAd(context.getApplicationContext(), (succeed, errorCode, errorMsg) -> {
            onInitComplete(succeed, errorCode, errorMsg);
        });

    }

    /**
     * Runs when AdmobAdHelper finishes initialising, and needs onShow to have built adLoader and
     * listener first. A throw from loadAd goes through the listener, so it gets the same failure
     * reporting as an SDK error. An init failure goes through the listener in the same way, so it
     * is reported and marks the loader bad.
     */
    private void onInitComplete(boolean succeed, String errorCode, String errorMsg) {
        // A destroyed loader only clears loading; nothing is requested or reported.
        if (isDestroyed()) {
            loading = false;
            return;
        }
        if (succeed) {
            try {
                adLoader.loadAd(new AdRequest.Builder().build());
            } catch (Throwable e) {
                listener.onAdFailedToLoad(AdmobAdHelper.fromThrowable(e));
            }
        } else {
            loading = false;
            listener.onAdFailedToLoad(AdmobAdHelper.fromThrowable(new IllegalStateException(errorMsg)));
        }
    }

    /**
     * Moves the icon (type 2) or the logo (other types) so its top sits 44dp above the bottom of
     * the media view. With a media height of 300px and a density of 2, the margin is 300 - 88 =
     * 212px. Both views must sit in a RelativeLayout. The params are set only when the margin
     * changes: setting them asks for another layout pass, which would call this again.
     */
    private static void adjustIconMargin(AdsInfo.AdListBean.AdSourceBean sourceBean, NativeAdView adView) {
        int topMargin = adView.findViewById(ResourceIds.IdRes.ad_media).getHeight() - ResourceUtils.dp2px(44.0F);
        // Only types 1 and 2 register this, and nativeType gives those values only when a config
        // exists, so getAd_config is non-null here.
        if (sourceBean.getAd_config().getNative_type() == 2) {
            RelativeLayout.LayoutParams iconLp = (RelativeLayout.LayoutParams) adView.findViewById(ResourceIds.IdRes.iv_app_icon).getLayoutParams();
            if (iconLp.topMargin == topMargin) return;
            iconLp.topMargin = topMargin;
            adView.findViewById(ResourceIds.IdRes.iv_app_icon).setLayoutParams(iconLp);
        } else {
            RelativeLayout.LayoutParams iconLp = (RelativeLayout.LayoutParams) adView.findViewById(ResourceIds.IdRes.iv_logo).getLayoutParams();
            if (iconLp.topMargin == topMargin) return;
            iconLp.topMargin = topMargin;
            adView.findViewById(ResourceIds.IdRes.iv_logo).setLayoutParams(iconLp);
        }
    }

    private static int nativeType(AdsInfo.AdListBean.AdSourceBean sourceBean) {
        // A missing config maps to -1, which matches none of the type checks below; the
        // close-button check, for example, treats it as "not 3".
        return sourceBean.getAd_config() == null ? -1 : sourceBean.getAd_config().getNative_type();
    }

    private void onCloseClicked(AdsInfo.AdListBean.AdSourceBean sourceBean, View adView) {
        // close destroys the ad only if it was shown, but the RequestHolder is posted whenever an
        // ad is held.
        if (nativeAd != null) {
            close();
            EventBus.getDefault().post(new AdHolders.RequestHolder(sourceBean, isSplash(), this.requestParams));
        }
    }

    @Override
    protected void onShow(AdsInfo.AdListBean.AdSourceBean sourceBean, FrameLayout container) {
        // The base class runs first; then the container and a new builder and listener replace any
        // earlier ones. This must happen before onInitComplete uses adLoader and listener.
        super.onShow(sourceBean, container);
        this.container = container;
        adLoaderBuilder = new AdLoader.Builder(context, sourceBean.getUnit_id());
        // The tag is "Admob_Native_" followed by the source's unit id.
        listener = new NativeAdListener("Admob_Native_" + sourceBean.getUnit_id(), sourceBean);
        adLoaderBuilder.withAdListener(listener);
        setupLoader();
    }

    @SuppressLint("CutPasteId")
    private void populateAdView(NativeAd nativeAd, NativeAdView adView) {
        // A source without a config is treated as having no native type and every asset
        // enabled.
        AdsInfo.AdListBean.AdSourceBean sourceBean = this.adSource;
        // The splash container is pushed below the status bar
        if (isSplash() && container != null) {
            // The cast requires the container's layout params to be FrameLayout params.
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) container.getLayoutParams();
            layoutParams.topMargin = ResourceUtils.getStatusBarHeight(this.context);
            container.setLayoutParams(layoutParams);
        }

        // Each asset is registered only when the config enables it or there is no config. Type 1
        // also registers iv_logo as the star rating view, tv_ad_title as the price view and
        // btn_install as the store view.
        if (sourceBean.getAd_config() == null || sourceBean.getAd_config().isIs_logo_enable()) {
            adView.setIconView(adView.findViewById(ResourceIds.IdRes.iv_app_icon));
            if (nativeType(sourceBean) == 1) {
                adView.setStarRatingView(adView.findViewById(ResourceIds.IdRes.iv_logo));
            }
        }
        // Register the ad asset views.
        adView.setMediaView(adView.findViewById(ResourceIds.IdRes.ad_media));
        if (sourceBean.getAd_config() == null || sourceBean.getAd_config().isIs_title_enable()) {
            adView.setHeadlineView(adView.findViewById(ResourceIds.IdRes.tv_ad_headline));
            if (nativeType(sourceBean) == 1) {
                adView.setPriceView(adView.findViewById(ResourceIds.IdRes.tv_ad_title));
            }
        }
        if (sourceBean.getAd_config() == null || sourceBean.getAd_config().isIs_content_enable()) {
            adView.setBodyView(adView.findViewById(ResourceIds.IdRes.tv_body));
        }
        if (sourceBean.getAd_config() == null || sourceBean.getAd_config().isIs_callto_enable()) {
            adView.setCallToActionView(adView.findViewById(ResourceIds.IdRes.btn_callto));
            if (nativeType(sourceBean) == 1) {
                adView.setStoreView(adView.findViewById(ResourceIds.IdRes.btn_install));
            }
        }

        // Missing assets are set INVISIBLE rather than GONE, so the layout keeps their space.
        if (nativeAd.getIcon() != null) {
            ((RadiuImageView) adView.findViewById(ResourceIds.IdRes.iv_app_icon)).setImageDrawable(nativeAd.getIcon().getDrawable());
            adView.findViewById(ResourceIds.IdRes.iv_app_icon).setVisibility(View.VISIBLE);
            if (nativeType(sourceBean) == 1) {
                ((RadiuImageView) adView.findViewById(ResourceIds.IdRes.iv_logo)).setImageDrawable(nativeAd.getIcon().getDrawable());
            }
        } else {
            adView.findViewById(ResourceIds.IdRes.iv_app_icon).setVisibility(View.INVISIBLE);
            if (nativeType(sourceBean) == 1) {
                adView.findViewById(ResourceIds.IdRes.iv_logo).setVisibility(View.INVISIBLE);

            }
        }

        // The headline is hidden when null or empty. The body and call-to-action checks below test
        // only for null, so an empty body shows as a visible empty view.
        if (TextUtils.isEmpty(nativeAd.getHeadline())) {
            adView.findViewById(ResourceIds.IdRes.tv_ad_headline).setVisibility(View.INVISIBLE);
            if (nativeType(sourceBean) == 1) {
                adView.findViewById(ResourceIds.IdRes.tv_ad_title).setVisibility(View.INVISIBLE);
            }
        } else {
            ((TextView) adView.findViewById(ResourceIds.IdRes.tv_ad_headline)).setText(nativeAd.getHeadline());
            adView.findViewById(ResourceIds.IdRes.tv_ad_headline).setVisibility(View.VISIBLE);

            if (nativeType(sourceBean) == 1) {
                ((TextView) adView.findViewById(ResourceIds.IdRes.tv_ad_title)).setText(nativeAd.getHeadline());
                adView.findViewById(ResourceIds.IdRes.tv_ad_title).setVisibility(View.VISIBLE);
            }
        }
        if (nativeAd.getMediaContent() != null) {
            ((MediaView) adView.findViewById(ResourceIds.IdRes.ad_media)).setMediaContent(nativeAd.getMediaContent());
            adView.findViewById(ResourceIds.IdRes.ad_media).setVisibility(View.VISIBLE);
        } else {
            adView.findViewById(ResourceIds.IdRes.ad_media).setVisibility(View.INVISIBLE);
        }

        if (nativeAd.getBody() == null) {
            adView.findViewById(ResourceIds.IdRes.tv_body).setVisibility(View.INVISIBLE);
        } else {
            adView.findViewById(ResourceIds.IdRes.tv_body).setVisibility(View.VISIBLE);
            ((TextView) adView.findViewById(ResourceIds.IdRes.tv_body)).setText(nativeAd.getBody());
        }

        if (nativeAd.getCallToAction() == null) {

            adView.findViewById(ResourceIds.IdRes.btn_callto).setVisibility(View.INVISIBLE);
            if (nativeType(sourceBean) == 1) {
                adView.findViewById(ResourceIds.IdRes.btn_install).setVisibility(View.INVISIBLE);
            }

        } else {

            adView.findViewById(ResourceIds.IdRes.btn_callto).setVisibility(View.VISIBLE);
            ((Button) adView.findViewById(ResourceIds.IdRes.btn_callto)).setText(nativeAd.getCallToAction());

            if (nativeType(sourceBean) == 1) {
                ((Button) adView.findViewById(ResourceIds.IdRes.btn_install)).setText(nativeAd.getCallToAction());
            }
        }


        ((MediaView) adView.findViewById(ResourceIds.IdRes.ad_media)).setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
            // Images added to the media view use CENTER_CROP so that they
            // retain their aspect ratio.
            @Override
            public void onChildViewAdded(View parent, View child) {
                if (child instanceof ImageView && context != null) {
                    ImageView imageView = (ImageView) child;
                    imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                }
            }

            @Override
            public void onChildViewRemoved(View parent, View child) {
            }
        });


        // Types 1 and 2 re-place the icon or logo after each layout pass of the media view; the
        // listener stays registered.
        if (nativeType(sourceBean) == 1 || nativeType(sourceBean) == 2) {
            adView.findViewById(ResourceIds.IdRes.ad_media).getViewTreeObserver().addOnGlobalLayoutListener(() -> adjustIconMargin(sourceBean, adView));
        }

        if (nativeType(sourceBean) != 3) {
            // Types other than 3, including -1 for a missing config, wire the close button. This
            // means each of those layouts must contain btn_close.
            adView.findViewById(ResourceIds.IdRes.btn_close).setOnClickListener(view -> onCloseClicked(sourceBean, view));
        }

        // Register the native ad object with the view.
        adView.setNativeAd(nativeAd);

        // If the ad has a video asset, set the video controller's lifecycle callbacks.
        VideoController vc = nativeAd.getMediaContent() != null ? nativeAd.getMediaContent().getVideoController() : null;
        // Callbacks are attached only for video content; the end handler adds nothing beyond the
        // default behaviour.
        if (vc != null && vc.hasVideoContent()) {
            vc.setVideoLifecycleCallbacks(new VideoController.VideoLifecycleCallbacks() {
                @Override
                public void onVideoEnd() {
                    super.onVideoEnd();
                }
            });
        }


    }

}
