/*
 * Runs one scenario of third-party payment against the Launch server. A guest first pays for the
 * yearly goods on the web page, the server marks that order paid, and the home banner flow ends on
 * the success page showing the guest's email. Then an account created on the server signs in and
 * pays the same way; it stays free on the status screen until the order is marked paid, then the
 * home screen turns it VIP. A reported Play charge adds a second order, and both orders must
 * appear in the order list. payOnTheWeb holds the steps both payers share, and every screen is
 * built by hand from the intent the previous one recorded.
 */
package com.melnovio.svpn.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.melnovio.common.api.ApiClient;
import com.melnovio.common.pay.GoodsPlanManager;
import com.melnovio.common.pay.PurchasePlan;
import com.melnovio.common.user.UserManager;
import com.melnovio.common.web.WebViewActivity;
import com.melnovio.svpn.Launch;
import com.melnovio.svpn.R;
import com.melnovio.svpn.TikApp;
import com.melnovio.svpn.activity.LoginActivity;
import com.melnovio.svpn.activity.MainActivity;
import com.melnovio.svpn.activity.OrderListActivity;
import com.melnovio.svpn.activity.PayStatusActivity;
import com.melnovio.svpn.activity.ThirdPayActivity;
import com.melnovio.svpn.activity.ThirdPaySuccessActivity;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

/**
 * Jobs 28 and 33: third-party pay of a signed-in account, from the server's payment methods
 * through the pay page to the order the home screen polls until the server holds it paid; then
 * the order history. First a guest pays, whose paid order opens the success page with its email.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TikApp.class, instrumentedPackages = "com.melnovio.svpn")
public class ThirdPayJobsTest {
    @BeforeClass
    public static void startServer() throws Exception {
        Launch.startServer();
    }

    @AfterClass
    public static void stopServer() {
        Launch.stopServer();
    }

    /**
     * Depth-first search of the view tree for the first WebView, returning null when there is
     * none.
     */
    private static WebView webView(View view) {
        if (view instanceof WebView) return (WebView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WebView found = webView(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    private static String shown(Activity screen) {
        // Joined into one string so contains matches text inside any label, such as "$59.99"
        // within a longer price line.
        return String.join(" | ", PayJobsTest.texts(screen.getWindow().getDecorView()));
    }

    /** Continue on the pay page, pay on the web page it opens and hand its result back; returns the order. */
    private static String payOnTheWeb(ThirdPayActivity pay) throws Exception {
        // The empty loop drains every earlier for-result intent, so the one read below is the page
        // this Continue opens.
        while (shadowOf(pay).getNextStartedActivityForResult() != null) {
        }
        pay.findViewById(R.id.h5p_tv_continue).performClick();
        // peek waits without consuming; the get on the next line takes the intent.
        AccountJobsTest.waitFor(() -> shadowOf(pay).peekNextStartedActivityForResult() != null);
        Intent page = shadowOf(pay).getNextStartedActivityForResult().intent;
        SettingsJobsTest.started();
        WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, page).setup().get();
        String url = shadowOf(webView(web.getWindow().getDecorView())).getLastLoadedUrl();
        assertTrue(url, url.startsWith(Launch.server.baseUrl() + "/pay/"));
        // The order id is the last path segment of the pay URL, e.g. base + "/pay/X123" gives
        // "X123".
        String order = url.substring(url.lastIndexOf('/') + 1);

        ((ThirdPayActivity.PayInjects) shadowOf(webView(web.getWindow().getDecorView())).getJavascriptInterface("android")).onPaySuccess();
        assertTrue(web.isFinishing());
        // Hands the web screen's result code and data back to the pay screen, keyed by the
        // original request intent.
        shadowOf(pay).receiveResult(page, shadowOf(web).getResultCode(), shadowOf(web).getResultIntent());
        // The pay screen must then start its next screen, which the caller follows to
        // PayStatusActivity.
        AccountJobsTest.waitFor(() -> shadowOf(pay).peekNextStartedActivity() != null);
        return order;
    }

    @Test
    public void paidOrderIsPolledToVipAndListedWhileUnpaidItEndsAsProcessing() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The account exists on the server before launch, yet the app starts signed out, as the
        // next assert checks.
        AccountJobsTest.post("/user/setup", "{\"email\":\"pay@example.com\",\"password\":\"secret1\"}");
        Launch.run((name, texts) -> { });
        assertFalse(UserManager.getInstance().isAccountLogin());
        // Blocks until the goods list is loaded, so getYearlyGoods has a value when the intent is
        // built.
        GoodsPlanManager.getInstance().loadGoodList().blockingFirst();
        SettingsJobsTest.started();
        ThirdPayActivity guestPay = Robolectric.buildActivity(ThirdPayActivity.class, ThirdPayActivity.newIntent(app, GoodsPlanManager.getInstance().getYearlyGoods(), 2, 2, -1, PurchasePlan.ofCurrentPlan(), null)).setup().get();
        // The methods come from the server, so the test waits until "Wallet" is on screen before
        // typing the email.
        AccountJobsTest.waitFor(() -> shown(guestPay).contains("Wallet"));
        ((TextView) guestPay.findViewById(R.id.h5p_et_email)).setText("guest@example.com");
        String guestOrder = payOnTheWeb(guestPay);
        PayStatusActivity guestStatus = AccountJobsTest.follow(guestPay, PayStatusActivity.class);
        // Marked paid only after the status screen opened, so the home screen is what sees the
        // order turn paid.
        Launch.server.markPaid(guestOrder);
        guestStatus.findViewById(R.id.btn_start).performClick();
        MainActivity guestHome = AccountJobsTest.follow(guestStatus, MainActivity.class);
        // The banner tap shows a popup; the test only checks that its cancel action is reachable
        // and leaves it open.
        ConnectJobsTest.reachable(guestHome.findViewById(R.id.group_3pay_banner)).performClick();
        ShadowLooper.idleMainLooper();
        ConnectJobsTest.reachable(shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.dialog_action_cancel));
        List<Intent> opened = new ArrayList<>();
        Predicate<Intent> isSuccess = i -> i.getComponent() != null && ThirdPaySuccessActivity.class.getName().equals(i.getComponent().getClassName());
        // Every started intent is drained into opened, because the success page can follow other
        // screens; polling stops once any of them targets ThirdPaySuccessActivity.
        AccountJobsTest.waitFor(() -> {
            for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) opened.add(next);
            return opened.stream().anyMatch(isSuccess);
        });
        Intent success = opened.stream().filter(isSuccess).findFirst().orElse(null);
        assertTrue(opened.toString(), success != null);
        ThirdPaySuccessActivity done = Robolectric.buildActivity(ThirdPaySuccessActivity.class, success).setup().get();
        // The success page must show the email typed on the guest pay screen.
        assertTrue(shown(done), shown(done).contains("guest@example.com"));

        SettingsJobsTest.started();
        guestHome.findViewById(R.id.ll_nav_account).performClick();
        LoginActivity login = AccountJobsTest.follow(guestHome, LoginActivity.class);
        AccountJobsTest.signIn(login, "pay@example.com", "secret1");
        // The login screen closes itself once the sign-in succeeds.
        AccountJobsTest.waitFor(login::isFinishing);
        SettingsJobsTest.started();

        Intent intent = ThirdPayActivity.newIntent(app, GoodsPlanManager.getInstance().getYearlyGoods(), 2, 2, -1, PurchasePlan.ofCurrentPlan(), null);
        ThirdPayActivity pay = Robolectric.buildActivity(ThirdPayActivity.class, intent).setup().get();
        AccountJobsTest.waitFor(() -> shown(pay).contains("Wallet"));
        // Both payment methods from the server and the yearly price must be listed.
        assertTrue(shown(pay), shown(pay).contains("Card") && shown(pay).contains("Wallet") && shown(pay).contains("$59.99"));
        // The email field is filled from the signed-in account, unlike the guest's, which the test
        // typed.
        assertEquals("pay@example.com", ((TextView) pay.findViewById(R.id.h5p_et_email)).getText().toString());

        String order = payOnTheWeb(pay);
        PayStatusActivity status = AccountJobsTest.follow(pay, PayStatusActivity.class);
        // Before the server holds the order paid, the status screen shows the processing text and
        // the user is still free.
        assertEquals(status.getString(R.string.tips_3payment_processing_tips_to_main), ((TextView) status.findViewById(R.id.tv_pay_desc)).getText().toString());
        assertFalse(UserManager.getInstance().isVip());

        Launch.server.markPaid(order);
        status.findViewById(R.id.btn_start).performClick();
        MainActivity home = AccountJobsTest.follow(status, MainActivity.class);
        // The home screen shows the banner and keeps polling until the paid order makes the user
        // VIP.
        assertEquals(View.VISIBLE, home.findViewById(R.id.group_3pay_banner).getVisibility());
        AccountJobsTest.waitFor(() -> UserManager.getInstance().isVip());
        assertTrue(UserManager.getInstance().isVip());

        Launch.server.markPaid("tok-monthly");
        // A monthly Play charge whose token was just marked paid is reported directly, giving the
        // account a second order.
        ApiClient.getInstance().reportPlayCharge("{\"productId\":\"vip_monthly\",\"purchaseToken\":\"tok-monthly\"}", "sig", null, false).blockingFirst();
        OrderListActivity orders = Robolectric.buildActivity(OrderListActivity.class).setup().get();
        AccountJobsTest.waitFor(() -> shown(orders).contains("Monthly"));
        assertTrue(shown(orders), shown(orders).contains("Yearly") && shown(orders).contains("completed") && shown(orders).contains("$59"));
        ListView list = orders.findViewById(R.id.list);
        List<String> ids = new ArrayList<>();
        // getChildCount counts only the rows the ListView has created, so ids holds the rows on
        // screen.
        for (int i = 0; i < list.getChildCount(); i++) ids.add(((TextView) list.getChildAt(i).findViewById(R.id.tv_order_id)).getText().toString());
        // Exactly two rows, one of which is the web order without its first character (e.g. "X123"
        // listed as "123"), and none showing "0".
        assertTrue(ids.toString(), ids.size() == 2 && ids.contains(order.substring(1)) && !ids.contains("0"));
    }
}
