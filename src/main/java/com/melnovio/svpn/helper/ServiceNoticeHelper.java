/*
 * Static helpers that pass payment notices to ErrorMessageHelper. Service errors go straight
 * through, a recommendation is shown as a toast only when visibility is true, and dismissal calls
 * showFailureToast with null.
 */
package com.melnovio.svpn.helper;

import androidx.annotation.Nullable;

public final class ServiceNoticeHelper {
    public static void showServiceError(PaymentCallback paymentCallback, @Nullable String errorMsg, boolean isConnectFail){
        ErrorMessageHelper.showErrorMessage(errorMsg, isConnectFail);
    }

    public static void showRecommendNotice(PaymentCallback paymentCallback, @Nullable String notice, boolean visibility){
        if(visibility) {
            ErrorMessageHelper.showErrorToast(notice);
        }
    }

    public static void dismissNotice(PaymentCallback paymentCallback){
        ErrorMessageHelper.showFailureToast(null);
    }
}
