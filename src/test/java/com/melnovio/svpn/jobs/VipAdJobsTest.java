/*
 * Checks that a user made VIP by restoring a store purchase connects without a reward-ad prompt
 * and gets no splash ad on coming back. The class setup configures splash and reward ad sources
 * and switches the launch ad on, so any missing ad has to come from VIP status rather than from
 * missing configuration. The test seeds the billing store and marks the token paid on the server
 * before launching. It then restores through the settings nav and the confirm dialog, waits for
 * VIP, connects, and finally leaves and returns.
 */
package com.melnovio.svpn.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.melnovio.common.user.UserManager;
import com.melnovio.svpn.Launch;
import com.melnovio.svpn.R;
import com.melnovio.svpn.TikApp;
import com.melnovio.svpn.activity.SplashActivity;
import com.melnovio.svpn.dialog.ConnectRewardDialog;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** Jobs 3 and 4 for a VIP user (a restored store purchase the server took): connecting asks for no ad, a return shows none. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TikApp.class, instrumentedPackages = "com.melnovio.svpn")
public class VipAdJobsTest {
    @BeforeClass
    public static void startServer() throws Exception {
        Launch.startServer();
        Launch.server.setAdSources("splash", "[{\"type\":\"admob\",\"ad_type\":\"interstitial\",\"unit_id\":\"ca-app-pub-1/5\",\"priority\":1}]");
        Launch.server.setAdSources("reward_ads_main", "[{\"type\":\"admob\",\"ad_type\":\"reward_Interstitial\",\"unit_id\":\"ca-app-pub-1/3\",\"priority\":1}]");
        Launch.server.setAppInfo("is_launch_show_ad", "true");
    }

    @AfterClass
    public static void stopServer() {
        Launch.stopServer();
    }

    @Test
    public void vipConnectsWithNoRewardAdAndGetsNoSplashAdOnReturn() throws Exception {
        // Clearing first keeps purchases added by other tests out of the restore.
        BillingClient.clearStore();
        BillingClient.addPurchase(new Purchase("{\"productId\":\"vip_monthly\",\"purchaseToken\":\"tok-vip-ads\"}", "sig"));
        Launch.server.markPaid("tok-vip-ads");
        Activity home = Launch.run((name, texts) -> { });
        SettingsJobsTest.tap(home, R.id.ll_nav_restore);
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_confirm).performClick();
        Launch.waitFor(() -> UserManager.getInstance().isVip());
        assertTrue(UserManager.getInstance().isVip());

        Launch.idle();
        home.findViewById(R.id.fl_connect).performClick();
        RewardJobsTest.awaitConnected(home);
        assertEquals(home.getString(R.string.connected), RewardJobsTest.text(home, R.id.tv_connect_status));
        // Only the latest dialog is checked, so the assertion fails only if a reward dialog was
        // the last one shown.
        assertFalse(ShadowDialog.getLatestDialog() instanceof ConnectRewardDialog);

        Intent started = AdJobsTest.leaveAndReturn(home);
        // Passes when nothing was started (null) or when the started screen is not the splash
        // screen.
        assertFalse(started != null && SplashActivity.class.getName().equals(started.getComponent().getClassName()));
    }
}
