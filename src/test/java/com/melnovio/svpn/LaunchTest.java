/*
 * Runs the whole launch flow once through the shared Launch harness against a local API server,
 * recording only screen names. It then asks that server directly whether the user the app signed
 * up exists. The class hooks delegate to Launch so that the server's URLs are in the system
 * properties before the app starts.
 */
package com.melnovio.svpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.melnovio.common.user.UserManager;
import com.melnovio.svpn.activity.MainActivity;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Job 1: from the manifest's Application and the launcher, a new user reaches home. Instrumenting
 * the app's package gives the test a sandbox of its own: no singleton of an earlier test is left.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TikApp.class, instrumentedPackages = "com.melnovio.svpn")
public class LaunchTest {
    @BeforeClass
    public static void startServer() throws Exception {
        Launch.startServer();
    }

    @AfterClass
    public static void stopServer() {
        Launch.stopServer();
    }

    @Test
    public void newUserGoesFromSplashThroughTheFirstOfferToHomeRegisteredOnTheServer() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Confirms that the Application Robolectric created is the class named in the manifest.
        assertEquals(app.getApplicationInfo().className, app.getClass().getName());
        List<String> screens = new ArrayList<>();
        // Only names are kept; a dialog arrives under its activity's name followed by " dialog".
        Activity last = Launch.run((name, texts) -> screens.add(name));

        assertEquals("SplashActivity", screens.get(0));
        assertTrue(screens.toString(), screens.contains("SplashActivity dialog"));
        assertTrue(screens.toString(), last instanceof MainActivity);

        // The token is the one UserManager stored during the run. A code of 0 and a matching
        // user_id show that the server registered this very user.
        String token = UserManager.getInstance().getAccessToken();
        Request request = new Request.Builder().url(Launch.server.baseUrl() + "/user/misc-info").header("Authorization", token).build();
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            JsonObject info = JsonParser.parseString(response.body().string()).getAsJsonObject();
            assertEquals(0, info.get("code").getAsInt());
            assertEquals(UserManager.getInstance().getUserId(), info.get("user_id").getAsInt());
        }
    }
}
