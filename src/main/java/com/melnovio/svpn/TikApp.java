/*
 * Supplies the hooks that BaseApp calls for this build. A static block sets the main and splash
 * activity classes when the class loads. Channel, flavor and channel id all come from
 * BuildFlags.channel, and the app and product ids are the package name. initModules sets up the
 * VPN cores in every process and in-app messaging only in the main process. onAppCreated then
 * configures ads from string resources. The channel text and the certificate stream are read from
 * the bundled asset files. The pay hooks build the H5 pay-status screen or the third-party pay
 * screen.
 */
package com.melnovio.svpn;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.melnovio.common.BaseApp;
import com.melnovio.common.BuildFlags;
import com.melnovio.common.ad.AdController;
import com.melnovio.common.api.ApiConstants;
import com.melnovio.common.connect.vpn.VpnManager;
import com.melnovio.common.pay.PurchasePlan;
import com.melnovio.common.pay.entity.GoodsInfo;
import com.melnovio.common.utils.AppUtils;
import com.melnovio.svpn.activity.MainActivity;
import com.melnovio.svpn.activity.PayStatusActivity;
import com.melnovio.svpn.activity.SplashActivity;
import com.melnovio.svpn.activity.ThirdPayActivity;
import com.melnovio.svpn.rewards.RewardManager;

import java.io.IOException;
import java.io.InputStream;

import reward.RewardAdController;

/**
 * The application of this build: its channel, ids, the API base URL (the api.base.url setting),
 * the bundled channel files and the third-party pay screens.
 */
public class TikApp extends BaseApp {
    /** Channel config (default ads and line config), JSON; certificate bundle, PEM. */
    private static final String CHANNEL_FILE = "channel.json";
    /**
     * Opened as a raw stream by openChannelStreamFromContext.
     */
    private static final String CERT_FILE = "channel.pem";

    static {
        // Runs when the class loads, so BaseApp's static activity classes are set before any
        // lifecycle hook is called.
        mainActivityClass = MainActivity.class;
        splashActivityClass = SplashActivity.class;
    }

    @Override
    protected String getChannel() {
        // getChannel, getFlavor and getChannelId all return this same value.
        return BuildFlags.channel;
    }

    @Override
    protected String getAppId() {
        // getProductId returns this value too.
        return getPackageName();
    }

    @Override
    protected String getFlavor() {
        return BuildFlags.channel;
    }

    @Override
    protected String getChannelId() {
        return BuildFlags.channel;
    }

    @Override
    protected String getApiBaseUrl() {
        // Returns "" when the system property is not set.
        return System.getProperty(ApiConstants.BASE_URL_PROPERTY, "");
    }

    @Override
    protected String getPlatformName() {
        return ApiConstants.DEVICE;
    }

    @Override
    protected String getProductId() {
        return getAppId();
    }

    @Override
    protected RewardAdController createAppModule() {
        // The reward manager singleton serves as the app module.
        return RewardManager.getInstance();
    }

    /**
     * This build has no early modules.
     */
    @Override
    protected void initEarlyModules() {
    }

    @Override
    protected void initModules(Application app, boolean isMainProcess) {
        // Runs in every process. isMainProcess is passed on so initCores can tell the main process
        // from the others.
        VpnManager.getInstance().initCoreProcesses(app, MainActivity.class, SplashActivity.class);
        VpnManager.getInstance().initCores(app, isMainProcess, MainActivity.class, SplashActivity.class);
        // In-app messaging is registered in the main process only.
        if (isMainProcess) TikFcmService.registerInAppMessaging(app);
    }

    @Override
    protected void onAppCreated(Application app) {
        // The ad ids come from this build's string resources, and the SDK config is marked
        // initialized right after.
        AdController.getInstance().initConfig(app, BuildFlags.isDebug, getString(R.string.admob_google_app_id), getString(R.string.pgn_app_id), getString(R.string.bigo_app_id), getString(R.string.topon_app_id), getString(R.string.topon_app_key));
        AdController.getInstance().markInitialized();
    }

    @Override
    protected String resolveChannelName(Context ctx) {
        // The whole text of the channel.json asset is returned as the channel name.
        return AppUtils.readAssetText(ctx, CHANNEL_FILE);
    }

    @Override
    protected InputStream openChannelStreamFromContext(Context ctx) throws IOException {
        // The caller owns the returned stream and must close it.
        return ctx.getAssets().open(CERT_FILE);
    }

    @Override
    protected String readChannelNameFromContext(Context ctx) throws IOException {
        // Same as resolveChannelName.
        return resolveChannelName(ctx);
    }

    @Override
    public int getAppIconRes() {
        return R.mipmap.ic_launcher_tik;
    }

    @Override
    public Intent buildIntent(Context fromContext, int pageKey, int vipDaysKey, String googlePrice, String localPrice, String googlePriceId, String payType) {
        // Passes every argument on to the H5 pay-status screen.
        return PayStatusActivity.createH5Intent(fromContext, pageKey, vipDaysKey, googlePrice, localPrice, googlePriceId, payType);
    }

    @Override
    public void startPurchase(Context context, GoodsInfo goodsInfo, Bundle extras) {
        // extras must not be null. Missing entrance and page ids become -1, and the plan is
        // rebuilt from the nested "subs_plan" bundle.
        context.startActivity(ThirdPayActivity.newIntent(context, goodsInfo, extras.getInt("entrance_id", -1),
                extras.getInt("subs_page_id", -1), -1, PurchasePlan.fromBundle(extras.getBundle("subs_plan")), null));
    }

    @Override
    public Intent buildPurchaseIntent(Context context, GoodsInfo goodsInfo, int from, int pageKey, int vipDaysKey, PurchasePlan planType, Bundle extras) {
        // Passes every argument on to the third-party pay screen.
        return ThirdPayActivity.newIntent(context, goodsInfo, from, pageKey, vipDaysKey, planType, extras);
    }
}
