/*
 * Exercises the core library's prefs, process name, JSON helpers, started-activity count, log
 * switch and storage under Robolectric. setUp points FobApp.application at the test application
 * before any helper reads it. tearDown puts back the default prefs file and turns logging on
 * again, because both are static switches that one test would otherwise leave changed for the
 * next.
 */
package com.tordevio.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.util.Log;

import com.google.gson.reflect.TypeToken;
import com.melnovio.common.connect.vpn.VpnState;
import com.tencent.mmkv.MMKV;
import com.tordevio.core.activity.ActivityStack;
import com.tordevio.core.entity.MacInfo;
import com.tordevio.core.log.LogHelper;
import com.tordevio.core.log.LogUtils;
import com.tordevio.core.util.AppUtils;
import com.tordevio.core.util.JsonUtils;
import com.tordevio.core.util.PrefsUtils;
import com.tordevio.storage.StorageManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;
import java.util.List;

/** The base library's rules that the app's settings, start-up and logging rest on. */
@RunWith(RobolectricTestRunner.class)
public class BaseLibraryTest {

    @Before
    public void setUp() {
        FobApp.application = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        PrefsUtils.setFileName(null);
        LogUtils.setLogEnable(true);
    }

    @Test
    public void prefsKeepEachTypeOnDiskAndSecondaryProcessesUseTheirOwnFile() {
        PrefsUtils.put("count", 3);
        PrefsUtils.put("time", 42L);
        PrefsUtils.put("flag", true);
        PrefsUtils.put("name", "x");
        assertEquals(Integer.valueOf(3), PrefsUtils.get("count", 0));
        assertEquals(Long.valueOf(42L), PrefsUtils.get("time", 0L));
        assertTrue(PrefsUtils.get("flag", false));
        assertEquals("x", PrefsUtils.get(FobApp.application, "name", ""));
        assertEquals("fallback", PrefsUtils.get("missing", "fallback"));
        // Reading the spUtils preferences file directly shows that put writes there.
        assertEquals(42L, FobApp.application.getSharedPreferences("spUtils", Context.MODE_PRIVATE).getLong("time", 0));

        PrefsUtils.setFileName("share_app:push");
        // The file for share_app:push is separate, so the key written as 42 reads as the default 0
        // here.
        assertEquals(Long.valueOf(0L), PrefsUtils.get("time", 0L));
        PrefsUtils.put("time", 7L);
        PrefsUtils.setFileName(null);
        // Resetting to null returns to the default file, where 7 written elsewhere has not
        // replaced 42.
        assertEquals(Long.valueOf(42L), PrefsUtils.get("time", 0L));
    }

    @Test
    public void thisProcessIsTheMainProcess() {
        // Under the test the process name for our own pid equals the package name, which marks the
        // main process.
        assertEquals(FobApp.application.getPackageName(), AppUtils.getProcessName(android.os.Process.myPid()));
    }

    @Test
    public void jsonRoundTripsAndBadTextGivesNull() {
        MacInfo mac = new MacInfo("aid", "imei", "serial", "02:00:00:00:00:00");
        assertEquals(mac, JsonUtils.fromJson(JsonUtils.toJson(mac), MacInfo.class));
        List<Long> times = JsonUtils.fromJson(JsonUtils.toJson(Arrays.asList(1L, 2L)), new TypeToken<List<Long>>() {
        }.getType());
        assertEquals(Arrays.asList(1L, 2L), times);
        assertNull(JsonUtils.fromJson("", MacInfo.class));
        // Both empty and malformed text give null rather than an exception.
        assertNull(JsonUtils.fromJson("{not json", MacInfo.class));
    }

    @Test
    public void startedCountNeverDropsBelowZero() {
        ActivityStack stack = ActivityStack.getInstance();
        int before = stack.getStartedCount();
        stack.incrementStarted();
        stack.decrementStarted();
        stack.decrementStarted();
        // Worked: with before 0, the steps go 1, 0, then stay 0; with before 3 they go 4, 3, 2;
        // either way the result is max(before - 1, 0).
        assertEquals(Math.max(before - 1, 0), stack.getStartedCount());
        for (int i = 0; i < before + 2; i++) {
            stack.decrementStarted();
        }
        // Extra decrements past zero leave the count at zero.
        assertEquals(0, stack.getStartedCount());
    }

    @Test
    public void loggingObeysTheSwitch() {
        ShadowLog.clear();
        // Turning logging off through LogHelper also silences LogUtils.
        LogHelper.setLogEnable(false);
        LogUtils.i("Tag", "hidden %s", 1);
        assertTrue(ShadowLog.getLogsForTag("Tag").isEmpty());
        LogUtils.setLogEnable(true);
        LogUtils.w("Tag", "shown %s", 2);
        // Format arguments are applied, and w logs at warning level.
        assertEquals("shown 2", ShadowLog.getLogsForTag("Tag").get(0).msg);
        assertEquals(Log.WARN, ShadowLog.getLogsForTag("Tag").get(0).type);
    }

    @Test
    public void storageKeepsValuesForEveryInstanceOfTheDefaultStoreAndTheConnectLayersStore() {
        StorageManager.init(FobApp.application);
        StorageManager.getDefaultStorage().putInt("local-port", 1080);
        // A multi-process store created with a null id reads the default store's value, so both
        // see the same data.
        assertEquals(1080, StorageManager.createStorage(MMKV.MULTI_PROCESS_MODE, null).getInt("local-port", 0));
        StorageManager.getDefaultStorage().remove("local-port");
        assertFalse(StorageManager.getDefaultStorage().getInt("local-port", 0) == 1080);

        VpnState.setServerTimeDiff(200);
        // The server time difference is kept in the default store under this key.
        assertEquals(200, StorageManager.getDefaultStorage().getLong("sys_app_pref_t_diff", 0));
        StorageManager.getDefaultStorage().remove("sys_app_pref_t_diff");
        // With the difference removed, a time of 1000 comes back as 1000 with no offset; the
        // removal also keeps the value from reaching later tests.
        assertEquals(1000, VpnState.toLocalTime(1000));
    }
}
