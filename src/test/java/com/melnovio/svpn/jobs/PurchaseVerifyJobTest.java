/*
 * Runs a purchase from home's buy icon to the status screen. The billing library is told to
 * complete the next purchase with token tok-27, and the tap on buy in the shop leads to
 * PayStatusActivity. The status title and the server's hit count on /charges/play show the failed
 * verification; markPaid then lets a retry on the same screen succeed. The test follows the status
 * screen back to a home that hides the buy icon. The title helper reads the status title, which
 * each wait compares with a string resource.
 */
package com.melnovio.svpn.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.melnovio.common.user.UserManager;
import com.melnovio.svpn.Launch;
import com.melnovio.svpn.R;
import com.melnovio.svpn.TikApp;
import com.melnovio.svpn.activity.MainActivity;
import com.melnovio.svpn.activity.PayStatusActivity;
import com.melnovio.svpn.route.ContainerActivity;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Jobs 26 and 27: a purchase the store completes goes on to the status screen, which reports it to
 * the server and retries three times; the server verifies only a purchase it holds as paid.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TikApp.class, instrumentedPackages = "com.melnovio.svpn")
public class PurchaseVerifyJobTest {
    @BeforeClass
    public static void startServer() throws Exception {
        Launch.startServer();
    }

    @AfterClass
    public static void stopServer() {
        Launch.stopServer();
    }

    private static String title(Activity status) {
        return ((TextView) status.findViewById(R.id.tv_pay_title)).getText().toString();
    }

    @Test
    public void completedPurchaseFailsVerificationUntilTheServerHoldsItPaidThenHomeIsVip() throws Exception {
        BillingClient.clearStore();
        BillingClient.addProduct(PayJobsTest.product("vip_yearly", "59.99"));
        BillingClient.addProduct(PayJobsTest.product("vip_monthly", "9.99"));
        // The next purchase flow completes with this purchase, whose token the server does not yet
        // hold as paid.
        BillingClient.completeNextPurchase(new Purchase("{\"productId\":\"vip_yearly\",\"purchaseToken\":\"tok-27\",\"acknowledged\":true}", "sig"));
        Activity home = Launch.run((name, texts) -> {});
        SettingsJobsTest.started();
        home.findViewById(R.id.iv_buy).performClick();
        ContainerActivity shop = AccountJobsTest.follow(home, ContainerActivity.class);
        AccountJobsTest.waitFor(() -> PayJobsTest.texts(shop.getWindow().getDecorView()).toString().contains("59.99"));
        ConnectJobsTest.reachable(shop.findViewById(R.id.fl_buy_recommend)).performClick();
        // Peeking leaves the start queued, so follow can still read it.
        AccountJobsTest.waitFor(() -> shadowOf(shop).peekNextStartedActivity() != null);
        PayStatusActivity status = AccountJobsTest.follow(shop, PayStatusActivity.class);

        AccountJobsTest.waitFor(() -> status.getString(R.string.pay_fail_title).equals(title(status)));
        assertEquals(status.getString(R.string.pay_fail_title), title(status));
        // Four calls: the first report and its three retries, each refused while the token is
        // unpaid.
        assertEquals(4, Launch.server.hits("/charges/play"));
        assertFalse(UserManager.getInstance().isVip());

        Launch.server.markPaid("tok-27");
        // The same button retries once tok-27 is paid; on success the title turns to
        // congratulations and the user is VIP, and a second tap on it goes home.
        status.findViewById(R.id.btn_start).performClick();
        AccountJobsTest.waitFor(() -> status.getString(R.string.congratulations).equals(title(status)) && UserManager.getInstance().isVip());
        assertEquals(status.getString(R.string.congratulations), title(status));
        assertTrue(UserManager.getInstance().isVip());
        status.findViewById(R.id.btn_start).performClick();
        MainActivity again = AccountJobsTest.follow(status, MainActivity.class);
        AccountJobsTest.waitFor(() -> again.findViewById(R.id.iv_buy).getVisibility() == View.GONE);
        assertEquals(View.GONE, again.findViewById(R.id.iv_buy).getVisibility());
    }
}
