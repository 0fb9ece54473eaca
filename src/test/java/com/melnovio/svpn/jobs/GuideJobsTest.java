/*
 * Drives home's drawer against the test server that Launch starts once for the class. The guide
 * entry must show all four guide strings and close on confirm. The other-devices entry must show
 * one tip before sign-in and the other after it. An account is created on the server first so the
 * sign-in made from the devices screen can succeed. Helpers shared with AccountJobsTest and
 * SettingsJobsTest do the tapping, the following of started screens and the waiting.
 */
package com.melnovio.svpn.jobs;

import static com.melnovio.svpn.jobs.AccountJobsTest.follow;
import static com.melnovio.svpn.jobs.AccountJobsTest.post;
import static com.melnovio.svpn.jobs.AccountJobsTest.signIn;
import static com.melnovio.svpn.jobs.AccountJobsTest.waitFor;
import static com.melnovio.svpn.jobs.SettingsJobsTest.started;
import static com.melnovio.svpn.jobs.SettingsJobsTest.tap;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melnovio.svpn.Launch;
import com.melnovio.svpn.R;
import com.melnovio.svpn.TikApp;
import com.melnovio.svpn.activity.LoginActivity;
import com.melnovio.svpn.activity.OtherDecvicesActivity;
import com.melnovio.svpn.activity.TokUseGuideActivity;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/**
 * Job 12: the TikTok guide and "use on other devices" from the home screen's drawer.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TikApp.class, instrumentedPackages = "com.melnovio.svpn")
public class GuideJobsTest {
    @BeforeClass
    public static void startServer() throws Exception {
        Launch.startServer();
    }

    @AfterClass
    public static void stopServer() {
        Launch.stopServer();
    }

    /**
     * Collects the text of each TextView that is currently shown, walking the tree depth-first.
     * isShown checks the whole parent chain, so a tip inside a hidden container is left out. That
     * lets the test tell which of two alternative tips is on screen.
     */
    private static List<String> shown(View view) {
        List<String> texts = new ArrayList<>();
        if (view instanceof TextView && view.isShown()) texts.add(((TextView) view).getText().toString());
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts.addAll(shown(((ViewGroup) view).getChildAt(i)));
        }
        return texts;
    }

    /**
     * Resolves each string id against the screen itself, so expected texts use the same resources
     * the screen renders with.
     */
    private static List<String> strings(Activity screen, int... strings) {
        List<String> texts = new ArrayList<>();
        for (int id : strings) texts.add(screen.getString(id));
        return texts;
    }

    @Test
    public void job12GuidesShowTheirContentAndOtherDevicesFollowsTheSignIn() throws Exception {
        post("/user/setup", "{\"email\":\"guide@example.com\",\"password\":\"secret1\"}");
        Activity main = Launch.run((name, texts) -> { });
        tap(main, R.id.ll_nav_tiktok);
        TokUseGuideActivity guide = follow(main, TokUseGuideActivity.class);
        assertTrue(shown(guide.getWindow().getDecorView()).containsAll(strings(guide, R.string.tiktok_use_guide_1,
                R.string.tiktok_use_guide_2, R.string.tiktok_use_guide_3, R.string.tiktok_use_guide_4)));
        tap(guide, R.id.btn_confirm);
        // Confirming must finish the guide rather than open another screen.
        assertTrue(guide.isFinishing());

        tap(main, R.id.ll_nav_devcies);
        OtherDecvicesActivity devices = follow(main, OtherDecvicesActivity.class);
        List<String> texts = shown(devices.getWindow().getDecorView());
        // Before sign-in only the first tip is shown; the signed-in tip must be absent from the
        // shown texts, not merely present but hidden.
        assertTrue(texts.contains(devices.getString(R.string.use_on_other_devices_tip)));
        assertFalse(texts.contains(devices.getString(R.string.use_on_other_devices_tip_1)));
        tap(devices, R.id.btn_sign_in);
        LoginActivity login = follow(devices, LoginActivity.class);
        signIn(login, "guide@example.com", "secret1");
        waitFor(login::isFinishing);
        started();

        // A freshly opened devices screen, now reached while signed in, must swap the tips.
        tap(main, R.id.ll_nav_devcies);
        devices = follow(main, OtherDecvicesActivity.class);
        texts = shown(devices.getWindow().getDecorView());
        assertTrue(texts.contains(devices.getString(R.string.use_on_other_devices_tip_1)));
        assertFalse(texts.contains(devices.getString(R.string.use_on_other_devices_tip)));
    }
}
