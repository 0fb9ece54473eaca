/*
 * Checks the upgrade screen and the upgrade dialog against BillingClient's product store, which is
 * emptied and given a yearly and a monthly product before launch. Each entry must first show the
 * prices; a buy tap with no purchase queued starts nothing and leaves the user free. buyPaid then
 * queues a purchase, marks its token paid on the Launch server, taps buy and follows to
 * PayStatusActivity until its title is the congratulations string. After the screen's paid
 * purchase it finishes and the user is VIP. A first dialog then buys the monthly product, and a
 * second dialog on the same home screen buys the yearly one.
 */
package com.melnovio.svpn.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.melnovio.common.user.UserManager;
import com.melnovio.svpn.Launch;
import com.melnovio.svpn.R;
import com.melnovio.svpn.TikApp;
import com.melnovio.svpn.activity.PayStatusActivity;
import com.melnovio.svpn.activity.UpgradeActivity;
import com.melnovio.svpn.dialog.UpgradeVipDialog;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/**
 * Job 29: the legacy upgrade screen and dialog, started by their own entries, show the goods; with
 * nothing bought the user stays free, a bought and paid purchase is verified on the status screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TikApp.class, instrumentedPackages = "com.melnovio.svpn")
public class UpgradeJobsTest {
    @BeforeClass
    public static void startServer() throws Exception {
        Launch.startServer();
    }

    @AfterClass
    public static void stopServer() {
        Launch.stopServer();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static void tap(View view) {
        // Idling once after the click lets the selection or purchase it posts run before the next
        // check.
        view.performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Buys the product that completeNextPurchase set, paid on the server, and verifies it on the status screen. */
    private static void buyPaid(Activity from, View buy, String product, String token) throws Exception {
        // The purchase JSON names the product and token, and the same token is marked paid, so the
        // server holds it paid when the app reports it.
        BillingClient.completeNextPurchase(new Purchase("{\"productId\":\"" + product + "\",\"purchaseToken\":\"" + token + "\"}", "sig"));
        Launch.server.markPaid(token);
        buy.performClick();
        // Waits for any started screen; follow then requires it to be PayStatusActivity.
        AccountJobsTest.waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
        PayStatusActivity status = AccountJobsTest.follow(from, PayStatusActivity.class);
        AccountJobsTest.waitFor(() -> status.getString(R.string.congratulations).equals(text(status.getWindow().getDecorView(), R.id.tv_pay_title)));
        assertEquals(status.getString(R.string.congratulations), text(status.getWindow().getDecorView(), R.id.tv_pay_title));
    }

    @Test
    public void upgradeDialogAndScreenShowGoodsStayFreeUnpaidAndVerifyAPaidPurchase() throws Exception {
        // Starts from an empty store, so only the two products added next can be offered.
        BillingClient.clearStore();
        BillingClient.addProduct(PayJobsTest.product("vip_yearly", "59.99"));
        BillingClient.addProduct(PayJobsTest.product("vip_monthly", "9.99"));
        FragmentActivity home = (FragmentActivity) Launch.run((name, texts) -> {});
        SettingsJobsTest.started();

        UpgradeActivity.start(home, 4);
        // UpgradeActivity.start only records an intent on home; the screen exists once it is built
        // from that intent here.
        ActivityController<UpgradeActivity> screen = Robolectric.buildActivity(UpgradeActivity.class, shadowOf(home).getNextStartedActivity()).setup();
        UpgradeActivity upgrade = screen.get();
        AccountJobsTest.waitFor(() -> text(upgrade.getWindow().getDecorView(), R.id.tv_year_good).contains("59.99"));
        // No purchase is queued yet, so after idling nothing may start, the screen stays and the
        // user stays free.
        upgrade.findViewById(R.id.btn_upgrade_now).performClick();
        PayJobsTest.idle(10);
        assertNull(shadowOf(upgrade).getNextStartedActivity());
        assertFalse(upgrade.isFinishing());
        assertFalse(UserManager.getInstance().isVip());
        buyPaid(upgrade, upgrade.findViewById(R.id.btn_upgrade_now), "vip_yearly", "tok-upgrade");
        // After the paid purchase the screen must have closed itself and the user must be VIP.
        assertTrue(upgrade.isFinishing());
        assertTrue(UserManager.getInstance().isVip());
        // The screen is driven down to destroy before the dialog is shown on home.
        screen.pause().stop().destroy();

        UpgradeVipDialog dialog = new UpgradeVipDialog();
        dialog.show(home.getSupportFragmentManager(), "upgrade");
        // The dialog fills its prices after it shows, so the test polls until its view exists and
        // the monthly price is set.
        AccountJobsTest.waitFor(() -> dialog.getView() != null && text(dialog.getView(), R.id.tv_upgrade_month).contains("9.99"));
        assertTrue(text(dialog.getView(), R.id.tv_upgrade_recommend).contains("5.00"));
        // The yearly tip must read exactly this text, built from the yearly product's 59.99.
        assertEquals("Billed USD 59.99 every year", text(dialog.getView(), R.id.tv_recommend_tips));
        // With no purchase queued, tapping buy in the dialog starts nothing on home.
        tap(dialog.getView().findViewById(R.id.tv_upgrade));
        PayJobsTest.idle(10);
        assertNull(shadowOf(home).getNextStartedActivity());
        // Selects the monthly row, so the dialog's buy tap then purchases vip_monthly.
        tap(ConnectJobsTest.reachable(dialog.getView().findViewById(R.id.rl_month)));
        buyPaid(home, dialog.getView().findViewById(R.id.tv_upgrade), "vip_monthly", "tok-dialog");

        // Shown again on the same screen, the dialog hears of its own purchase.
        dialog.dismiss();
        UpgradeVipDialog again = new UpgradeVipDialog();
        again.show(home.getSupportFragmentManager(), "upgrade");
        AccountJobsTest.waitFor(() -> again.getView() != null && text(again.getView(), R.id.tv_upgrade_month).contains("9.99"));
        // Selects the recommended row, and buyPaid must then see vip_yearly verified.
        tap(ConnectJobsTest.reachable(again.getView().findViewById(R.id.rl_recommend)));
        buyPaid(home, again.getView().findViewById(R.id.tv_upgrade), "vip_yearly", "tok-dialog-2");
    }
}
