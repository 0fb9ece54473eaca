/*
 * Turns page events from the login and register screens into report calls, tagging each with the
 * entrance code and a page type of 2 for register or 1 for login. Its settings come from a
 * constructor or from a Bundle through loadBundle, and toBundle writes them back under the same
 * keys so the tracker can be rebuilt. Events are dropped while reporting is off or before the
 * tracker is initialized.
 */
package com.melnovio.svpn.helper;

import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.melnovio.common.app.EventHandler;
import com.melnovio.common.report.ReportManager;
import com.melnovio.svpn.activity.LoginActivity;
import com.melnovio.svpn.activity.RegisterActivity;

public class RegisterPageTracker implements EventHandler {

    private static final String KEY_ENTRANCE = "entrance";
    private static final String KEY_EMAIL_VERIFY_TO_MAIN = "regVerifyMain";
    private static final String KEY_REPORT = "log";

    private int entrance;
    private boolean emailVerifyToMain;
    private boolean loggingEnabled;

    private boolean initialized;

    public RegisterPageTracker(int entrance) {
        this(entrance, true);
    }

    public RegisterPageTracker(int entrance, boolean verifyToMain) {
        this(entrance, verifyToMain, true);
    }

    public RegisterPageTracker(int entrance, boolean verifyToMain, boolean report) {
        this.entrance = entrance;
        this.emailVerifyToMain = verifyToMain;
        this.loggingEnabled = report;
        this.initialized = true;
    }

    /**
     * Leaves the tracker uninitialized, so onEvent ignores everything and toBundle returns an
     * empty bundle until loadBundle gets a non-null bundle.
     */
    public RegisterPageTracker() {
        this.initialized = false;
        this.entrance = -1;
        this.emailVerifyToMain = true;
        this.loggingEnabled = true;
    }

    @Override
    public void onEvent(@Nullable String eventSource, int eventTag) {
        // The reporting flag is checked first, so a tracker loaded with the log key set to false
        // stays silent for every source.
        if (!loggingEnabled) return;

        if (initialized && !TextUtils.isEmpty(eventSource)) {
            if (LoginActivity.EVENT_SOURCE.equals(eventSource)) {
                reportLoginPageEvent(eventTag);
            } else if (RegisterActivity.PAGE_NAME.equals(eventSource)) {
                reportRegisterPageEvent(eventTag);
            }
        }
    }

    private void reportRegisterPageEvent(int eventTag) {
        // Here tags 2 and 3 map to secondary and primary, but on the login page to primary and
        // secondary; unknown tags are ignored.
        switch (eventTag) {
            case 1:
                ReportManager.getInstance().getRegisterPageListener().onRegisterPageShow(entrance, 2);
                break;

            case 2:
                ReportManager.getInstance().getRegisterPageListener().onRegisterPageClickSecondaryButton(entrance, 2);
                break;

            case 3:
                ReportManager.getInstance().getRegisterPageListener().onRegisterPageClickPrimaryButton(entrance, 2);
                break;

            case 4:
                ReportManager.getInstance().getRegisterPageListener().onRegisterPageManuallyClose(entrance, 2);
                break;
        }
    }

    private void reportLoginPageEvent(int eventTag) {
        switch (eventTag) {
            case 1:
                ReportManager.getInstance().getRegisterPageListener().onRegisterPageShow(entrance, 1);
                break;

            case 2:
                ReportManager.getInstance().getRegisterPageListener().onRegisterPageClickPrimaryButton(entrance, 1);
                break;

            case 3:
                ReportManager.getInstance().getRegisterPageListener().onRegisterPageClickSecondaryButton(entrance, 1);
                break;

            case 4:
                ReportManager.getInstance().getRegisterPageListener().onRegisterPageManuallyClose(entrance, 1);
                break;

            case 5:
                ReportManager.getInstance().getRegisterPageListener().onRegisterPageClickForgetPassword(entrance, 1);
                break;
        }
    }

    @Nullable
    @Override
    public String resolve(@NonNull String key) {
        // Only this key gets an answer, the flag as the text true or false; any other key yields
        // null.
        if ("email_verify_to_main".equals(key)) {
            return String.valueOf(emailVerifyToMain);
        }

        return null;
    }

    @Override
    public void loadBundle(@Nullable Bundle data) {
        // A null bundle keeps the current state, even an uninitialized one. Missing keys fall back
        // to entrance -1 and both flags true, the same as the no-arg defaults.
        if (data == null) return;

        entrance = data.getInt(KEY_ENTRANCE, -1);
        emailVerifyToMain = data.getBoolean(KEY_EMAIL_VERIFY_TO_MAIN, true);
        loggingEnabled = data.getBoolean(KEY_REPORT, true);
        initialized = true;
    }

    @Nullable
    @Override
    public Bundle toBundle() {
        Bundle bundle = new Bundle();

        // An uninitialized tracker writes nothing, so loading that bundle later gives entrance -1
        // with both flags true.
        if (initialized) {
            bundle.putInt(KEY_ENTRANCE, entrance);
            bundle.putBoolean(KEY_EMAIL_VERIFY_TO_MAIN, emailVerifyToMain);
            bundle.putBoolean(KEY_REPORT, loggingEnabled);
        }

        return bundle;
    }
}
