/*
 * Shows a payment-exception message with a retry button and an optional close button. It reads
 * entry ids, email, product, payment id and type, and a serialized purchase plan from its intent.
 * Retry disables the button and asks the payment service for the charge status of `paymentId`. A
 * successful reply with a status returns `RESULT_OK` carrying that status and the identifiers,
 * then finishes. Other replies and errors show a message and re-enable retry. Close reports a show
 * event and returns `RESULT_CANCELED` with `EXTRA_HOME` set to true.
 */
package com.melnovio.svpn.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.tordevio.core.util.ToastUtils;
import com.rxjava.rxlife.RxLife;
import com.melnovio.common.base.BaseActivity;
import com.melnovio.common.pay.PurchasePlan;
import com.melnovio.common.pay.SubsPayManager;
import com.melnovio.common.pay.ThirdPartyPayManager;
import com.melnovio.common.pay.entity.ChargeOrderStatus;
import com.melnovio.svpn.R;

import com.melnovio.common.api.error.ApiError;

/**
 * 第三方支付状态确认
 */
public class ThirdPayConfirmActivity extends BaseActivity {
    public static final String EXTRA_STATUS = "extra_status";
    public static final String EXTRA_RETRY = "extra_retry";
    public static final String EXTRA_HOME = "extra_home";
    public static final String EXTRA_PAYMENT = "extra_payment";
    public static final String EXTRA_PAYMENT_TYPE = "extra_payment_type";
    public static final String EXTRA_EMAIL = "extra_email";
    public static final String EXTRA_PRODUCT = "extra_product";
    public static final String EXTRA_ENTRANCE = "extra_entrance";
    public static final String EXTRA_SUBS_PAGE = "extra_subs_page";
    public static final String EXTRA_FORMER_PAGE = "extra_former_page";
    public static final String EXTRA_SUBS_PLAN = "extra_subs_plan";
    private TextView retryButton;
    private TextView messageView;
    private String email;
    private String paymentId;
    private String paymentType;
    private String productId;
    /**
     * Starts as the current plan and is then filled from the intent bundle by `readIntent`.
     * Because it is final, the same object is passed to every report call.
     */
    private final PurchasePlan subsPlan = PurchasePlan.ofCurrentPlan();
    private int entranceId;
    private int subsPageId;
    private int formerPage;

    private void readIntent() {
        Intent intent = getIntent();
        email = intent.getStringExtra(EXTRA_EMAIL);
        paymentId = intent.getStringExtra(EXTRA_PAYMENT);
        paymentType = intent.getStringExtra(EXTRA_PAYMENT_TYPE);
        // The integer ids default to -1 when their extras are missing.
        entranceId = intent.getIntExtra(EXTRA_ENTRANCE, -1);
        subsPageId = intent.getIntExtra(EXTRA_SUBS_PAGE, -1);
        formerPage = intent.getIntExtra(EXTRA_FORMER_PAGE, -1);
        productId = intent.getStringExtra(EXTRA_PRODUCT);
        subsPlan.readBundle(intent.getBundleExtra(EXTRA_SUBS_PLAN));
    }

    private void bindViews() {
        retryButton = findViewById(R.id.h5p_tv_status_retry);
        messageView = findViewById(R.id.h5p_tv_status_message);
    }

    /**
     * The plan travels as a Bundle from `toBundle` and is restored by `readBundle`, so both sides
     * must agree on its contents. Callers expecting a result can use this intent instead of
     * `launch`.
     */
    public static Intent buildIntent(Context context, int entranceId, int subsPageId, int formerPage, String email, String productId, PurchasePlan plan, String paymentId, String paymentType) {
        return new Intent(context, ThirdPayConfirmActivity.class)
                .putExtra(EXTRA_ENTRANCE, entranceId)
                .putExtra(EXTRA_SUBS_PAGE, subsPageId)
                .putExtra(EXTRA_FORMER_PAGE, formerPage)
                .putExtra(EXTRA_EMAIL, email)
                .putExtra(EXTRA_PRODUCT, productId)
                .putExtra(EXTRA_PAYMENT, paymentId)
                .putExtra(EXTRA_PAYMENT_TYPE, paymentType)
                .putExtra(EXTRA_SUBS_PLAN, plan.toBundle());
    }

    public static void launch(Context context,
                              int entranceId,
                              int subsPageId,
                              int formerPage,
                              String email,
                              String productId,
                              PurchasePlan plan,
                              String paymentId,
                              String paymentType) {
        context.startActivity(buildIntent(context, entranceId, subsPageId, formerPage, email, productId, plan, paymentId, paymentType));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_third_pay_status);
        // Returning right after `finish` skips view binding and intent reading, so the view and
        // data fields stay null.
        if (getIntent() == null) {
            finish();
            return;
        }
        bindViews();
        readIntent();
        initListener();
        // `showMessage` also enables the retry button, so the screen opens ready for a retry.
        showMessage(getString(R.string.h5p_tips_payment_exception));
    }

    private void initListener() {
        View closeButton = findViewById(R.id.iv_close);
        if (closeButton != null) {
            // The close button is optional in the layout. The retry button is dereferenced without
            // a check, so it must exist.
            closeButton.setOnClickListener(this::onHomeClick);
        }
        this.retryButton.setOnClickListener(this::onRetryClick);
    }

    private void onHomeClick(View v) {
        // `EXTRA_HOME` lets the caller tell this close apart from a plain back press, which
        // cancels without result data.
        ThirdPartyPayManager.getInstance().reportPayShow(entranceId, subsPageId, productId, subsPlan, formerPage);
        setResult(RESULT_CANCELED, new Intent().putExtra(EXTRA_HOME, true));
        finish();
    }

    private void onRetryClick(View v) {
        // The button stays disabled until `showMessage` runs after a reply or error, which blocks
        // parallel queries.
        retryButton.setEnabled(false);
        ThirdPartyPayManager.getInstance().reportPayClick(entranceId, subsPageId, productId, subsPlan, formerPage);

        retryButton.setText(R.string.h5p_tips_checking_payment);
        queryPaymentStatus(email, paymentId, paymentType, true);
    }

    /**
     * Only `paymentId` is sent to the service. The email and payment type are just echoed back in
     * the result.
     */
    private void queryPaymentStatus(String email, String paymentId, String paymentType, boolean retry) {
        retryButton.setEnabled(false);
        SubsPayManager.getPaymentService()
                .queryChargeStatus(paymentId)
                .as(RxLife.as(this))
                .subscribe(data -> onChargeStatus(retry, email, paymentId, paymentType, data),
                        new ThirdPayConfirmConsumer(this));
    }

    private void showMessage(CharSequence message) {
        messageView.setText(message);
        retryButton.setEnabled(true);
    }

    /**
     * Public static so an external error consumer can route errors here. Checked exceptions from
     * `onError` are rethrown unchanged through `sneakyThrow`.
     */
    public static void handleError(ThirdPayConfirmActivity activity, ApiError error) {
        try {
            activity.onError(error);
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * The message appears both as a toast and in the message view, and retry becomes enabled
     * again.
     */
    private void onError(ApiError error) throws Exception {
        ToastUtils.showAppMessage(error.getMessage());
        showMessage(error.getMessage());
    }

    private void onChargeStatus(boolean retry, String email, String paymentId, String paymentType, ChargeOrderStatus status) throws Exception {
        // All three checks are needed before `status.data.status` is read and returned. The result
        // carries `entranceId` and `formerPage`, but not `subsPageId` or the plan.
        if (status.isSuccess() &&
                status.data != null &&
                status.data.status != null) {
            setResult(RESULT_OK,
                    new Intent().putExtra(EXTRA_STATUS, status.data.status)
                            .putExtra(EXTRA_RETRY, retry)
                            .putExtra(EXTRA_ENTRANCE, entranceId)
                            .putExtra(EXTRA_FORMER_PAGE, formerPage)
                            .putExtra(EXTRA_EMAIL, email)
                            .putExtra(EXTRA_PRODUCT, productId)
                            .putExtra(EXTRA_PAYMENT, paymentId)
                            .putExtra(EXTRA_PAYMENT_TYPE, paymentType));
            finish();
        } else {
            // The activity stays open with a fixed text and retry re-enabled, so the user can
            // query again.
            showMessage("Invalid response");
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The erased generic cast is never checked at runtime, so the caught throwable, checked or
        // not, leaves unchanged.
        throw (T) thrown;
    }
}
