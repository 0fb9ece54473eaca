/*
 * Displays and verifies the result of a purchase. onCreate reads the entrance, page, plan and mode
 * extras. In "done" mode it shows the success views directly. Otherwise verifyPayment either polls
 * queryChargeStatus with the pay id ("h5" mode) or reports the raw purchase through reportCharge.
 * Both paths end in a success view or in handlePayFailure, which retries after 500 ms before
 * showing the failure view. The success views send the user onward through navigateAfterPay. The
 * callbacks share retryCount, the mode flags and the plan read from the intent.
 */
package com.melnovio.svpn.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.melnovio.common.api.error.ApiError;
import com.melnovio.common.api.error.OnError;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.tordevio.core.log.LogUtils;
import com.rxjava.rxlife.RxLife;
import com.melnovio.common.base.BaseActivity;
import com.melnovio.common.pay.IPurchase;
import com.melnovio.common.pay.PurchasePlan;
import com.melnovio.common.pay.SubsPayManager;
import com.melnovio.common.pay.entity.ChargeOrderStatus;
import com.melnovio.common.pay.entity.ChargeReportInfo;
import com.melnovio.svpn.R;
import com.melnovio.svpn.route.PageRouter;

public class PayStatusActivity extends BaseActivity {

    /**
     * Only the create*Intent factories set the private keys. startPayStatus also writes the public
     * entrance, page, purchase and plan keys.
     */
    private static final String EXTRA_MODE = "MODE";
    private static final String EXTRA_PAY_ID = "PAY_ID";
    private static final String EXTRA_PRODUCT_ID = "PRODUCT_ID";
    private static final String EXTRA_EMAIL = "EMAIL";
    private static final String EXTRA_RAW_METHOD_NAME = "RAW_METHOD_NAME";

    private static final String EXTRA_DONE_DELAYED = "DONE_DELAYED";

    public static final String EXTRA_ENTRANCE = "ENTRANCE";
    public static final String EXTRA_SUBS_PAGE = "SUBS_PAGE";
    public static final String EXTRA_RAW_PURCHASE = "RAW_PURCHASE";
    public static final String EXTRA_GOODS = "GOODS";
    public static final String EXTRA_SUBS_PLAN = "SUBS_PLAN";

    @BindView(R.id.iv_success_bg)
    ImageView ivSuccessBg;
    @BindView(R.id.iv_close)
    ImageView ivClose;
    @BindView(R.id.iv_success_icon)
    ImageView ivSuccessIcon;
    @BindView(R.id.tv_pay_title)
    TextView tvPayTitle;
    @BindView(R.id.tv_pay_desc)
    TextView tvPayDesc;
    @BindView(R.id.btn_start)
    TextView btnStart;

    /**
     * Both flags come from the same MODE extra, so at most one of them is true. When neither is
     * set, verification goes through reportCharge.
     */
    private boolean isDoneMode = false;
    private boolean isH5Mode = false;
    /**
     * Counts automatic retries. handlePayFailure increments it, and retryPayment resets it to 0
     * for an attempt the user starts.
     */
    private int retryCount = 0;
    /**
     * Stays -1 when the extra is missing. Purchase results are reported only when it is 0 or more.
     */
    private int entranceId = -1; // 入口类型
    private int subsPageId = -1; // 订阅页面id
    private String email;
    private String methodName;
    private String payId;
    private String productId;
    /**
     * Starts as the current plan. onCreate then calls readBundle with the SUBS_PLAN extra, which
     * is null when startPayStatus got no plan or a create*Intent factory built the intent.
     */
    private final PurchasePlan plan = PurchasePlan.ofCurrentPlan();

    /**
     * Opens straight on the success views with no purchase attached, so no verification runs.
     * isDelayedOrder selects the "processing" notice wording instead of the congratulations
     * wording.
     */
    public static Intent createDoneIntent(Context ctx, int entranceId, int subsPageId, String email, String method, String productId, String payId, boolean isDelayedOrder) {
        return new Intent(ctx, PayStatusActivity.class)
                .putExtra(EXTRA_MODE, "done")
                .putExtra(EXTRA_DONE_DELAYED, isDelayedOrder)
                .putExtra(EXTRA_PAY_ID, payId)
                .putExtra(EXTRA_ENTRANCE, entranceId)
                .putExtra(EXTRA_SUBS_PAGE, subsPageId)
                .putExtra(EXTRA_EMAIL, email)
                .putExtra(EXTRA_RAW_METHOD_NAME, method)
                .putExtra(EXTRA_PRODUCT_ID, productId);
    }

    /**
     * The "h5" mode makes verifyPayment poll queryChargeStatus with payId instead of reporting a
     * purchase, so purchase may be null on this path.
     */
    public static Intent createH5Intent(Context ctx, int entranceId, int subsPageId, String email, String method, String productId, String payId) {
        return new Intent(ctx, PayStatusActivity.class)
                .putExtra(EXTRA_MODE, "h5")
                .putExtra(EXTRA_PAY_ID, payId)
                .putExtra(EXTRA_ENTRANCE, entranceId)
                .putExtra(EXTRA_SUBS_PAGE, subsPageId)
                .putExtra(EXTRA_EMAIL, email)
                .putExtra(EXTRA_RAW_METHOD_NAME, method)
                .putExtra(EXTRA_PRODUCT_ID, productId);
    }

    /**
     * loading is true for the first attempt and for user retries, and false for automatic retries.
     * The indicator therefore stays up through a retry chain until a result callback stops it.
     */
    private void verifyPayment(IPurchase purchase, boolean loading) {
        if (loading) {
            String loadingText = getString(R.string.loading);
            loading(loadingText, false);
        }
        if (isH5Mode) {
            queryPayStatus(payId);
        } else {
            startPayment(purchase);
        }
    }

    private void handlePayFailure(IPurchase purchase, boolean canRetry, String message) {
        // Trace: failures with retryCount 0, 1 and 2 each schedule retryVerify after 500 ms and
        // raise the count to 1, 2 and 3. The fourth failure sees 3 and shows the failure view, so
        // there are at most four attempts in all. With canRetry false, the failure view shows at
        // once.
        if (retryCount <= 2 && canRetry) {
            retryCount++;
            mainHandler.postDelayed(() -> retryVerify(purchase), 500L);
        } else {
            if (retryCount > 2) {
                LogUtils.i("pay result check error 3 times");
            }
            stopLoading();
            ivSuccessIcon.setImageResource(R.drawable.pament_icon_fail);
            tvPayTitle.setText(getString(R.string.pay_fail_title));
            if (TextUtils.isEmpty(message)) {
                tvPayDesc.setText(getString(R.string.pay_fail_desc));
            } else {
                tvPayDesc.setText(message);
            }
            // The onCreate listener is still on btnStart, so pressing this retry button calls
            // retryPayment.
            btnStart.setText(getString(R.string.pay_retry));
        }
    }

    private void startPayment(IPurchase purchase) {
        // doOnNext and doOnError run before the subscriber, so the entrance report is sent before
        // the views change.
        SubsPayManager.getPayService()
                .reportCharge(this, purchase, plan)
                .doOnNext(info -> reportSuccess(purchase, info))
                .doOnError(e -> reportFailure(purchase, e))
                .as(RxLife.as(this))
                .subscribe(this::onChargeSuccess, (OnError) error -> onPurchaseError(purchase, error));
    }

    private void retryVerify(IPurchase purchase) {
        verifyPayment(purchase, false);
    }

    /**
     * Nothing is reported when entranceId is negative, which is the default when the extra was
     * missing.
     */
    private void reportSuccess(IPurchase purchase, ChargeReportInfo info) throws Exception {
        if (entranceId >= 0) {
            String goodId = purchase.getProductId();
            SubsPayManager.getInstance().reportPurchaseResultWithUser(entranceId, subsPageId, goodId, plan, info.isSuccess(), null);
        }
    }

    private void reportFailure(IPurchase purchase, Throwable e) throws Exception {
        if (entranceId >= 0) {
            String goodId = purchase.getProductId();
            SubsPayManager.getInstance().reportPurchaseResultWithUser(entranceId, subsPageId, goodId, plan, false, e);
        }
    }

    private void onChargeSuccess(ChargeReportInfo info) throws Exception {
        stopLoading();
        showPaymentCompleted();
    }

    void onPurchaseError(IPurchase purchase, ApiError error) throws Exception {
        handlePayFailure(purchase, true, error.getMessage());
    }

    private void onPayButtonClicked(IPurchase purchase, View view) {
        retryPayment(purchase);
    }

    private void onDelayedDoneClicked(View view) {
        navigateAfterPay();
    }

    private void onDoneClicked(View view) {
        navigateAfterPay();
    }

    /**
     * Handles the poll result in "h5" mode. A successful response whose data status is "completed"
     * shows the success views, and "processing" shows the delayed notice. Any other status,
     * including null turned into "", fails without retrying. Missing data or an unsuccessful
     * response goes to the retrying path. A null purchase is fine here because the h5 branch of
     * verifyPayment never uses it.
     */
    private void onOrderStatus(ChargeOrderStatus status) throws Exception {
        if (entranceId >= 0) {
            String goodId = this.productId;
            SubsPayManager.getInstance().reportPurchaseSuccessLegacy(entranceId, subsPageId, email, methodName, goodId, plan, status.isSuccess(), null);
        }
        if (status.isSuccess()) {
            ChargeOrderStatus.Data data = status.data;
            if (data == null) {
                handlePayFailure(null, true, "restart app to refresh or contact us");
                return;
            }
            // Switching on a null String would throw NullPointerException, so null is replaced
            // with "" first.
            if (data.status == null) {
                data.status = "";
            }
            switch (data.status) {
                case "completed":
                    stopLoading();
                    showSuccess(false);
                    break;
                case "processing":
                    stopLoading();
                    showSuccess(true);
                    break;
                default:
                    handlePayFailure(null, false, "Status: " + status.data.status);
                    break;
            }
        } else {
            handlePayFailure(null, true, "restart app to refresh or contact us");
        }
    }

    void onStatusError(ApiError error) throws Exception {
        handlePayFailure(null, true, error.getMessage());
    }

    /**
     * When PageRouter returns no intent for the plan, MainActivity opens instead. This screen
     * finishes in either case.
     */
    private void navigateAfterPay() {
        Intent intent = PageRouter.buildTurboLinkIntent(plan);
        if (intent == null) {
            MainActivity.launchWithTask(this, true);
        } else {
            startActivity(intent);
        }
        finish();
    }

    private void showSuccess(boolean delayed) {
        ivSuccessBg.setVisibility(View.VISIBLE);
        ivSuccessIcon.setImageResource(R.mipmap.ic_status_success);
        if (delayed) {
            tvPayTitle.setText(getString(R.string.dialog_title_notice));
            tvPayDesc.setText(getString(R.string.tips_3payment_processing_tips_to_main));
            btnStart.setText(getString(R.string.start));
        } else {
            tvPayTitle.setText(getString(R.string.congratulations));
            tvPayDesc.setText(getString(R.string.pay_success_tips));
            btnStart.setText(getString(R.string.start));
        }
        // The close icon is hidden, and btnStart's retry listener is replaced so that it navigates
        // onward.
        ivClose.setVisibility(View.GONE);
        btnStart.setOnClickListener(view -> onDelayedDoneClicked(view));
    }

    /**
     * Runs after reportCharge succeeds. Unlike showSuccess, it leaves ivClose visible and always
     * uses the congratulations wording.
     */
    private void showPaymentCompleted() {
        ivSuccessBg.setVisibility(View.VISIBLE);
        ivSuccessIcon.setImageResource(R.mipmap.ic_status_success);
        tvPayTitle.setText(getString(R.string.congratulations));
        tvPayDesc.setText(getString(R.string.pay_success_tips));
        btnStart.setText(getString(R.string.start));
        btnStart.setOnClickListener(view -> onDoneClicked(view));
    }

    private void retryPayment(IPurchase purchase) {
        // Resetting the count gives each user retry a fresh set of three automatic retries.
        // loading=true shows the indicator again.
        retryCount = 0;
        verifyPayment(purchase, true);
    }

    /**
     * 启动支付状态页
     *
     * @param activity 触发页
     * @param entranceId 入口ID
     * @param subsPageType 订阅页ID
     * @param purchase 支付内容
     */
    @Deprecated
    public static void startPayStatusLegacy(Activity activity, int entranceId, int subsPageType, IPurchase purchase) {
        // Delegates with a null plan, so the intent carries no SUBS_PLAN extra.
        startPayStatus(activity, entranceId, subsPageType, null, purchase);
    }

    /**
     * 启动支付状态页
     *
     * @param activity 触发页
     * @param entranceId 入口ID
     * @param subsPageType 订阅页ID
     * @param curPlan 套餐计划
     * @param purchase 支付内容
     */
    public static void startPayStatus(Activity activity, int entranceId, int subsPageType, PurchasePlan curPlan, IPurchase purchase) {
        // No MODE extra is set, so onCreate takes the reportCharge path and reads the purchase
        // back with getSerializableExtra.
        Intent intent = new Intent(activity, PayStatusActivity.class)
                .putExtra(EXTRA_RAW_PURCHASE, purchase)
                .putExtra(EXTRA_ENTRANCE, entranceId)
                .putExtra(EXTRA_SUBS_PAGE, subsPageType);
        if (curPlan != null) {
            intent.putExtra(EXTRA_SUBS_PLAN, curPlan.toBundle());
        }
        activity.startActivity(intent);
    }

    private void queryPayStatus(String payId) {
        SubsPayManager.getPaymentService()
                .queryChargeStatus(payId)
                .as(RxLife.as(this))
                .subscribe(status -> onOrderStatus(status), (OnError) error -> onStatusError(error));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pay_status);
        ButterKnife.bind(this);
        Intent intent = getIntent();

        {
            entranceId = intent.getIntExtra(EXTRA_ENTRANCE, -1);
            subsPageId = intent.getIntExtra(EXTRA_SUBS_PAGE, -1);

            isDoneMode = "done".equals(intent.getStringExtra(EXTRA_MODE));
            isH5Mode = "h5".equals(intent.getStringExtra(EXTRA_MODE));
            email = intent.getStringExtra(EXTRA_EMAIL);
            methodName = intent.getStringExtra(EXTRA_RAW_METHOD_NAME);
            payId = intent.getStringExtra(EXTRA_PAY_ID);
            productId = intent.getStringExtra(EXTRA_PRODUCT_ID);
            plan.readBundle(intent.getBundleExtra(EXTRA_SUBS_PLAN));
        }

        if (isDoneMode) {
            boolean isDelayedOrder = intent.getBooleanExtra(EXTRA_DONE_DELAYED, false);
            showSuccess(isDelayedOrder);
        } else {
            // Null when the intent came from createH5Intent. A non-empty product id from the
            // purchase overrides the PRODUCT_ID extra.
            final IPurchase purchase = (IPurchase) intent.getSerializableExtra(EXTRA_RAW_PURCHASE);
            if (purchase != null) {
                String goodId = purchase.getProductId();
                if (!TextUtils.isEmpty(goodId)) {
                    productId = goodId;
                }
            }
            // The listener stays until a success view replaces it, so after a failure the button
            // restarts verification.
            btnStart.setOnClickListener(view -> {
                onPayButtonClicked(purchase, view);
            });
            verifyPayment(purchase, true);
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @OnClick(R.id.iv_close)
    public void onIvCloseClicked() {
        finish();
    }
}
