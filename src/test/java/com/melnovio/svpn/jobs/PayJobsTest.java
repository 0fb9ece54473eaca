/*
 * Checks the paywall reached from home's buy icon against the billing library as the test fills it
 * and against the server Launch starts. Static BillingClient calls put products and purchases in
 * place before the screens read them, and Launch.server.markPaid decides which token the server
 * will verify. The test goes from home to the shop, taps buy once with nothing paid and once with
 * a purchase set, then builds a fresh home. The idle, texts and product helpers are
 * package-visible; texts and product also serve the other job tests.
 */
package com.melnovio.svpn.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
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
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

@RunWith(RobolectricTestRunner.class)
@Config(application = TikApp.class, instrumentedPackages = "com.melnovio.svpn")
public class PayJobsTest {
    @BeforeClass
    public static void startServer() throws Exception {
        Launch.startServer();
    }

    @AfterClass
    public static void stopServer() {
        Launch.stopServer();
    }

    /**
     * Each round advances the main looper by 100 ms of simulated time, then sleeps 20 ms of real
     * time so work on other threads, such as network calls, can post back; idle(20) covers 2 s
     * simulated and at least 400 ms real.
     */
    static void idle(int times) throws InterruptedException {
        for (int i = 0; i < times; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }

    /**
     * Walks the view tree depth first and returns the text of each shown, non-empty TextView in
     * layout order, buttons and edit fields included since they are TextViews; newlines become
     * spaces so a joined string can be searched for one phrase.
     */
    static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString().replace('\n', ' '));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return out;
    }

    /** Classes of the activities started since the last call. */
    private static List<String> started(Activity activity) {
        List<String> names = new ArrayList<>();
        // Drains the shadow's queue, so a second call sees only later starts; an intent without a
        // component yields its action, and String.valueOf turns a missing action into "null".
        for (Intent i = shadowOf(activity).getNextStartedActivity(); i != null; i = shadowOf(activity).getNextStartedActivity()) {
            names.add(i.getComponent() == null ? String.valueOf(i.getAction()) : i.getComponent().getClassName());
        }
        return names;
    }

    /**
     * Builds a subscription SkuDetails from JSON; price_amount_micros is the price times one
     * million, and Math.round keeps "59.99" at 59990000 even if the double product lands slightly
     * off.
     */
    static SkuDetails product(String id, String price) throws Exception {
        return new SkuDetails("{\"productId\":\"" + id + "\",\"type\":\"subs\",\"price\":\"$" + price
                + "\",\"price_amount_micros\":" + Math.round(Double.parseDouble(price) * 1_000_000) + ",\"price_currency_code\":\"USD\"}");
    }

    /**
     * Jobs 26 and 27: the paywall from the home buy icon shows the catalogue; buying with nothing
     * paid leaves the user free; once the test sets a purchase the server verifies it and home turns VIP.
     */
    @Test
    public void buyIconPaywallStaysFreeUnpaidAndVerifiesASetPurchase() throws Exception {
        BillingClient.clearStore();
        BillingClient.addProduct(product("vip_yearly", "59.99"));
        BillingClient.addProduct(product("vip_monthly", "9.99"));
        Activity home = Launch.run((name, texts) -> {});
        assertTrue(home instanceof MainActivity);
        assertEquals(View.VISIBLE, home.findViewById(R.id.iv_buy).getVisibility());
        // Empties home's start queue so the next read is the start the buy icon causes.
        started(home);
        home.findViewById(R.id.iv_buy).performClick();
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(ContainerActivity.class.getName(), next.getComponent().getClassName());
        // Robolectric only records a started activity, so the container is built here from the
        // captured intent.
        Activity shop = Robolectric.buildActivity(ContainerActivity.class, next).setup().get();
        idle(20);
        String shown = String.join(" | ", texts(shop.getWindow().getDecorView()));
        assertTrue(shown, shown.contains("Yearly") && shown.contains("Monthly"));
        // The expected 5.00 equals 59.99 / 12 = 4.999 rounded to two places, next to the monthly
        // 9.99 and the yearly billing line.
        assertTrue(shown, shown.contains("5.00") && shown.contains("9.99") && shown.contains("Billed USD 59.99/year"));

        // First tap with no purchase in the store: no status screen, no VIP, and the server's
        // misc-info still reports a free user.
        ConnectJobsTest.reachable(shop.findViewById(R.id.fl_buy_recommend)).performClick();
        idle(20);
        assertFalse(started(shop).contains(PayStatusActivity.class.getName()));
        assertFalse(UserManager.getInstance().isVip());
        assertTrue(get("/user/misc-info").contains("\"is_pro_user\":false"));

        // The purchase names the app's own package and token tok-yearly; with markPaid the server
        // treats that token as paid, so the next tap must make the user VIP and list the order as
        // completed.
        BillingClient.addPurchase(new Purchase("{\"packageName\":\"" + shop.getPackageName()
                + "\",\"productId\":\"vip_yearly\",\"purchaseToken\":\"tok-yearly\",\"acknowledged\":true}", "sig"));
        Launch.server.markPaid("tok-yearly");
        ConnectJobsTest.reachable(shop.findViewById(R.id.fl_buy_recommend)).performClick();
        idle(20);
        assertTrue(UserManager.getInstance().isVip());
        String orders = get("/orders");
        assertTrue(orders, orders.contains("\"order_no\":\"tok-yearly\"") && orders.contains("\"state\":\"completed\""));
        // A newly built home, after 3 s of simulated idling, must hide the buy icon for the VIP
        // user.
        Activity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle(30);
        assertEquals(View.GONE, again.findViewById(R.id.iv_buy).getVisibility());
    }

    /**
     * Sends a GET with the signed-in user's access token as the Authorization header and returns
     * the body; try-with-resources closes the response.
     */
    private static String get(String path) throws Exception {
        Request request = new Request.Builder().url(Launch.server.baseUrl() + path).header("Authorization", UserManager.getInstance().getAccessToken()).build();
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            return response.body().string();
        }
    }
}
