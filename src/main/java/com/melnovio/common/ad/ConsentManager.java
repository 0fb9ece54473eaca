/*
 * Runs the consent flow of Google's User Messaging Platform and starts the TopOn ad SDK through
 * TopOnAdHelper once ads may be requested. requestConsent reports once whether a consent form is
 * needed and, when the updated status is REQUIRED, arms one of two gates; forceShowForm or
 * showFormIfNeeded must come after that, since each shows a form only by consuming an armed gate.
 * Failed updates are counted in SafePreferences, and from two failures on the flow runs in forced
 * mode. Stored IAB TCF strings decide whether consent already exists and which GDPR upload level
 * is set.
 */
package com.melnovio.common.ad;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.ump.ConsentForm;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;
import com.melnovio.common.ad.topon.TopOnAdHelper;
import com.melnovio.common.utils.SafePreferences;

import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicBoolean;

public class ConsentManager {

    /**
     * Reset to 0 on any successful update or when a TC string is present; getCheckErrorCount
     * clamps negative stored values to 0.
     */
    private static final String KEY_CHECK_ERROR = "consent.key.check.error";   // SharedPreferences存储同意错误次数的键

    private static volatile ConsentManager instance;

    // 原子布尔值，分别表示正常模式请求和强制模式请求
    private final AtomicBoolean normalGate = new AtomicBoolean(false);
    /**
     * Each gate is set only by onConsentInfoUpdated and holds whether the consent status was
     * REQUIRED.
     */
    private final AtomicBoolean forcedGate = new AtomicBoolean(false);

    /**
     * Cached from the first context seen; later contexts are not used for the lookup.
     */
    private volatile SharedPreferences prefs;

    private ConsentManager() {
    }

    public static ConsentManager getInstance() {
        if (instance == null) {
            synchronized (ConsentManager.class) {
                if (instance == null) {
                    instance = new ConsentManager();
                }
            }
        }
        return instance;
    }

    public void applyStoredConsent(Context context) {
        if (hasTcString(context)) {
            refreshAdSdk(context);
        }
    }

    public void requestConsent(Activity activity, ConsentResultCallback callback) {
        // Wrapped so only the first result reaches the caller; later asynchronous results are
        // dropped.
        ConsentResultCallback callback2 = new OnceResultListener(callback);
        if (!AdFactory.isAdsEnabled()) {
            refreshAdSdk(activity);
            callback2.onResult(false);
            return;
        }

        ConsentInformation consentInformation = UserMessagingPlatform.getConsentInformation(activity);
        // With a TC string stored, false is reported at once and the update runs only to arm
        // forcedGate, since the wrapper drops its own result.
        if (hasTcString(activity)) {
            setCheckErrorCount(0);
            refreshAdSdk(activity);
            callback2.onResult(false);
            requestConsentUpdate(activity, consentInformation, callback2, forcedGate);
            return;
        }

        // After two failed updates, forced mode is used: the forced gate is armed by the update
        // and false is reported without waiting for it.
        boolean forced = getCheckErrorCount() >= 2;
        AtomicBoolean gate = forced ? forcedGate : normalGate;
        requestConsentUpdate(activity, consentInformation, callback2, gate);

        // The update above is asynchronous, so this reads the status already held; if ads can be
        // requested, false is reported now and the later update may still arm the gate.
        if (consentInformation.canRequestAds()) {
            setCheckErrorCount(0);
            refreshAdSdk(activity);
            callback2.onResult(false);
        } else if (forced) {
            refreshAdSdk(activity);
            callback2.onResult(false);
        }
    }

    // 请求同意信息更新
    private void requestConsentUpdate(Activity activity, ConsentInformation consentInfo,
                                      @NonNull ConsentResultCallback callback,
                                      AtomicBoolean gate) {
        // Default parameters, with no debug settings.
        ConsentRequestParameters params = new ConsentRequestParameters.Builder().build();

        consentInfo.requestConsentInfoUpdate(activity, params,
                () -> onConsentInfoUpdated(consentInfo, gate, activity, callback),
                error -> onConsentInfoFailed(activity, callback, error));
    }

    // 同意信息更新成功后的处理
    private void onConsentInfoUpdated(ConsentInformation consentInfo, AtomicBoolean gate,
                                      Activity activity, ConsentResultCallback callback) {
        // A form that is available but not REQUIRED, or no form at all, starts the SDK and reports
        // false; REQUIRED reports true and leaves the SDK start to the form flow.
        setCheckErrorCount(0);
        if (consentInfo.isConsentFormAvailable()) {
            boolean required = consentInfo.getConsentStatus() == ConsentInformation.ConsentStatus.REQUIRED;
            gate.set(required);
            if (!required) {
                refreshAdSdk(activity);
            }
            callback.onResult(required);
        } else {
            refreshAdSdk(activity);
            callback.onResult(false);
        }
    }

    // 同意信息更新失败后的处理
    private void onConsentInfoFailed(Activity activity, ConsentResultCallback callback, FormError error) {
        // Each failure raises the stored count by one, so a second failure switches requestConsent
        // to forced mode.
        int errorCount = getCheckErrorCount();
        setCheckErrorCount(errorCount + 1);
        refreshAdSdk(activity);
        callback.onResult(false);
    }

    public boolean forceShowForm(@NonNull Activity activity, @Nullable ConsentCallback callback) {
        return loadAndShowForm(activity, callback, forcedGate);
    }


    public boolean showFormIfNeeded(@NonNull Activity activity, @Nullable ConsentCallback callback) {
        return loadAndShowForm(activity, callback, normalGate);
    }

    /**
     * compareAndSet lets one call consume an armed gate, and both gates are then cleared so the
     * other entry point cannot show a second form. Returns true once a form load has started, not
     * when the form is shown; if ads became requestable meanwhile, consent is applied without a
     * form.
     */
    private boolean loadAndShowForm(@NonNull Activity activity, @Nullable ConsentCallback callback, AtomicBoolean gate) {
        if (!gate.compareAndSet(true, false)) {
            return false;
        }
        normalGate.set(false);
        forcedGate.set(false);

        ConsentInformation consentInformation = UserMessagingPlatform.getConsentInformation(activity);
        if (consentInformation.canRequestAds()) {
            applyConsentResult(activity, null);
            return false;
        }

        ConsentForm.OnConsentFormDismissedListener dismissedListener =
                formError -> onFormDismissed(activity, callback, formError);
        // A load failure goes to the same dismissed listener, so applyConsentResult and
        // onDismissed run on both paths.
        UserMessagingPlatform.loadConsentForm(activity,
                consentForm -> showConsentForm(activity, dismissedListener, callback, consentForm),
                dismissedListener::onConsentFormDismissed);
        return true;
    }

    private void onFormDismissed(Activity activity, @Nullable ConsentCallback callback, @Nullable FormError formError) {
        applyConsentResult(activity, formError);
        if (callback != null) {
            callback.onDismissed();
        }
    }

    // 显示同意表单
    private static void showConsentForm(Activity activity, ConsentForm.OnConsentFormDismissedListener listener,
                                        @Nullable ConsentCallback callback, ConsentForm form) {
        // The callback receives the form right after show is called.
        form.show(activity, listener);
        if (callback != null) {
            callback.onFormReady(form);
        }
    }

    private void applyConsentResult(@NonNull Activity activity, @Nullable FormError formError) {
        if (formError == null) {
            // In the IAB TCF purpose string the first character is the consent for purpose 1.
            String pCons = getPurposeConsents(activity);
            // Upload is allowed unless the stored purpose string starts with "0", so a missing
            // value counts as allowed. After a form error the level is left unchanged.
            boolean uploadAllowed = !pCons.startsWith(String.valueOf(0));
            TopOnAdHelper.setGdprUploadLevel(activity, uploadAllowed);
        }
        refreshAdSdk(activity);
    }

    private void refreshAdSdk(Context context) {
        TopOnAdHelper.startSdk(context);
    }

    private int getCheckErrorCount() {
        return Math.max(SafePreferences.getInt(KEY_CHECK_ERROR, 0), 0);
    }

    private void setCheckErrorCount(int value) {
        SafePreferences.putInt(KEY_CHECK_ERROR, value);
    }

    private boolean hasTcString(Context context) {
        return !TextUtils.isEmpty(getPrefString(context, "IABTCF_TCString"));
    }

    private String getPurposeConsents(Context context) {
        return getPrefString(context, "IABTCF_PurposeConsents");
    }

    @NonNull
    private String getPrefString(Context context, String key) {
        SharedPreferences localPrefs = getPrefs(context);
        if (localPrefs == null) return "";
        return localPrefs.getString(key, "");
    }

    private SharedPreferences getPrefs(Context context) {
        if (prefs == null) {
            synchronized (this) {
                if (prefs == null) {
                    prefs = PreferenceManager.getDefaultSharedPreferences(context);
                }
            }
        }
        return prefs;
    }

    @Nullable
    public static Dialog findConsentDialog(@Nullable Object form) {
        if (!(form instanceof ConsentForm)) {
            return null;
        }
        // Takes the first declared field whose type is exactly Dialog; inherited fields and Dialog
        // subclasses are not matched, and any reflection error yields null.
        Field[] fields = form.getClass().getDeclaredFields();
        Field dialogField = null;
        for (Field f : fields) {
            if (f.getType() == Dialog.class) {
                dialogField = f;
                break;
            }
        }
        if (dialogField == null) {
            return null;
        }
        try {
            dialogField.setAccessible(true);
            return (Dialog) dialogField.get(form);
        } catch (Throwable ignored) {
            return null;
        }
    }

    private static final class OnceResultListener implements ConsentResultCallback {
        private final ConsentResultCallback delegate;
        private final AtomicBoolean consumed = new AtomicBoolean(false);

        private OnceResultListener(ConsentResultCallback delegate) {
            this.delegate = delegate;
        }

        @Override
        public void onResult(boolean result) {
            // The flag is consumed even when delegate is null, so a null callback still silences
            // later results.
            if (consumed.compareAndSet(false, true) && delegate != null) {
                delegate.onResult(result);
            }
        }
    }
}
