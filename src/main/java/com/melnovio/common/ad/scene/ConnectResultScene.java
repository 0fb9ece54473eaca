/*
 * Wraps a ConnectResultAdOperator so callers can attach a container, load, pause and release a
 * result-screen ad, and it limits how often that ad shows by using a stored last-show time.
 * showWithKey prepares the request state through the scene manager, binds the layout and calls
 * tryShow. Only on success does it store the server time, which isShowIntervalExpired later
 * compares with the configured result_limit_time.
 */
package com.melnovio.common.ad.scene;

import android.content.Context;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

import com.tordevio.core.util.PrefsUtils;
import com.tordevio.core.util.ServerTimeUtils;
import com.melnovio.common.ad.AdRequestInfo;
import com.melnovio.common.ad.AdRequest2;
import com.melnovio.common.ad.AdController;
import com.melnovio.common.ad.operator.ConnectResultAdOperator;
import com.melnovio.common.app.AppConfigManager;

@Deprecated
public class ConnectResultScene {
    private static final String RESULT_SHOW_TIME_KEY = "RESULT_AD_SHOW_TIME";
    private final ConnectResultAdOperator adOperator = new ConnectResultAdOperator();

    public void attachLayout(Context context, FrameLayout frameLayout) {
        this.adOperator.initWithContainer(context, frameLayout);
    }

    public void release() {
        this.adOperator.release();
    }

    public void resume() {
        this.adOperator.load();
    }

    public String getSceneKey() {
        return "connect_result";
    }

    public ConnectResultAdOperator getOperator() {
        return this.adOperator;
    }

    public boolean isShowIntervalExpired() {
        // A missing value reads as 0, so the first check compares against the epoch and passes.
        long last = (Long) PrefsUtils.get(RESULT_SHOW_TIME_KEY, 0L);
        long now = ServerTimeUtils.getCurrentTime();
        long limit = AppConfigManager.getInstance().getAppInfo().result_limit_time;
        // The limit is multiplied by 1000 before comparing, so a limit of 60 expires once more
        // than 60000 time units have passed since the stored show.
        return (now - last) > (limit * 1000);
    }

    public void pause() {
        this.adOperator.closeConnectResultAds();
    }

    public boolean showConnectResult(FrameLayout layout) {
        return showWithKey("connect_result", AdRequest2.createDefault(), layout);
    }

    public boolean showWithKey(String sceneKey, @NonNull AdRequestInfo reqInfo, FrameLayout uiLayout) {
        AdController.getInstance().getSceneManager().setupRequestState(reqInfo, true);
        this.adOperator.bindLayout(uiLayout);
        boolean result = this.adOperator.tryShow(null, sceneKey, reqInfo);
        if (result) {
            // The time is stored only after a successful show, so failed attempts do not restart
            // the interval.
            PrefsUtils.put(RESULT_SHOW_TIME_KEY, ServerTimeUtils.getCurrentTime());
        }
        return result;
    }
}
