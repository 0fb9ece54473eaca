/*
 * Runs UserManager, the Play billing path and ThirdPartyPayManager against a local ApiServer.
 * startServer points the base URL property and BestUrlManager's hosts at it and saves the old
 * values for stopServer. setUp resets the billing store and logs out, so each test starts with no
 * purchases and no user. signUp makes a fresh account on each call, and errorCode turns a failing
 * call into the server's numeric code.
 */
package com.melnovio.common.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import androidx.activity.ComponentActivity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.melnovio.common.api.ApiClient;
import com.melnovio.common.api.ApiConstants;
import com.melnovio.common.api.BestUrlManager;
import com.melnovio.common.api.HttpClientManager;
import com.melnovio.common.api.error.ApiError;
import com.melnovio.common.pay.entity.ChargeOrderStatus;
import com.melnovio.common.user.UserManager;
import com.melnovio.common.user.entity.UserInfo;
import com.melnovio.server.ApiServer;
import com.tordevio.core.FobApp;
import com.tordevio.core.util.PrefsUtils;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;
import io.reactivex.observers.TestObserver;

/**
 * Accounts, the VIP rule, Play purchases and third-party orders against the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountAndPayTest {
    /**
     * Counter behind signUp, so each sign-up in a run uses an email the server has not seen.
     */
    private static final AtomicInteger EMAILS = new AtomicInteger();
    private static ApiServer server;
    private static String savedBaseUrlProperty;
    private static String savedHostsUrl;

    @BeforeClass
    public static void startServer() throws Exception {
        // Port 0 lets the system pick a free port; baseUrl reports the one it chose.
        server = ApiServer.start(0);
        savedBaseUrlProperty = System.getProperty(ApiConstants.BASE_URL_PROPERTY);
        savedHostsUrl = BestUrlManager.baseUrlV1;
        System.setProperty(ApiConstants.BASE_URL_PROPERTY, server.baseUrl());
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
        if (savedBaseUrlProperty != null) {
            System.setProperty(ApiConstants.BASE_URL_PROPERTY, savedBaseUrlProperty);
        }
        BestUrlManager.setBestUrl("hosts", savedHostsUrl);
    }

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        FobApp.application = app;
        ApiConstants.init(server.baseUrl(), "en");
        BestUrlManager.setBestUrl("hosts", server.baseUrl());
        // Called to create the HTTP client for the application set just above; the returned
        // instance is not kept.
        HttpClientManager.getInstance(app);
        BillingClient.clearStore();
        UserManager.getInstance().logout();
    }

    private static String signUp() {
        String email = "u" + EMAILS.incrementAndGet() + "@example.org";
        UserManager.getInstance().registerAndLogin(email, "secret1").blockingFirst();
        return email;
    }

    @Test
    public void deviceRegistrationThenLoginKeepsTokenAndUser() {
        // With no account, fetchUserInfoOrRegister(true) registers the device; the token and the
        // user are expected in prefs under key_login_info and key_user_info, with the token stored
        // without its Bearer prefix.
        UserInfo user = UserManager.getInstance().fetchUserInfoOrRegister(true).blockingFirst();

        assertTrue(UserManager.getInstance().isLoggedIn());
        assertFalse(UserManager.getInstance().isAccountLogin());
        assertEquals(user.user_id, UserManager.getInstance().getUserId());
        String auth = UserManager.getInstance().getAccessToken();
        assertTrue(auth.startsWith("Bearer "));
        assertTrue(PrefsUtils.get("key_login_info", "").contains(auth.substring("Bearer ".length())));
        assertTrue(PrefsUtils.get("key_user_info", "").contains("\"user_id\":" + user.user_id));
    }

    @Test
    public void wrongPasswordGivesTheServerError() throws Exception {
        String email = signUp();
        UserManager.getInstance().logout();
        // The failed login surfaces ERR_PASSWORD and leaves the user logged out.
        assertEquals(ApiServer.ERR_PASSWORD, errorCode(UserManager.getInstance().loginWithPassword(email, "wrong")));
        assertFalse(UserManager.getInstance().isLoggedIn());
    }

    @Test
    public void vipNeedsUnexpiredTimeThatIsNotAdTime() {
        // VIP holds when expire_at_time, 2000, is past ads_expire_at_time, 1000; with both at 2000
        // the time counts as ad time and gives no VIP, the expired flag overrides the times, and
        // null gives false.
        UserInfo user = new UserInfo();
        user.expire_at_time = 2000;
        user.ads_expire_at_time = 1000;
        assertTrue(UserManager.getInstance().isVipInfo(user));
        user.ads_expire_at_time = 2000;
        assertFalse(UserManager.getInstance().isVipInfo(user));
        user.ads_expire_at_time = 1000;
        user.expired = true;
        assertFalse(UserManager.getInstance().isVipInfo(user));
        assertFalse(UserManager.getInstance().isVipInfo(null));
    }

    @Test
    public void unpaidPurchasesLeaveTheAccountWithoutVip() throws Exception {
        signUp();
        ComponentActivity activity = Robolectric.buildActivity(ComponentActivity.class).setup().get();
        PayService2 pay = SubsPayManager.getPayService();
        pay.registerListener(activity, new DelegatingPayListener());

        // With no purchase in the store, eligibility comes back false rather than as an error.
        assertFalse(pay.queryPlanEligibility(activity, 2, PurchasePlan.EMPTY).blockingFirst());

        // The server has not marked this token paid, so the check fails with ERR_NOT_PAID and the
        // reloaded user stays non-VIP.
        BillingClient.addPurchase(purchase("tok-unpaid"));
        assertEquals(ApiServer.ERR_NOT_PAID, errorCode(pay.queryPlanEligibility(activity, 2, PurchasePlan.EMPTY)));
        UserManager.getInstance().loadUserInfo().blockingFirst();
        assertFalse(UserManager.getInstance().isVip());
    }

    @Test
    public void verifiedPurchaseMakesTheAccountVip() throws Exception {
        signUp();
        ComponentActivity activity = Robolectric.buildActivity(ComponentActivity.class).setup().get();
        PayService2 pay = SubsPayManager.getPayService();
        pay.registerListener(activity, new DelegatingPayListener());
        BillingClient.addPurchase(purchase("tok-paid"));
        // Marking the token paid before the check lets the server verify it, and the reloaded user
        // is VIP.
        server.markPaid("tok-paid");

        assertTrue(pay.queryPlanEligibility(activity, 2, PurchasePlan.EMPTY).blockingFirst());
        UserManager.getInstance().loadUserInfo().blockingFirst();
        assertTrue(UserManager.getInstance().isVip());
    }

    @Test
    public void thirdPartyOrderIsPolledUntilCompleted() throws Exception {
        String email = signUp();
        String orderId = ApiClient.getInstance()
                .createChargeOrder(email, "vip_monthly", "", "", "card", PurchasePlan.EMPTY)
                .blockingFirst().data.id;
        ThirdPartyPayManager manager = ThirdPartyPayManager.getInstance();
        // Records the order for the manager to poll; until markPaid, the server reports it as
        // PROCESSING.
        manager.recordPendingPayment(email, orderId, "card", PurchasePlan.EMPTY);
        assertEquals(ChargeOrderStatus.PROCESSING, manager.queryChargeStatus(orderId).blockingFirst().data.status);
        assertFalse(UserManager.getInstance().isVip());

        server.markPaid(orderId);
        // The poll is expected to dispose itself once it sees the order completed; the loop waits
        // up to 15 seconds of real time, then checks that restoring ended and VIP was granted.
        Disposable poll = manager.getDisposable();
        long deadline = System.currentTimeMillis() + 15_000;
        while (!poll.isDisposed() && System.currentTimeMillis() < deadline) {
            Thread.sleep(100);
        }
        assertTrue(poll.isDisposed());
        assertFalse(manager.isRestoring());
        assertTrue(UserManager.getInstance().isVip());
    }

    /**
     * Expects exactly one error within 10 seconds and reads its API code through ApiError; a call
     * that succeeds fails the assertion.
     */
    private static int errorCode(Observable<?> call) throws InterruptedException {
        TestObserver<?> observer = call.test();
        assertTrue(observer.await(10, TimeUnit.SECONDS));
        assertEquals(1, observer.errorCount());
        return new ApiError(observer.errors().get(0)).getCode();
    }

    /**
     * Builds a Purchase from minimal JSON with this package, product vip_monthly and the given
     * token, plus a fixed signature string.
     */
    private static Purchase purchase(String token) throws Exception {
        return new Purchase("{\"packageName\":\"" + RuntimeEnvironment.getApplication().getPackageName()
                + "\",\"productId\":\"vip_monthly\",\"purchaseToken\":\"" + token + "\",\"acknowledged\":true}", "sig");
    }
}
