/*
 * Exercises three drawer rows on home: the Telegram link, restore purchases, and copy ids.
 * tapInDrawer opens the drawer through DrawerJobTest, asserts that the row is tappable, and taps
 * it through SettingsJobsTest. restore confirms the notice dialog and waits for the toast that
 * reports the outcome. The billing store is emptied before launch, so the first restore finds
 * nothing; a purchase is then added and its token marked paid, and the second restore succeeds and
 * makes the user VIP.
 */
package com.melnovio.svpn.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.melnovio.common.user.UserManager;
import com.melnovio.svpn.Launch;
import com.melnovio.svpn.R;
import com.melnovio.svpn.TikApp;
import com.tordevio.core.util.DeviceIdUtils;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Job 11: the side drawer's Telegram row, restore purchases and copy ids.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TikApp.class, instrumentedPackages = "com.melnovio.svpn")
public class DrawerActionsJobTest {
    @BeforeClass
    public static void startServer() throws Exception {
        Launch.startServer();
    }

    @AfterClass
    public static void stopServer() {
        Launch.stopServer();
    }

    /** A finger taps one of the rows of the open drawer. */
    private static void tapInDrawer(Activity home, int row) throws Exception {
        DrawerJobTest.openDrawer(home);
        // The row must be shown and at least 8 px each way after the drawer opens.
        ConnectJobsTest.reachable(home.findViewById(row));
        SettingsJobsTest.tap(home, row);
    }

    private static void restore(Activity home) throws Exception {
        // Clears earlier toasts, so the wait below cannot pass at once on a toast from before this
        // restore.
        ShadowToast.reset();
        tapInDrawer(home, R.id.ll_nav_restore);
        // The latest dialog is taken to be the confirmation, and its title is checked to make sure
        // of that.
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals(home.getString(R.string.dialog_title_notice), ((TextView) confirm.findViewById(R.id.tv_title)).getText().toString());
        confirm.findViewById(R.id.tv_confirm).performClick();
        AccountJobsTest.waitFor(() -> ShadowToast.getLatestToast() != null);
    }

    @Test
    public void drawerOpensTelegramRestoresFromTheStoreAndCopiesIds() throws Exception {
        // Emptied before the app starts, so the first restore has no purchase to find.
        BillingClient.clearStore();
        Activity home = Launch.run((name, texts) -> {});
        SettingsJobsTest.started();

        tapInDrawer(home, R.id.ll_nav_tg);
        // The Telegram row's intent is the next started activity.
        Intent telegram = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, telegram.getAction());
        assertTrue(telegram.getDataString(), telegram.getDataString().startsWith("https://t.me/"));

        restore(home);
        assertEquals(home.getString(R.string.nothing_restore), ShadowToast.getTextOfLatestToast());
        assertFalse(UserManager.getInstance().isVip());
        BillingClient.addPurchase(new Purchase("{\"productId\":\"vip_monthly\",\"purchaseToken\":\"tok-restore\"}", "sig"));
        // The purchase goes into the store and its token is marked paid on the server before the
        // second restore.
        Launch.server.markPaid("tok-restore");
        restore(home);
        assertEquals(home.getString(R.string.restore_success), ShadowToast.getTextOfLatestToast());
        // The VIP flag may change after the toast, so it is polled for separately.
        AccountJobsTest.waitFor(() -> UserManager.getInstance().isVip());
        assertTrue(UserManager.getInstance().isVip());

        tapInDrawer(home, R.id.ll_raw_user_info);
        ClipboardManager clipboard = (ClipboardManager) home.getSystemService(Context.CLIPBOARD_SERVICE);
        String ids = clipboard.getPrimaryClip().getItemAt(0).getText().toString();
        // The two labels differ in spacing ("User id:" with no space, "Device id: " with one) and
        // are matched exactly.
        assertTrue(ids, ids.contains("User id:" + UserManager.getInstance().getUserId()) && ids.contains("Device id: " + DeviceIdUtils.getDeviceId(home)));
    }
}
