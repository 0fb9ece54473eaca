/*
 * Confirms and performs account deletion: the user must type the account e-mail, and only a match
 * starts the delete request. While it runs, the confirm button is disabled, the dialog cannot be
 * cancelled and a separate loading dialog is shown; doFinally restores all three when the request
 * ends. Success logs the user out, refreshes user info, shows a toast and dismisses; an error is
 * shown as a toast through DeleteAccountErrorHandler. The running request is held in
 * pendingRequest so a new attempt or onStop can dispose it.
 */
package com.melnovio.svpn.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.melnovio.common.api.error.ApiError;

import com.tordevio.core.log.LogUtils;
import com.tordevio.core.util.DialogUtil;
import com.tordevio.core.util.ToastUtils;
import com.melnovio.common.api.ApiClient;
import com.melnovio.common.api.base.BaseResponse;
import com.melnovio.common.dialog.LifecycleDialog;
import com.melnovio.common.user.UserManager;
import com.melnovio.common.user.entity.UserInfo;
import com.melnovio.svpn.R;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import java.util.concurrent.atomic.AtomicReference;

public class DeleteAccountDialog extends LifecycleDialog {
    /**
     * The separate loading dialog; showLoading dismisses any earlier one first, so this field
     * holds at most one.
     */
    private Dialog loadingDialog;
    /**
     * Holds the in-flight delete subscription; getAndSet(null) in cancelPendingRequest takes it
     * out so it is disposed only once.
     */
    private final AtomicReference<Disposable> pendingRequest = new AtomicReference<>();

    public DeleteAccountDialog(@NonNull Context context) {
        super(context, R.style.alert_dialog);
    }

    private void cancelPendingRequest() {
        Disposable prev = this.pendingRequest.getAndSet(null);
        if (prev != null && !prev.isDisposed()) {
            prev.dispose();
        }
    }

    private static void onCheckRegisterSuccess(UserInfo userInfo) throws Exception {
        LogUtils.e("checkRegister = > success");
    }

    private static void onCheckRegisterError(ApiError error) throws Exception {
        LogUtils.e("checkRegister = > " + error.toString());
    }

    /**
     * Runs from doFinally whether the request succeeds or fails, undoing the locks set before it
     * started.
     */
    private void resetDeleteButton(TextView confirm) throws Exception {
        confirm.setEnabled(true);
        setCancelable(true);
        setCanceledOnTouchOutside(true);
        hideLoading();
    }

    /**
     * Logs out first, then starts a user-info refresh whose outcome is only logged; the toast and
     * dismiss follow.
     */
    private void onDeleteSuccess(BaseResponse response) throws Exception {
        UserManager.getInstance().logout();
        checkRegister();
        hideLoading();
        ToastUtils.showAppResource(R.string.tips_deleted_account);
        dismiss();
    }

    private void onDeleteError(ApiError error) throws Exception {
        ToastUtils.showText(getContext(), error.getErrorMessage());
    }

    private void onCancelClicked(View view) {
        dismiss();
    }

    private void onDeleteConfirmClicked(EditText etEmail, TextView tvErrorMsg, TextView confirm, View view) {
        // input comes from toString and so is never null; TextUtils.equals then fails the match
        // whenever the stored e-mail is null.
        String input = etEmail.getText().toString();
        String accountEmail = UserManager.getInstance().getUserInfoOrEmpty().email;
        // The user must retype the account e-mail to confirm the deletion.
        if (!TextUtils.equals(input, accountEmail)) {
            tvErrorMsg.setText(R.string.tips_error_account);
            tvErrorMsg.setVisibility(0);
            return;
        }
        tvErrorMsg.setVisibility(8);
        // Clearing the field means a further attempt needs the e-mail typed again.
        etEmail.setText((CharSequence) null);
        confirm.setEnabled(false);
        // Any earlier request is disposed before a new one starts, so only one is tracked.
        cancelPendingRequest();
        setCancelable(false);
        setCanceledOnTouchOutside(false);
        showLoading(getContext().getString(R.string.loading));
        // Results are observed on the main thread because both handlers touch views and show
        // toasts.
        this.pendingRequest.set(ApiClient.getInstance().deleteAccount().observeOn(AndroidSchedulers.mainThread())
                .doFinally(() -> resetDeleteButton(confirm))
                .subscribe(response -> onDeleteSuccess(response), new DeleteAccountErrorHandler(this)));
    }

    /**
     * hideLoading runs first so a repeat call never leaves an earlier loading dialog on screen.
     */
    private void showLoading(String msg) {
        hideLoading();
        this.loadingDialog = DialogUtil.showLoadingDialog(getContext(), msg, false);
    }

    private void hideLoading() {
        DialogUtil.dismissDialog(this.loadingDialog);
        this.loadingDialog = null;
    }

    // Lets the error handler reach the private callback, which may throw checked exceptions.
    public static void notifyDeleteError(DeleteAccountDialog dialog, ApiError error) {
        try {
            dialog.onDeleteError(error);
        } catch (Throwable thrown) {
            // rethrow's type parameter is inferred as RuntimeException here, so checked exceptions
            // from the callback pass through without a throws clause; the leading throw only tells
            // the compiler this branch ends.
            throw rethrow(thrown);
        }
    }

    /**
     * Bridge for CheckRegisterErrorHandler, using the same rethrow pattern as notifyDeleteError.
     */
    public static void logCheckRegisterError(ApiError error) {
        try {
            onCheckRegisterError(error);
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    private void checkRegister() {
        // Both outcomes of the refresh are only logged; neither changes this dialog.
        UserManager.getInstance().fetchUserInfo().subscribe(userInfo -> onCheckRegisterSuccess(userInfo), new CheckRegisterErrorHandler());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_del_account_confirm);
        final EditText etEmail = (EditText) findViewById(R.id.et_user_email);
        final TextView tvErrorMsg = (TextView) findViewById(R.id.tv_user_email_error);
        final TextView confirm = (TextView) findViewById(R.id.btn_del_confirm);
        setCancelable(true);
        setCanceledOnTouchOutside(true);
        // The lambda captures the views found above, so the click handler needs no fields for
        // them.
        confirm.setOnClickListener(view -> onDeleteConfirmClicked(etEmail, tvErrorMsg, confirm, view));
        findViewById(R.id.btn_cancel).setOnClickListener(view -> onCancelClicked(view));
    }

    @Override
    protected void onStop() {
        // Removes the loading dialog and disposes the request, so the success and error handlers
        // are not called after the dialog stops.
        super.onStop();
        hideLoading();
        cancelPendingRequest();
    }

    // Rethrows any throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // Generic casts are erased at runtime, so the original throwable is thrown unchanged
        // whatever its type.
        throw (T) thrown;
    }
}
