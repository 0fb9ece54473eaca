/*
 * Loads reward-video waterfalls built from chosen ad sources and checks which unit ends up ready.
 * A source with an empty unit id fails, and the load moves on to the next network, whose unit
 * becomes the first ready one. For the VIP case, the API is pointed at a local ApiServer, a device
 * user is registered, a gift code is redeemed and user info reloaded, and a waterfall then yields
 * no ready or loading ad. Each static the VIP test changes is saved before the test and put back
 * in its finally block.
 */
package com.melnovio.common.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.tordevio.core.FobApp;
import com.melnovio.common.ad.entity.AdsInfo;
import com.melnovio.common.ad.operator.RewardVideoOperator;
import com.melnovio.common.api.ApiClient;
import com.melnovio.common.api.ApiConstants;
import com.melnovio.common.api.BestUrlManager;
import com.melnovio.common.api.HttpClientManager;
import com.melnovio.common.user.UserManager;
import com.melnovio.server.ApiServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

import io.reactivex.Observable;

/** Job 4: a placement's waterfall moves on to the next network when one fails to load; a VIP user gets no ad. */
@RunWith(RobolectricTestRunner.class)
public class AdWaterfallTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Every source is a reward-video unit; only the network type and the unit id vary.
     */
    private static AdsInfo.AdListBean.AdSourceBean source(String network, String unitId) {
        AdsInfo.AdListBean.AdSourceBean bean = new AdsInfo.AdListBean.AdSourceBean();
        bean.setType(network);
        bean.setAd_type("reward_video");
        bean.setUnit_id(unitId);
        return bean;
    }

    private RewardVideoOperator loadWaterfall(AdsInfo.AdListBean.AdSourceBean... sources) {
        RewardVideoOperator waterfall = new RewardVideoOperator();
        waterfall.init(context);
        waterfall.setAdSourceList(Arrays.asList(sources));
        waterfall.load();
        // Five idles of the main looper let loads that post further work reach their result before
        // the waterfall is read.
        for (int i = 0; i < 5; i++) {
            ShadowLooper.idleMainLooper();
        }
        return waterfall;
    }

    /**
     * Polls at most 100 times with 100 ms sleeps, about 10 seconds, idling the main looper each
     * time; an error is rethrown as an AssertionError, and no value in time fails assertNotNull.
     */
    private static <T> T await(Observable<T> observable) throws Exception {
        AtomicReference<T> result = new AtomicReference<>();
        AtomicReference<Throwable> error = new AtomicReference<>();
        observable.subscribe(result::set, error::set);
        for (int i = 0; i < 100 && result.get() == null && error.get() == null; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(100);
        }
        if (error.get() != null) {
            throw new AssertionError(error.get());
        }
        assertNotNull(result.get());
        return result.get();
    }

    @Before
    public void setUp() {
        FobApp.application = RuntimeEnvironment.getApplication();
        // The ad SDKs are started before every test, so each waterfall can load its networks.
        AdController.getInstance().initSdk(context);
    }

    @Test
    public void failedNetworkHandsTheLoadToTheNext() {
        RewardVideoOperator waterfall = loadWaterfall(source("yandex", ""), source("admob", "ca-app-pub-1/2"));

        AdUnit ready = waterfall.findFirstReadyAd();
        assertNotNull(ready);
        assertEquals("admob", ready.getAdSource().getType());
        // The first unit, from the failed source, must not be among the ready ads.
        assertFalse(waterfall.getReadyAds().contains(waterfall.ads.get(0)));
    }

    @Test
    public void vipUserGetsNoAd() throws Exception {
        // Port 0 lets the local server pick a free port.
        ApiServer server = ApiServer.start(0);
        // These three values are global, so they are saved here and restored in the finally block.
        String savedBaseUrl = System.getProperty(ApiConstants.BASE_URL_PROPERTY);
        String savedApiUrl = ApiConstants.baseUrl;
        String savedHostsUrl = BestUrlManager.baseUrlV1;
        try {
            System.setProperty(ApiConstants.BASE_URL_PROPERTY, server.baseUrl());
            ApiConstants.init(server.baseUrl(), "en");
            HttpClientManager.getInstance(context);
            // Registers or fetches a user against the local server, which the redeem call below
            // needs.
            await(UserManager.getInstance().fetchUserInfoOrRegister(true));
            server.addRedeemCode("GIFT30", 30);
            await(ApiClient.getInstance().redeemGiftCode("GIFT30"));
            // User info is reloaded after the redeem, so isVip reads the updated account.
            await(UserManager.getInstance().loadUserInfo());
            assertTrue(UserManager.getInstance().isVip());

            RewardVideoOperator waterfall = loadWaterfall(source("admob", "ca-app-pub-1/2"));

            // Null means the waterfall has neither a ready ad nor one loading.
            assertNull(waterfall.getReadyOrLoadingAd());
        } finally {
            UserManager.getInstance().logout();
            server.stop();
            // A property that was unset before the test keeps the local server's URL afterwards.
            if (savedBaseUrl != null) {
                System.setProperty(ApiConstants.BASE_URL_PROPERTY, savedBaseUrl);
            }
            ApiConstants.baseUrl = savedApiUrl;
            BestUrlManager.baseUrlV1 = savedHostsUrl;
        }
    }
}
