package com.melnovio.svpn;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.dralarex.shadowsocks.Constants;
import com.dralarex.shadowsocks.ShadowsocksVpnService;
import com.github.kr328.clash.service.TunService;
import com.melnovio.common.connect.ConnectStatusService;
import com.melnovio.server.ApiServer;
import com.melnovio.svpn.activity.MainActivity;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.model.InitializationError;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.function.BooleanSupplier;

/**
 * Starts the program as its host would: the manifest's Application, the launcher activity, each
 * activity it starts, and the services it binds or starts; prints every screen with its visible
 * texts and writes the last one to last-screen.png in the build folder; a dialog is closed by its
 * close button, as a user would. Run: mvn test -Dtest=Launch
 */
@RunWith(Launch.Runner.class)
@Config(application = TikApp.class)
public class Launch {
    /** Native graphics, to draw the last screen, where Robolectric has them (not on Linux on Arm). */
    public static class Runner extends RobolectricTestRunner {
        static {
            if (!System.getProperty("os.name").startsWith("Linux") || System.getProperty("os.arch").matches("amd64|x86_64")) {
                System.setProperty("robolectric.graphicsMode", "NATIVE");
            }
        }

        public Runner(Class<?> testClass) throws InitializationError {
            super(testClass);
        }
    }

    public interface Screens {
        void onScreen(String name, List<String> texts);
    }

    public static ApiServer server;

    /** The screens of the last run: the next run closes them, as the system does at a cold start. */
    private static final List<ActivityController<?>> opened = new ArrayList<>();
    /** The running services by class: a start goes to the running one, as the system does. */
    private static final Map<String, Service> services = new HashMap<>();
    private static int startId;

    /** The server stand-in on a free port; the settings point the app at it before it starts. */
    @BeforeClass
    public static void startServer() throws Exception {
        server = ApiServer.start(0);
        System.setProperty("api.base.url", server.baseUrl());
        System.setProperty("api.doh.primary", server.dohUrl());
        System.setProperty("api.doh.secondary", server.dohUrl());
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Test
    public void start() throws Exception {
        Activity last = run((name, texts) -> System.out.println("== " + name + "\n   " + String.join(" | ", texts)));
        if (System.getProperty("robolectric.graphicsMode") == null) return;
        Properties config = new Properties();
        config.load(Launch.class.getResourceAsStream("/com/android/tools/test_config.properties"));
        File png = new File(new File(config.getProperty("android_resource_apk")).getParentFile(), "last-screen.png");
        draw(last, png);
        System.out.println("== last screen drawn to " + png);
    }

    /** Runs from the launcher until MainActivity is up (or 60 s pass); returns the last screen. */
    public static Activity run(Screens screens) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        return run(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()), screens);
    }

    /** Likewise from the given intent, as the system starts the app from a link the user taps. */
    public static Activity run(Intent launch, Screens screens) throws Exception {
        for (ActivityController<?> controller : opened) {
            if (!controller.get().isDestroyed()) controller.pause().stop().destroy();
        }
        opened.clear();
        services.clear();
        Application app = RuntimeEnvironment.getApplication();
        serve(app, new Intent(app, ConnectStatusService.class), ConnectStatusService.class);
        serve(app, new Intent(app, ShadowsocksVpnService.class).setAction(Constants.Action.SERVICE), ShadowsocksVpnService.class);
        serve(app, new Intent(app, TunService.class), TunService.class);
        Intent intent = launch;
        Activity screen = null;
        List<Object> seen = new ArrayList<>();
        long end = System.currentTimeMillis() + 60_000;
        while (System.currentTimeMillis() < end) {
            if (intent != null) {
                Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
                ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
                opened.add(controller);
                screen = controller.get();
                seen.add(screen);
                if (screen instanceof MainActivity) {
                    for (int i = 0; i < 50; i++) idle();
                }
                screens.onScreen(cls.getSimpleName(), texts(screen.getWindow().getDecorView()));
                if (screen instanceof MainActivity) break;
            }
            idle();
            for (Dialog dialog : dialogs(screen)) {
                if (seen.contains(dialog)) continue;
                seen.add(dialog);
                screens.onScreen(screen.getClass().getSimpleName() + " dialog", texts(dialog.getWindow().getDecorView()));
                View close = dialog.findViewById(R.id.iv_close);
                if (close != null) close.performClick();
            }
            intent = shadowOf(app).getNextStartedActivity();
        }
        return screen;
    }

    /** Runs the main looper 50 ms on and hands each service the app started its start command. */
    public static void idle() throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        Thread.sleep(20);
        Application app = RuntimeEnvironment.getApplication();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            Service service = services.get(cls.getName());
            if (service == null) services.put(cls.getName(), service = Robolectric.buildService(cls, intent).create().get());
            service.onStartCommand(intent, 0, ++startId);
        }
    }

    /** Idles until done holds, or 60 s pass. */
    public static void waitFor(BooleanSupplier done) throws Exception {
        long end = System.currentTimeMillis() + 60_000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) idle();
    }

    private static void serve(Application app, Intent intent, Class<? extends Service> cls) {
        Service service = Robolectric.buildService(cls, intent).create().get();
        services.put(cls.getName(), service);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, cls), service.onBind(intent));
    }

    private static List<Dialog> dialogs(Activity activity) {
        List<Dialog> found = new ArrayList<>();
        if (activity instanceof FragmentActivity) {
            for (Fragment f : ((FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
                if (f instanceof DialogFragment && ((DialogFragment) f).getDialog() != null && ((DialogFragment) f).getDialog().isShowing()) {
                    found.add(((DialogFragment) f).getDialog());
                }
            }
        }
        return found;
    }

    private static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString().replace('\n', ' '));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return out;
    }

    private static void draw(Activity activity, File png) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
