/*
 * Installs two apps that request network access into Robolectric's package manager and starts the
 * app. It then goes from the drawer's per-app proxy row, through the proxy screen, to a VPN
 * connect. The app left unselected must end up in the VPN service store's access-control list in
 * `DenySelected` mode, and the selected app must not. The choice is saved when the proxy screen is
 * destroyed and read back through `AppConfigManager.getDisProxyApps`. The same connection is then
 * used for a `DebugActivity` check: a long press on its config text copies that text to the
 * clipboard and shows a toast. The connect and consent helpers come from `ConnectJobsTest`.
 */
package com.melnovio.svpn.jobs;

import static com.melnovio.svpn.Launch.waitFor;
import static com.melnovio.svpn.jobs.ConnectJobsTest.answerConsent;
import static com.melnovio.svpn.jobs.ConnectJobsTest.tapConnect;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.github.kr328.clash.service.model.AccessControlMode;
import com.github.kr328.clash.service.store.ServiceStore;
import com.melnovio.clash.ProfileStoreManager;
import com.melnovio.common.activity.DebugActivity;
import com.melnovio.common.app.AppConfigManager;
import com.melnovio.common.connect.vpn.VpnPreparer;
import com.melnovio.svpn.Launch;
import com.melnovio.svpn.R;
import com.melnovio.svpn.TikApp;
import com.melnovio.svpn.activity.TikAppProxyActivity;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

/**
 * Job 24, the per-app proxy from the side drawer, up to the connect that hands the chosen apps to
 * the VPN core; then job 38, the debug screen by its intent, on that connection.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TikApp.class, instrumentedPackages = "com.melnovio.svpn")
public class AppProxyJobTest {
    /**
     * The label of each app is the part after its last dot, so these appear on screen as "browser"
     * and "chat".
     */
    private static final String[] APPS = {"org.example.browser", "org.example.chat"};

    @BeforeClass
    public static void startServer() throws Exception {
        Launch.startServer();
    }

    @AfterClass
    public static void stopServer() {
        Launch.stopServer();
    }

    /** Installs an app that uses the network, and tells the app as the system does. */
    private static void install(Application app, String pkg) {
        // The app is registered with the INTERNET permission requested and a label cut from the
        // package name, for example "org.example.browser" becomes "browser". The `PACKAGE_ADDED`
        // broadcast with a `package:` URI then tells the running app about it.
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.requestedPermissions = new String[]{Manifest.permission.INTERNET};
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = pkg.substring(pkg.lastIndexOf('.') + 1);
        shadowOf(app.getPackageManager()).installPackage(info);
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + pkg)));
    }

    /**
     * Depth-first search for a `TextView` whose text equals `label` exactly. It returns the first
     * match in child order, or null when no view in the tree matches.
     */
    private static View row(View view, String label) {
        if (view instanceof TextView && label.contentEquals(((TextView) view).getText())) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = row(((ViewGroup) view).getChildAt(i), label);
            if (found != null) return found;
        }
        return null;
    }

    @Test
    public void chosenAppsAreSavedOnLeavingAndGoToTheCoreAtTheNextConnect() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        for (String pkg : APPS) install(app, pkg);
        Activity home = Launch.run((name, texts) -> { });
        // The app list is scanned again 10 s after the package broadcasts.
        waitFor(() -> AppConfigManager.getInstance().getThirdAppInfos().size() == APPS.length);

        // The drawer's proxy row starts `TikAppProxyActivity`. Its intent is taken from the
        // application shadow, and the screen is built from it.
        home.findViewById(R.id.ll_nav_proxy).performClick();
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(TikAppProxyActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<TikAppProxyActivity> proxy = Robolectric.buildActivity(TikAppProxyActivity.class, intent).setup();
        View screen = proxy.get().getWindow().getDecorView();
        // The master switch carries its label.
        View label = row(screen, "Per-app proxy");
        assertNotNull(label);
        ConnectJobsTest.reachable(label);
        // With the master switch off, the "all" switch, the search and the app list are out of sight.
        assertFalse(proxy.get().findViewById(R.id.iv_all).isShown());
        assertFalse(proxy.get().findViewById(R.id.et_search).isShown());
        assertFalse(proxy.get().findViewById(R.id.recyclerview).isShown());
        // Turning the master switch on brings the search field into sight.
        proxy.get().findViewById(R.id.iv_proxy_enable).performClick();
        assertTrue(proxy.get().findViewById(R.id.et_search).isShown());
        // Both app rows must be listed before one is picked. The label's parent is the row that
        // holds its `iv_select` toggle.
        waitFor(() -> row(screen, "browser") != null && row(screen, "chat") != null);
        View browser = (View) row(screen, "browser").getParent();
        // The browser app starts out selected, and the click turns that off. No loading view
        // appears after the click.
        assertTrue(browser.findViewById(R.id.iv_select).isSelected());
        browser.findViewById(R.id.iv_select).performClick();
        assertNull(screen.findViewById(R.id.dialog_loading_view));
        ((EditText) proxy.get().findViewById(R.id.et_search)).setText("chat");
        View list = proxy.get().findViewById(R.id.recyclerview);
        waitFor(() -> row(list, "browser") == null);
        assertNotNull(row(list, "chat"));
        ConnectJobsTest.reachable(proxy.get().findViewById(R.id.ll_clear));
        // Destroying the screen saves the choice. Only the deselected browser app is stored as not
        // proxied.
        proxy.pause().stop().destroy();
        assertEquals(Collections.singleton("org.example.browser"), AppConfigManager.getInstance().getDisProxyApps());

        // Taps connect and answers the VPN consent request for `VpnPreparer.REQUEST_CODE_CONNECT`
        // with RESULT_OK, as if the user granted VPN access.
        tapConnect(home);
        answerConsent(home, VpnPreparer.REQUEST_CODE_CONNECT, Activity.RESULT_OK);
        ServiceStore store = ProfileStoreManager.getInstance().getServiceStore();
        // The connect hands the list to the service store in the background, so the test waits for
        // the browser package to arrive. The mode must be `DenySelected`, with browser listed and
        // chat absent.
        waitFor(() -> store.getAccessControlPackages().contains("org.example.browser"));
        assertEquals(AccessControlMode.DenySelected, store.getAccessControlMode());
        assertTrue(store.getAccessControlPackages().contains("org.example.browser"));
        assertFalse(store.getAccessControlPackages().contains("org.example.chat"));

        // The debug screen is opened directly by its explicit intent while the connection is up.
        DebugActivity debug = Robolectric.buildActivity(DebugActivity.class, new Intent(app, DebugActivity.class)).setup().get();
        TextView config = debug.findViewById(R.id.tv_config);
        assertTrue(config.performLongClick());
        ClipboardManager clipboard = app.getSystemService(ClipboardManager.class);
        assertEquals(config.getText().toString(), clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        // The toast text shown after copying is compared exactly as the app shows it.
        assertEquals("复制成功", ShadowToast.getTextOfLatestToast());
    }
}
