/*
 * Opens three paywall variants and waits on each until it shows the yearly price, with no product
 * added to the emptied billing store. The launch callback collects the texts of each screen whose
 * name ends in "dialog", which is how the splash offer is read. The servers popup is made through
 * PageRouter and read back as the application's latest popup window. The discount page is launched
 * through PageRouter and followed from home.
 */
package com.melnovio.svpn.jobs;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.PopupWindow;

import androidx.fragment.app.FragmentActivity;

import com.android.billingclient.api.BillingClient;
import com.melnovio.svpn.Launch;
import com.melnovio.svpn.R;
import com.melnovio.svpn.TikApp;
import com.melnovio.svpn.route.ContainerActivity;
import com.melnovio.svpn.route.PageRouter;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

/**
 * Job 26: the paywall variants other than the buy icon's: the first offer on the splash, the
 * "servers" popup a locked region opens, and the discount page, each with the server's goods.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TikApp.class, instrumentedPackages = "com.melnovio.svpn")
public class PaywallVariantsJobTest {
    @BeforeClass
    public static void startServer() throws Exception {
        Launch.startServer();
    }

    @AfterClass
    public static void stopServer() {
        Launch.stopServer();
    }

    /**
     * Takes a Supplier rather than a View so each poll reads the root afresh; waits until the
     * joined texts contain "$59.99" and returns them joined by " | ".
     */
    private static String shownOnceLoaded(Supplier<View> root) throws InterruptedException {
        AccountJobsTest.waitFor(() -> String.join(" | ", PayJobsTest.texts(root.get())).contains("$59.99"));
        return String.join(" | ", PayJobsTest.texts(root.get()));
    }

    @Test
    public void splashOfferServersPopupAndDiscountPageShowTheCataloguesGoods() throws Exception {
        BillingClient.clearStore();
        List<String> offer = new ArrayList<>();
        Activity home = Launch.run((name, texts) -> {
            if (name.endsWith("dialog")) offer.addAll(texts);
        });
        assertTrue(offer.toString(), String.join(" | ", offer).contains("$59.99"));

        // Shows the PAGE_SERVERS popup anchored to home's buy icon, so the application's latest
        // popup window is this one.
        PageRouter.createPopup((FragmentActivity) home, PageRouter.PAGE_SERVERS, 5, null).showAt(home.findViewById(R.id.iv_buy), null);
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(shownOnceLoaded(popup::getContentView).contains("$59.99"));

        // Empties home's queue of started activities so the follow below finds the discount
        // container launched next.
        while (shadowOf(home).getNextStartedActivity() != null) {
        }
        PageRouter.launchContainerWithData((FragmentActivity) home, PageRouter.PAGE_DISCOUNT, 13, null);
        ContainerActivity discount = AccountJobsTest.follow(home, ContainerActivity.class);
        String shown = shownOnceLoaded(() -> discount.getWindow().getDecorView());
        // $119.88 is twelve times the monthly 9.99, shown beside the yearly $59.99.
        assertTrue(shown, shown.contains("$59.99") && shown.contains("$119.88"));
    }
}
