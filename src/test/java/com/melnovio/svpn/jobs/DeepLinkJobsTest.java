package com.melnovio.svpn.jobs;

import static com.melnovio.svpn.Launch.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.widget.EditText;

import androidx.test.platform.app.InstrumentationRegistry;

import com.melnovio.common.user.UserManager;
import com.melnovio.svpn.Launch;
import com.melnovio.svpn.R;
import com.melnovio.svpn.TikApp;
import com.melnovio.svpn.activity.SplashActivity;
import com.melnovio.svpn.helper.DeepLinkRouter;
import com.melnovio.svpn.route.ContainerActivity;
import com.melnovio.svpn.route.Page;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Job 34: a link the user taps reaches the launcher as a VIEW intent; the launcher hands it to
 * home, which opens the page of its route. The first link starts the app; the rest are tapped
 * while home runs.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TikApp.class, instrumentedPackages = "com.melnovio.svpn")
public class DeepLinkJobsTest {
    private static final String APP = "https://" + DeepLinkRouter.HOST + "/app/";
    private static Activity main;

    @BeforeClass
    public static void startServer() throws Exception {
        Launch.startServer();
    }

    @AfterClass
    public static void stopServer() {
        Launch.stopServer();
    }

    @Test
    public void eachLinkOpensItsPaywallOrTheRedeemDialogAndAVipUserSkipsThePaywalls() throws Exception {
        // Cold, the splash hands the link on to home, which opens its page once up.
        main = Launch.run(link(APP + "subscribe/standard"), (name, texts) -> { });
        ShadowLooper.idleMainLooper();
        assertEquals(Collections.singletonList("standard"), opened());

        assertEquals(Collections.singletonList("standard"), tap(APP + "subscribe/standard"));
        assertEquals(Collections.singletonList("servers"), tap("https://go.links.example/allapp/subscribe/linesView"));
        assertEquals(Collections.singletonList("discount70"), tap(APP + "subscribe/discount_view_70off"));
        assertEquals(Collections.singletonList("discount"), tap(APP + "subscribe/discount_view_general"));
        assertEquals(Collections.singletonList("init"), tap(APP + "subscribe/initView1"));

        Launch.server.addRedeemCode("GIFT30", 30);
        assertTrue(tap(APP + "feature/redeem?gift_code=GIFT30").isEmpty());
        Dialog redeem = ShadowDialog.getLatestDialog();
        assertEquals("GIFT30", ((EditText) redeem.findViewById(R.id.et_redeem)).getText().toString());
        redeem.findViewById(R.id.tv_confirm).performClick();
        waitFor(() -> UserManager.getInstance().isVip());
        assertTrue(UserManager.getInstance().isVip());

        assertTrue(tap(APP + "subscribe/standard").isEmpty());
        assertTrue(tap(APP + "feature/redeem?gift_code=NEXT").isEmpty());
        assertEquals("NEXT", ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.et_redeem)).getText().toString());
    }

    /** Brings a paused screen back to the front, as the system does when the one above it finishes. */
    static void resume(Activity screen) {
        ReflectionHelpers.callInstanceMethod(Activity.class, screen, "performResume",
                ClassParameter.from(boolean.class, false), ClassParameter.from(String.class, "back"));
        ShadowLooper.idleMainLooper();
    }

    /** The link to the launcher over home; the paywall styles of the screens opened once home is back. */
    private static List<String> tap(String link) throws Exception {
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
        Activity splash = Robolectric.buildActivity(SplashActivity.class, link(link)).setup().get();
        waitFor(splash::isFinishing);
        assertTrue(splash.isFinishing());
        resume(main);
        return opened();
    }

    /** The link as the system hands it to the launcher. */
    private static Intent link(String link) {
        Application app = RuntimeEnvironment.getApplication();
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE).setPackage(app.getPackageName());
        ResolveInfo launcher = app.getPackageManager().resolveActivity(view, 0);
        assertEquals(SplashActivity.class.getName(), launcher.activityInfo.name);
        return view.setClassName(app, launcher.activityInfo.name);
    }

    /** The paywall styles of the screens started since the last look. */
    private static List<String> opened() {
        List<String> styles = new ArrayList<>();
        Application app = RuntimeEnvironment.getApplication();
        for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) {
            if (new ComponentName(app, ContainerActivity.class).equals(next.getComponent())) styles.add(next.getStringExtra(Page.KEY_STYLE));
        }
        return styles;
    }
}
