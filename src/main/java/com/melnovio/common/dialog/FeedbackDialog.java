/*
 * Base class for a bottom-anchored feedback dialog. It checks the text and email, submits them
 * through ApiClient and reports the outcome. submitFeedback shows a loading dialog and subscribes,
 * with RxLife bound to this fragment. Success goes to onFeedbackSubmitted; errors go through
 * DialogConsumer to deliverResult. Both paths dismiss the loadingDialog field, so submitFeedback
 * must have run before either completion callback.
 */
package com.melnovio.common.dialog;

import android.app.Dialog;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.melnovio.common.api.error.ApiError;

import com.tordevio.core.util.DialogUtil;
import com.tordevio.core.util.ResourceUtils;
import com.tordevio.core.util.ToastUtils;
import com.rxjava.rxlife.RxLife;
import com.melnovio.common.R;
import com.melnovio.common.api.ApiClient;
import com.melnovio.common.api.base.BaseResponse;
import com.melnovio.common.base.BaseDialogFragment;
import com.melnovio.common.report.LogUploader;
import com.melnovio.common.report.ReportManager;
import com.melnovio.common.utils.AppUtils;
import com.melnovio.common.utils.RxErrorUtils;

import io.reactivex.android.schedulers.AndroidSchedulers;

public abstract class FeedbackDialog extends BaseDialogFragment {

    private Dialog loadingDialog;

    @Override
    protected void setBottomLayoutParams(WindowManager.LayoutParams params) {
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        params.gravity = Gravity.BOTTOM;
        params.windowAnimations = R.style.AnimationFromBottom;
    }

    protected void submitFeedback(String feedbackContent, String email) {
        // Checks run in order: empty content, then empty email, each with its own toast. An email
        // that fails isValidEmail ends the call with no request sent.
        if (TextUtils.isEmpty(feedbackContent)) {
            ToastUtils.showAppMessage(ResourceUtils.getString(R.string.question_input_tips));
            return;
        }
        if (TextUtils.isEmpty(email)) {
            ToastUtils.showAppMessage(ResourceUtils.getString(R.string.input_email));
            return;
        }
        if (!AppUtils.isValidEmail(email)) {
            return;
        }
        // Kept in a field so that both the success and error paths can dismiss it.
        loadingDialog = DialogUtil.showLoading(getContext(), ResourceUtils.getString(R.string.loading), true);
        // RxLife.as(this) ties the subscription to this fragment's lifecycle.
        ApiClient.getInstance().submitFeedback(feedbackContent, email)
                .as(RxLife.as(this))
                .subscribe(r -> onFeedbackSubmitted(feedbackContent, email, r), new DialogConsumer(this));
    }

    private void onFeedbackSubmitted(String messageContent, String messageEmail, BaseResponse response) throws Exception {
        // On success, a "feedback" log upload and a feedback report come before the toast and the
        // two dismissals.
        LogUploader.getInstance().uploadLogs("feedback")
                .subscribeOn(AndroidSchedulers.mainThread())
                .as(RxErrorUtils.noopSingleTransformer());
        ReportManager.getInstance().getFeedbackBuilder()
                .start()
                .setFeedback(messageContent, messageEmail)
                .build()
                .send();
        ToastUtils.showAppMessage(ResourceUtils.getString(R.string.submit_success));
        DialogUtil.dismiss(loadingDialog);
        dismiss();
    }

    private void showFeedbackError(ApiError e) throws Exception {
        DialogUtil.dismiss(loadingDialog);
        ToastUtils.showAppMessage(e.getErrorMsg());
    }

    /**
     * Static bridge that lets DialogConsumer reach the private error handler; any checked
     * exception from it is rethrown unchanged through sneakyThrow.
     */
    public static void deliverResult(FeedbackDialog dialog, ApiError e) {
        try {
            dialog.showFeedbackError(e);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so the original throwable propagates with its
        // real type; the RuntimeException return type only lets callers write throw.
        throw (T) thrown;
    }

}
