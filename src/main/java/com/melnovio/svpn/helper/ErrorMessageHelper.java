/*
 * Shows a toast with the given message. If the message is null or empty and an alternative is
 * allowed, it shows a formatted hint built from the payment service's provider name instead, and
 * nothing if that name is empty too. Both toast shortcuts allow the alternative.
 */
package com.melnovio.svpn.helper;

import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.tordevio.core.FobApp;
import com.tordevio.core.util.ToastUtils;
import com.melnovio.common.pay.SubsPayManager;
import com.melnovio.svpn.R;

public class ErrorMessageHelper {
    public static void showErrorToast(@Nullable String defaultMessage) {
        showErrorMessage(defaultMessage, true);
    }

    public static void showFailureToast(@Nullable String defaultMessage) {
        showErrorMessage(defaultMessage, true);
    }

    public static void showErrorMessage(@Nullable String defaultMessage, boolean hasAlternative) {
        if (defaultMessage != null && !TextUtils.isEmpty(defaultMessage)) {
            ToastUtils.showAppMessage(defaultMessage);
        } else if (hasAlternative) {
            String fall = SubsPayManager.getPayService().getProviderName();

            if (!TextUtils.isEmpty(fall)) {
                ToastUtils.showAppMessage(FobApp.getAppContext().getString(R.string.check_x_account_format, fall));
            }
        }
    }
}
