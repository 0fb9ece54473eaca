/*
 * Takes a free user through buying VIP on the paywall the kill switch opens, then turns the switch
 * on and connects over the classical TCP protocol. The billing store is cleared and given one
 * yearly subscription product. The purchase is added and its token marked paid on the test server
 * before the buy tap, so the payment check can succeed. The core's start config is read from the
 * log line it writes, and must carry the kill switch.
 */
package com.melnovio.svpn.jobs;

import static com.melnovio.svpn.Launch.waitFor;
import static com.melnovio.svpn.jobs.AccountJobsTest.follow;
import static com.melnovio.svpn.jobs.ConnectJobsTest.answerConsent;
import static com.melnovio.svpn.jobs.ConnectJobsTest.tapConnect;
import static com.melnovio.svpn.jobs.SettingsJobsTest.tap;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.melnovio.common.activity.ProtocolActivity;
import com.melnovio.common.app.AppConfigManager;
import com.melnovio.common.connect.vpn.VpnPreparer;
import com.melnovio.common.user.UserManager;
import com.melnovio.svpn.Launch;
import com.melnovio.svpn.R;
import com.melnovio.svpn.TikApp;
import com.melnovio.svpn.activity.KillSwitchActivity;
import com.melnovio.svpn.route.ContainerActivity;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

/**
 * Job 23 for a VIP user: bought from the paywall the kill switch leads to, turned on, and handed
 * to the shadowsocks core at the next connect over classical TCP.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TikApp.class, instrumentedPackages = "com.melnovio.svpn")
public class KillSwitchVipJobTest {
    @BeforeClass
    public static void startServer() throws Exception {
        Launch.startServer();
    }

    @AfterClass
    public static void stopServer() {
        Launch.stopServer();
    }

    /** The config the shadowsocks service was started with, as it logs it. */
    private static String coreConfig() {
        // Returns the first matching message in the order the logs were recorded, or null before
        // the core has started.
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.msg.startsWith("startRunner config =>")) return item.msg;
        }
        return null;
    }

    @Test
    public void vipUserTurnsTheKillSwitchOnAndTheCoreGetsIt() throws Exception {
        // Starts from an empty store so vip_yearly is the only product offered.
        BillingClient.clearStore();
        BillingClient.addProduct(new SkuDetails("{\"productId\":\"vip_yearly\",\"type\":\"subs\",\"price\":\"$59.99\","
                + "\"price_amount_micros\":59990000,\"price_currency_code\":\"USD\"}"));
        Activity home = Launch.run((name, texts) -> { });
        home.findViewById(R.id.ll_kill_switch).performClick();
        KillSwitchActivity killSwitch = follow(home, KillSwitchActivity.class);
        tap(killSwitch, R.id.iv_select);
        Activity paywall = follow(killSwitch, ContainerActivity.class);

        // The purchase and the server-side payment are both in place before the buy tap.
        BillingClient.addPurchase(new Purchase("{\"packageName\":\"" + home.getPackageName()
                + "\",\"productId\":\"vip_yearly\",\"purchaseToken\":\"tok-ks\",\"acknowledged\":true}", "sig"));
        Launch.server.markPaid("tok-ks");
        waitFor(() -> paywall.findViewById(R.id.fl_buy_recommend) != null);
        ConnectJobsTest.reachable(paywall.findViewById(R.id.fl_buy_recommend)).performClick();
        waitFor(() -> UserManager.getInstance().isVip());
        assertTrue(UserManager.getInstance().isVip());

        // The kill switch screen is still open under the paywall; with the user now VIP, the same
        // tap must turn the switch on.
        tap(killSwitch, R.id.iv_select);
        assertTrue(killSwitch.findViewById(R.id.iv_select).isSelected());
        assertTrue(AppConfigManager.getInstance().isKillSwitch());

        home.findViewById(R.id.ll_nav_protocol).performClick();
        ProtocolActivity protocol = follow(home, ProtocolActivity.class);
        tap(protocol, R.id.proto_tcp_classical);
        tapConnect(home);
        // Grants the VPN consent that the connect asked for, under the request code VpnPreparer
        // uses.
        answerConsent(home, VpnPreparer.REQUEST_CODE_CONNECT, Activity.RESULT_OK);
        waitFor(() -> coreConfig() != null);
        // The whole log message is the failure text, so a wrong config is shown in full.
        assertTrue(coreConfig(), coreConfig().contains("isKillSwitch=true"));
    }
}
