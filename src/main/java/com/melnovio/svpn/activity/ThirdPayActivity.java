/*
 * Runs a checkout screen where the user confirms or enters an account email, picks a third-party
 * payment method, creates a charge order on the server and pays on a web page opened through
 * WebViewActivity with PayInjects as its JavaScript bridge. onCreate reads the product, price,
 * plan and transaction extras, then initViews sets up the account section and intro pricing, and
 * initData loads the payment methods. The Continue button validates the email, may ask a
 * registered user to sign in, and then creates the charge and opens the returned URL under
 * REQUEST_PAY. onActivityResult queries the charge status, and handlePaymentStatus sends the user
 * to a done, success or confirm screen. The activity and its adapter share the price fields, the
 * two bill texts, the selected method and the pending email and payment fields saved just before
 * the web page opens.
 */
package com.melnovio.svpn.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.ComponentActivity;
import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.tordevio.core.FobApp;
import com.tordevio.core.util.PriceFormatter;
import com.tordevio.core.util.ToastUtils;
import com.google.android.material.divider.MaterialDividerItemDecoration;
import com.rxjava.rxlife.RxLife;
import com.melnovio.common.api.ApiClient;
import com.melnovio.common.app.EventIntentUtil;
import com.melnovio.common.base.BaseActivity;
import com.melnovio.common.overwrite.RxSchedulers;
import com.melnovio.common.pay.GoodsPlanManager;
import com.melnovio.common.pay.SubsPayManager;
import com.melnovio.common.pay.PurchasePlan;
import com.melnovio.common.pay.entity.ChargeOrderStatus;
import com.melnovio.common.pay.entity.ChargeWebInfo;
import com.melnovio.common.pay.entity.GoodsInfo;
import com.melnovio.common.pay.entity.GoodsView;
import com.melnovio.common.pay.entity.ThirdPayMethod;
import com.melnovio.common.pay.ThirdPartyPayManager;
import com.melnovio.common.user.UserManager;
import com.melnovio.common.user.entity.UserInfo;
import com.melnovio.common.utils.SafePreferences;
import com.melnovio.common.utils.ImageLoader;
import com.melnovio.common.utils.DisposableUtils;
import com.melnovio.common.utils.RxErrorUtils;
import com.melnovio.common.web.WebJavaBridge;
import com.melnovio.common.web.WebViewActivity;
import com.melnovio.svpn.R;
import com.melnovio.svpn.dialog.MsgConfirmDialog;
import com.melnovio.svpn.helper.RegisterPageTracker;
import com.melnovio.svpn.view.UserInputText;

import com.melnovio.common.api.error.ErrorInfo;
import com.melnovio.common.api.error.OnError;
import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;
import model.ApiModel;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

public class ThirdPayActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Each request code tells onActivityResult which screen returned: the login screen, the
     * payment web page or the confirm screen.
     */
    private static final int REQUEST_LOGIN = 0x123;
    private static final int REQUEST_PAY = 0x124;
    private static final int REQUEST_CONFIRM = 0x125;

    /**
     * returnAction records what the user did on this screen. onContinueClicked reports page id 5
     * after a sign-in, 6 after a logout and formerPageId otherwise.
     */
    private final int RETURN_ACTION_NONE = 0;
    private final int RETURN_ACTION_LOGOUT = 2;
    private final int RETURN_ACTION_SIGN_IN = 3;

    private EditText emailInput;
    private TextView emailHint, accountTitle, planText, paymentHint;
    private RecyclerView paymentList;
    private TextView continueButton;

    private int returnAction = RETURN_ACTION_NONE;

    /**
     * Starts from the current plan and is overwritten in onCreate from the bundle the launching
     * intent carries.
     */
    private final PurchasePlan plan = PurchasePlan.ofCurrentPlan();
    /**
     * -1 stays when the launching intent lacks the extra. subsPageName maps -1 to no slot, which
     * turns off goods lookups.
     */
    private int entranceId = -1, subsPageId = -1, formerPageId = -1;
    private String productId, transactionId, transactionToken, transactionRegion;
    private int serviceDays;
    /**
     * Prices are in hundredths of the shown unit: updatePriceTexts divides by 100 before
     * formatting, so 1299 is shown as 12.99.
     */
    private double presentPrice, regularPrice;
    /**
     * introductory enables the goods lookups. When it is set but introAvailable is not,
     * regularPrice is shown instead of presentPrice.
     */
    private boolean introductory, introAvailable;

    private ThirdPayMethodAdapter paymentAdapter;
    /**
     * Used only as a one-time guard in requestGoodsIfNeeded. onCreate resets it to false.
     */
    private volatile boolean paymentInFlight = false;
    /**
     * Holds the running goods lookup. Each new lookup disposes the one it replaces, and opening
     * the payment page disposes whatever is left.
     */
    private final AtomicReference<Disposable> queryDisposable = new AtomicReference<>();
    /**
     * -1 until nextPayTimes first loads and increments the stored counter. After that it caches
     * the value for this instance.
     */
    private int payTimes = -1;

    /**
     * Saved just before the payment page opens. onActivityResult uses them when the web result
     * carries no email.
     */
    private String pendingEmail, pendingPaymentId, pendingPaymentType;
    /**
     * The email used for the last goods lookup, so the same email is not looked up twice in a row.
     */
    private String lastCheckedEmail;
    /**
     * Set by updatePriceTexts. The adapter shows the subscription text for recurring methods and
     * the one-time text for the others.
     */
    private String subsBillText, oneTimeBillText;

    /**
     * Reports the register screen with source 2, hides the keyboard and opens login tagged with a
     * RegisterPageTracker of 2. A successful login comes back under REQUEST_LOGIN.
     */
    private void startLogin(View v) {
        ThirdPartyPayManager.getInstance().reportRegisterShow(entranceId, subsPageId, 2, productId, plan, formerPageId);
        hideKeyboard(v);

        Bundle bundle = new RegisterPageTracker(2, false).toBundle();
        Intent intent = LoginActivity.defaultLogin(this);
        EventIntentUtil.attachEventHandler(intent, RegisterPageTracker.class, bundle);
        startActivityForResult(intent, REQUEST_LOGIN);
    }

    /**
     * The local logout and the user-info fetch run only after the server logout emits. If the
     * server call fails, onSignOutFailed handles it instead.
     */
    private Observable<UserInfo> signOutReq() {
        return ApiClient.getInstance().logout().flatMap(r -> {
            UserManager.getInstance().logout();
            return UserManager.getInstance().fetchUserInfo();
        });
    }

    /**
     * Clears the email field and redraws the signed-out layout. The fetched user info is not used.
     */
    private void onSignOutDone(UserInfo userInfo) {
        stopLoading();
        emailInput.setText("");
        updateAccountSection(false);
    }

    /**
     * Logs out locally even though the server call failed, so the screen and the local session
     * both end up signed out.
     */
    void onSignOutFailed(ErrorInfo e) {
        UserManager.getInstance().logout();
        stopLoading();
        emailInput.setText("");
        updateAccountSection(false);
    }

    /**
     * Static so that it can serve as a method reference in proceedWithEmail. It uses the
     * application context, so it does not depend on this activity being alive.
     */
    static void onChargeError(ErrorInfo e) {
        ToastUtils.showText(FobApp.getAppContext(), e.getErrorMsg());
        if (e.getErrorCode() != 401) UserManager.getInstance().isLoggedIn();
    }

    /**
     * Switches between two modes. When signed in, the field shows the account email and is locked,
     * and the hint offers logout. When signed out, the field is editable and the hint opens login.
     * It ends with requestPriceRefresh, which fetches only for intro products and only when
     * newlySignIn is true.
     */
    private void updateAccountSection(boolean newlySignIn) {
        if (UserManager.getInstance().isLoggedIn()) {
            String email = UserManager.getInstance().getUserInfo().email;
            emailInput.setText(email);
            emailInput.setSelection(email.length());
            emailInput.setEnabled(false);
            accountTitle.setText(R.string.h5p_section_your_account_email);
            emailHint.setText(buildActionText(
                    getString(R.string.h5p_hit_not_you), getString(R.string.h5p_action_logout)));
            // Only the REQUEST_LOGIN result passes true, so only a sign-in made from this screen
            // marks returnAction.
            if (newlySignIn) returnAction = RETURN_ACTION_SIGN_IN;
            // The click listener is replaced on every call, because the same hint view serves both
            // modes.
            emailHint.setOnClickListener(v -> {
                returnAction = RETURN_ACTION_LOGOUT;
                ThirdPartyPayManager.getInstance().reportPayOutcome(entranceId, subsPageId, productId, plan, formerPageId);
                loading(getString(R.string.tips_logging_out), false);
                // RxLife binds the subscription to this activity's lifecycle. Success and failure
                // both end in the signed-out layout.
                signOutReq().as(RxLife.as(ThirdPayActivity.this)).subscribe(this::onSignOutDone, (OnError) this::onSignOutFailed);
            });
        } else {
            emailInput.setEnabled(true);
            accountTitle.setText(R.string.h5p_section_create_your_account);
            emailHint.setText(buildActionText(
                    getString(R.string.h5p_hit_have_account), getString(R.string.h5p_action_sign_in)));
            emailHint.setOnClickListener(this::startLogin);
        }
        requestPriceRefresh(newlySignIn);
    }

    /**
     * Checks the email in order: first empty, then the pattern. Each failure shows a toast,
     * reports the shown validation and stops before any network call.
     */
    private void onContinueClicked() {
        String email = emailInput.getText().toString();
        if (TextUtils.isEmpty(email)) {
            showMessageIfAny(getString(R.string.h5p_hits_enter_email));
            ThirdPartyPayManager.getInstance().reportEmailValidationShow(plan, email);
            return;
        }
        if (!UserInputText.EMAIL_PATTERN.matcher(email).matches()) {
            showMessageIfAny(getString(R.string.h5p_hits_invalid_email));
            ThirdPartyPayManager.getInstance().reportEmailValidationShow(plan, email);
            return;
        }

        requestPriceRefresh(false);
        showMessageIfAny(null);

        // Reports the payment-method choice only when methods are loaded. nextPayTimes supplies
        // the visit counter for this instance.
        final List<ThirdPayMethod.Item> items = paymentAdapter.getData();
        if (!items.isEmpty()) {
            int idx = paymentAdapter.selectedPosition;
            // Reports an empty code when nothing valid is selected, such as NO_POSITION (-1).
            String id = (idx >= 0 && idx < items.size()) ? items.get(idx).code : "";
            int pageId = formerPageId;
            if (returnAction == RETURN_ACTION_SIGN_IN) pageId = 5;
            else if (returnAction == RETURN_ACTION_LOGOUT) pageId = 6;
            ThirdPartyPayManager.getInstance().reportPaymentMethodTimes(entranceId, subsPageId, productId, plan, id, nextPayTimes(), pageId);
        }

        // An email that matches the signed-in account skips the server check and goes straight to
        // the charge.
        if (UserManager.getInstance().isLoggedIn() && email.equals(UserManager.getInstance().getUserInfo().email)) {
            proceedWithEmail(email);
        } else {
            // isWaiting keeps the loading indicator up when proceedWithEmail takes over, because
            // that step shows and stops its own loading. For a registered email the flag stays
            // true, so doFinally stops loading before the dialog is used.
            AtomicBoolean isWaiting = new AtomicBoolean(true);
            ApiClient.getInstance().checkEmail(email)
                    .compose(RxSchedulers.ioToMain())
                    .doOnSubscribe(d -> loading(R.string.loading, false))
                    .doOnNext(hasExisted -> {
                        if (hasExisted) {
                            showRegisteredEmailDialog(email);
                        } else {
                            isWaiting.set(false);
                            proceedWithEmail(email);
                        }
                    })
                    .doFinally(() -> { if (isWaiting.get()) stopLoading(); })
                    .as(RxLife.as(this))
                    .subscribe(RxErrorUtils.missingErrorConsumer(), (OnError) error -> ToastUtils.showAppMessage(error.getErrorMsg()));
        }
    }

    /**
     * A selection of -1 falls back to the first method. If the list is empty or too short, the
     * methods are reloaded instead of charging, and the user must press Continue again.
     */
    private void proceedWithEmail(@NonNull String email) {
        int idx = paymentAdapter.selectedPosition;
        if (idx < 0) idx = 0;
        if (paymentAdapter.getData().isEmpty() || paymentAdapter.getData().size() <= idx) {
            loadPaymentMethods();
            return;
        }
        final ThirdPayMethod.Item item = paymentAdapter.getData().get(idx);
        // Page id 5 is used when paying with the signed-in account's own email, and 6 for any
        // other email.
        final int pageId = (UserManager.getInstance().isLoggedIn() && email.equals(UserManager.getInstance().getUserInfo().email)) ? 5 : 6;
        final String paymentType = item.code;
        createCharge(email, productId, transactionToken, transactionRegion, paymentType, plan)
                .compose(RxSchedulers.ioToMain())
                .doOnSubscribe(d -> updateLoading(R.string.h5p_tips_creating_order, false))
                .doFinally(this::stopLoading)
                .as(RxLife.as(this))
                .subscribe(info -> onChargeResponse(pageId, email, paymentType, info), (OnError) ThirdPayActivity::onChargeError);
    }

    /**
     * Opens the payment page only when the response succeeded and has both a non-empty payment id
     * and a start intent. Every other case only shows a toast.
     */
    private void onChargeResponse(int formerPageId, String email, String paymentType, ChargeWebInfo info) {
        if (info.isSuccess() && info.data != null) {
            String paymentId = info.data.id;
            if (TextUtils.isEmpty(paymentId)) {
                ToastUtils.showAppMessage("invalid payment");
                return;
            }

            final String url = info.data.url;
            // A null intent from createStartIntent is treated as an unusable URL.
            final Intent intent = WebViewActivity.createStartIntent(this, url, PayInjects.class);
            if (intent == null) {
                ToastUtils.showAppMessage("invalid url");
                return;
            }

            // Packs the identity of the payment into the intent so that PayInjects can send it
            // back in the activity result.
            PayInjects.putDataBundle(intent,
                    entranceId, subsPageId, formerPageId,
                    email, productId, plan, paymentId, paymentType, url);

            this.pendingEmail = email;
            this.pendingPaymentId = paymentId;
            this.pendingPaymentType = paymentType;

            // Cancels any running goods lookup so that its result is not applied while the payment
            // page is open.
            DisposableUtils.dispose(queryDisposable.getAndSet(null));
            startActivityForResult(intent, REQUEST_PAY);
        } else {
            // Codes 20010 and 20001, or a signed-out user, always get the "Invalid login" toast.
            // Other failures show the server error, or the retry string when that error is null.
            if (info.getCode() != 20010 && info.getCode() != 20001 && UserManager.getInstance().isLoggedIn()) {
                String msg = info.getError();
                if (msg == null) msg = FobApp.getAppContext().getString(R.string.pay_retry);
                ToastUtils.showText(FobApp.getAppContext(), msg);
            } else {
                ToastUtils.showText(FobApp.getAppContext(), "Invalid login");
            }
        }
    }

    /**
     * Chooses the shown price, then builds both bill texts. Example for a yearly plan with 5999:
     * the total is 5999/100 = 59.99 and the monthly equivalent is 5999/1200, about 5.00. A monthly
     * plan gets only the per-month total.
     */
    private void updatePriceTexts() {
        final String currencySymbol = getString(R.string.currency_dollar_sign);
        double displayPrice = introductory && !introAvailable ? regularPrice : presentPrice;
        if (isYearlyPlan()) {
            String planTotal = String.format("%s%s", currencySymbol, PriceFormatter.formatter.format(displayPrice / 100));
            String serviceTotal = String.format("%s%s", currencySymbol, PriceFormatter.formatter.format(displayPrice / 100));
            String monthlyEquivalent = String.format("%s%s", currencySymbol, PriceFormatter.formatter.format(displayPrice / 1200));
            subsBillText = getString(R.string.h5p_tips_format_bill_subs_per_year, serviceTotal, String.format("%s%s", currencySymbol, PriceFormatter.formatter.format(displayPrice / 1200)));
            oneTimeBillText = getString(R.string.h5p_tips_format_bill_one_year, planTotal, monthlyEquivalent);
        } else {
            String planTotal = String.format("%s%s", currencySymbol, PriceFormatter.formatter.format(displayPrice / 100));
            String serviceTotal = String.format("%s%s", currencySymbol, PriceFormatter.formatter.format(displayPrice / 100));
            subsBillText = getString(R.string.h5p_tips_format_bill_subs_per_month, serviceTotal);
            oneTimeBillText = getString(R.string.h5p_tips_format_bill_one_month, planTotal);
        }
    }

    /**
     * Builds "text action": the text is colored inactive and the action is colored active,
     * separated by one space. The result is used as the clickable hint under the email field.
     */
    private CharSequence buildActionText(CharSequence text, CharSequence actionText) {
        int colorId = R.color.h5p_active_color;
        int colorId2 = R.color.h5p_inactive_color;
        int activeColor = ContextCompat.getColor(this, colorId);
        int inactiveColor = ContextCompat.getColor(this, colorId2);
        SpannableStringBuilder ssb = new SpannableStringBuilder();
        ssb.append(text, new ForegroundColorSpan(inactiveColor), Spanned.SPAN_INCLUSIVE_EXCLUSIVE).append(" ").append(actionText, new ForegroundColorSpan(activeColor), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        return ssb;
    }

    /**
     * Ignores null or empty messages, so showMessageIfAny(null) shows nothing.
     */
    private void showMessageIfAny(@Nullable CharSequence msg) {
        if (!TextUtils.isEmpty(msg)) ToastUtils.showAppMessage(msg);
    }

    /**
     * Cancel only reports the event and leaves the user on this screen. Sign-in opens login tagged
     * with a RegisterPageTracker of 3 under REQUEST_LOGIN, and success lands in
     * updateAccountSection(true).
     */
    private void showRegisteredEmailDialog(String email) {
        hideKeyboard(emailInput);
        ThirdPartyPayManager.getInstance().reportEmailDialogShow(plan, email);
        String content = getString(R.string.h5p_format_email_registered_sign_in_first, email);
        String positiveText = getString(R.string.signin);
        String negativeText = getString(R.string.cancel);
        new MsgConfirmDialog(this).setMessage(content)
                .setCancel(negativeText, (dialog, which) -> {
                    dialog.dismiss();
                    ThirdPartyPayManager.getInstance().reportEmailDialogCancel(plan, email);
                }).setConfirm(positiveText, (dialog, which) -> {
                    dialog.dismiss();
                    ThirdPartyPayManager.getInstance().reportEmailDialogSignIn(plan, email);
                    Bundle bundle = new RegisterPageTracker(3, false).toBundle();
                    Intent intent = LoginActivity.defaultLogin(this);
                    EventIntentUtil.attachEventHandler(intent, RegisterPageTracker.class, bundle);
                    startActivityForResult(intent, REQUEST_LOGIN);
                }).show();
    }

    /**
     * Looks up fresh goods only for intro products right after a sign-in, and skips an email
     * already looked up. The new subscription replaces the stored one, and the old one is
     * disposed.
     */
    private void requestPriceRefresh(boolean newlySignIn) {
        if (introductory && newlySignIn) {
            final String email = emailInput.getText().toString();
            if (TextUtils.equals(lastCheckedEmail, email)) return;
            lastCheckedEmail = email;
            DisposableUtils.dispose(queryDisposable.getAndSet(fetchGoodsSingle(email, productId, plan).compose(RxSchedulers.ioToMain()).as(RxLife.as(this)).subscribe(info -> onGoodsLoaded(email, info))));
        }
    }

    /**
     * Applies the result only if the email field still holds the email that was looked up. This
     * drops results that arrive after the user changed accounts.
     */
    private void onGoodsLoaded(String emailBefore, GoodsInfo info) {
        if (TextUtils.equals(emailBefore, emailInput.getText().toString())) applyGoodsInfo(info);
    }

    /**
     * Emits nothing when there is no product id or the page id has no slot name. Otherwise it
     * loads the goods view for the plan id and picks this product out of that slot.
     */
    private Observable<GoodsInfo> fetchGoodsSingle(String email, String productId, @NonNull PurchasePlan purchasePlan) {
        if (TextUtils.isEmpty(productId)) return Observable.empty();
        String slotId = subsPageName(subsPageId);
        if (TextUtils.isEmpty(slotId)) return Observable.empty();
        return GoodsPlanManager.getInstance().loadGoodsViewFor(purchasePlan.planId, false).map(view -> fetchGoodsFromView(productId, slotId, view));
    }

    /**
     * Turns a product missing from the view into an error on the stream instead of a null item.
     */
    private GoodsInfo fetchGoodsFromView(String productId, String slotId, @Nullable GoodsView view) throws Exception {
        GoodsInfo goods = findGoodsInView(view, productId, slotId);
        if (goods != null) return goods;
        throw new Exception("unsuccessful");
    }

    /**
     * Treats 360 days or more as yearly: 365 is yearly, 30 is monthly. It drives both the plan
     * label and the bill texts.
     */
    private boolean isYearlyPlan() {
        return serviceDays >= 360;
    }

    private void bindEmailInput(TextView inputTextView) {
    }

    /**
     * serviceDays must already be read from the intent, because the plan label is chosen here.
     * Views and the adapter are bound before updateAccountSection and requestGoodsIfNeeded, which
     * use them.
     */
    private void initViews() {
        emailInput = findViewById(R.id.h5p_et_email);
        emailHint = findViewById(R.id.h5p_tv_email_hint);
        accountTitle = findViewById(R.id.h5p_section_account_title);
        planText = findViewById(R.id.h5p_tv_plan);
        paymentList = findViewById(R.id.h5p_rcv_payments);
        continueButton = findViewById(R.id.h5p_tv_continue);
        paymentHint = findViewById(R.id.h5p_tv_payment_hint);
        planText.setText(getString(isYearlyPlan() ? R.string.h5p_plan_1_year : R.string.h5p_plan_1_month));
        paymentAdapter = new ThirdPayMethodAdapter();
        paymentList.setLayoutManager(new LinearLayoutManager(this));
        // With no item animator, the selection payloads redraw the checkmark in place without the
        // default change animation.
        paymentList.setItemAnimator(null);
        paymentList.setAdapter(paymentAdapter);
        emailInput.setOnEditorActionListener((v, actionId, event) -> {
            // GO, DONE and NEXT are consumed: the keyboard closes and the field loses focus. Other
            // actions return false and keep their default handling.
            if (actionId == EditorInfo.IME_ACTION_GO || actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT) {
                hideKeyboard(v);
                v.clearFocus();
                requestPriceRefresh(false);
                return true;
            }
            return false;
        });
        updateAccountSection(false);
        requestGoodsIfNeeded();
    }

    /**
     * Single-choice list of payment methods. selectedPosition starts at NO_POSITION, and
     * payloadKey marks partial rebinds that only refresh the checkmark.
     */
    private class ThirdPayMethodAdapter extends BaseQuickAdapter<ThirdPayMethod.Item, BaseViewHolder> {
        private int selectedPosition = RecyclerView.NO_POSITION;
        private MaterialDividerItemDecoration itemDecoration;
        private final String payloadKey = ThirdPayMethodAdapter.class.getName();

        public ThirdPayMethodAdapter() {
            super(R.layout.item_h5p_payment);
            super.closeLoadAnimation();
        }

        @Override
        protected void convert(BaseViewHolder helper, ThirdPayMethod.Item item) {
            helper.setText(R.id.h5p_tv_method_name, item.name);
            ImageLoader.loadImage((ImageView) helper.getView(R.id.h5p_iv_supports), item.icon_url, R.drawable.image_placeholder);
            ((CheckedTextView) helper.getView(R.id.h5p_ctv_selected)).setChecked(helper.getBindingAdapterPosition() == selectedPosition);
            helper.itemView.setOnClickListener(v -> selectItem(helper.getBindingAdapterPosition(), item));
        }

        /**
         * Partial bind used for selection payloads. It touches only the checkmark, so the icon is
         * not reloaded.
         */
        protected void bindSelection(BaseViewHolder helper, ThirdPayMethod.Item item) {
            ((CheckedTextView) helper.getView(R.id.h5p_ctv_selected)).setChecked(helper.getBindingAdapterPosition() == selectedPosition);
        }

        @Override
        public void onBindViewHolder(@NonNull BaseViewHolder holder, int position, @NonNull List<Object> payloads) {
            if (holder.getItemViewType() != 0 || payloads.isEmpty() || !payloadKey.equals(payloads.get(0))) {
                super.onBindViewHolder(holder, position, payloads);
            } else {
                bindSelection(holder, Objects.requireNonNull(getItem(position - getHeaderLayoutCount())));
            }
        }

        /**
         * Shows the bill text for the method: the subscription text when recurring, the one-time
         * text otherwise. A null item changes nothing.
         */
        public void updateActionText(@Nullable ThirdPayMethod.Item item) {
            if (item == null) return;
            String billingText = item.recurring ? subsBillText : oneTimeBillText;
            paymentHint.setText(billingText);
        }

        /**
         * Reapplies the hint for the current selection after prices change. It does nothing when
         * the list is empty or no valid item is selected.
         */
        public void refreshSelection() {
            int current = selectedPosition;
            List<ThirdPayMethod.Item> items = getData();
            if (items.isEmpty()) return;
            if (current >= 0 && current < items.size()) updateActionText(items.get(current));
        }

        /**
         * Clicking the selected item again does nothing, not even update the hint. Otherwise both
         * the old and the new rows get a selection payload.
         */
        public void selectItem(int position, ThirdPayMethod.Item item) {
            int lastPosition = selectedPosition;
            selectedPosition = position;
            if (lastPosition != position) {
                Set<Object> payload = Collections.singleton(payloadKey);
                notifyItemChanged(lastPosition, payload);
                notifyItemChanged(position, payload);
                updateActionText(item);
            }
        }

        @Override
        public void onAttachedToRecyclerView(RecyclerView recyclerView) {
            super.onAttachedToRecyclerView(recyclerView);
            if (itemDecoration == null) {
                itemDecoration = new MaterialDividerItemDecoration(recyclerView.getContext(), LinearLayout.VERTICAL);
                itemDecoration.setDividerColor(ContextCompat.getColor(recyclerView.getContext(), R.color.h5p_line_color));
                recyclerView.addItemDecoration(itemDecoration);
            } else {
                recyclerView.removeItemDecoration(itemDecoration);
                recyclerView.addItemDecoration(itemDecoration);
            }
        }
    }

    private void initData() {
        loadPaymentMethods();
    }

    /**
     * Rebuilds the bill texts first, so that the automatic selection of the first method shows
     * current prices.
     */
    private void loadPaymentMethods() {
        updatePriceTexts();
        ApiClient.getInstance().getPaymentMethods()
                .compose(RxSchedulers.ioToMain())
                .doOnSubscribe(d -> loading(R.string.h5p_tips_loading_payment_method, false))
                .doFinally(this::stopLoading)
                .as(RxLife.as(this))
                .subscribe(payment -> onMethodsLoaded(payment), (OnError) error -> onLoadMethodsError(error));
    }

    /**
     * Treats null methods as an empty list. An empty list or a failed response opens the retry
     * dialog. Otherwise the first method is selected, which also sets the hint.
     */
    private void onMethodsLoaded(ThirdPayMethod payment) {
        if (payment.isSuccess() && payment.data != null) {
            final List<ThirdPayMethod.Item> items = payment.data.methods != null ? payment.data.methods : new ArrayList<>();
            paymentAdapter.setNewData(items);
            if (!items.isEmpty()) paymentAdapter.selectItem(0, items.get(0));
            else showLoadMethodsFailed();
        } else {
            if (!TextUtils.isEmpty(payment.getError())) ToastUtils.showAppMessage(payment.getError());
            showLoadMethodsFailed();
        }
    }

    void onLoadMethodsError(ErrorInfo e) {
        ToastUtils.showAppMessage(e.getErrorMsg());
        showLoadMethodsFailed();
    }

    /**
     * Leave finishes the activity. Retry calls loadPaymentMethods again, which can reopen this
     * dialog if it fails again.
     */
    private void showLoadMethodsFailed() {
        String messageText = getString(R.string.h5p_tips_load_payment_method_fail_error);
        String positiveText = getString(R.string.action_retry);
        String negativeText = getString(R.string.action_leave);
        new MsgConfirmDialog(ThirdPayActivity.this)
                .setMessage(messageText)
                .setCancel(negativeText, (dialog, which) -> {
                    dialog.dismiss();
                    finish();
                })
                .setConfirm(positiveText, (dialog, which) -> { dialog.dismiss(); loadPaymentMethods(); })
                .show();
    }

    private void initListener() {
        continueButton.setOnClickListener((v) -> onContinueClicked());
        bindEmailInput(emailInput);
    } private void requestGoodsIfNeeded() {
        // The check and the set sit in one synchronized block, so two callers cannot both get past
        // the guard.
        synchronized (this) {
            if (!introductory) return;
            if (paymentInFlight) return;
            paymentInFlight = true;
        }
        applyGoodsInfo(findGoodsById(productId));
        requestPriceRefresh(true);
    }

    /**
     * Reads only the cached goods view. It returns null when the product id or the page's slot
     * name is missing.
     */
    private GoodsInfo findGoodsById(String productId) {
        if (TextUtils.isEmpty(productId)) return null;
        final String slotId = subsPageName(subsPageId);
        if (TextUtils.isEmpty(slotId)) return null;
        return findGoodsInView(GoodsPlanManager.getInstance().getCachedGoodsView(), productId, slotId);
    }

    @Nullable
    private GoodsInfo findGoodsInView(GoodsView view, String productId, String slotId) {
        if (TextUtils.isEmpty(productId)) return null;
        if (view == null || !view.isSuccess() || view.views == null) return null;
        GoodsView.ViewConfig viewConfig = view.getConfigBySlotId(slotId);
        if (viewConfig != null) {
            GoodsInfo[] goodsInfos = viewConfig.getGoods();
            if (goodsInfos != null) {
                for (GoodsInfo g : goodsInfos) {
                    if (g != null && productId.equals(goodsProductId(g))) return g;
                }
            }
        }
        return null;
    }

    /**
     * Ignores goods for another product id, so a lookup cannot swap the price of a different plan
     * in. After copying prices and intro flags, it refreshes the bill texts and then the hint.
     */
    private void applyGoodsInfo(@Nullable GoodsInfo info) {
        if (info != null && TextUtils.equals(productId, goodsProductId(info))) {
            presentPrice = info.present_price;
            regularPrice = info.regular_price;
            introductory = Boolean.TRUE.equals(info.isIntroProduct());
            introAvailable = Boolean.TRUE.equals(info.isIntroAvailable());
            updatePriceTexts();
            paymentAdapter.refreshSelection();
        }
    }

    @Nullable
    private String subsPageName(int pageId) {
        switch (pageId) {
            case 1: case 7: return "initView1";
            case 2: return "standard";
            case 3: case 4: return "linesView";
            case 5: case 6: return "discountView";
            default: return null;
        }
    }

    /**
     * Null-safe, so callers can pass goods straight from a lookup.
     */
    private static String goodsProductId(@Nullable GoodsInfo g) {
        return g == null ? null : g.getGoogle_product_id();
    }

    @Override
    public void onClick(View v) {
    }

    // Persisted visit counter, increased once per activity instance
    private synchronized int nextPayTimes() {
        // Reads the stored count (a negative value counts as 0), adds one, saves it and caches it.
        // For example, a stored 4 becomes 5. Later calls return the cached 5 until a new instance
        // starts.
        if (payTimes <= 0) SafePreferences.putInt("third_pay_times", payTimes = Math.max(0, SafePreferences.getInt("third_pay_times", 0)) + 1);
        return payTimes;
    }

    /**
     * Online call: Create payment
     */
    private Observable<ChargeWebInfo> createCharge(String email, String productId, String transactionToken, String transactionRegion, String method, PurchasePlan purchasePlan) {
        // The user id from SubsPayManager is sent as the region when it is non-empty. Otherwise
        // the transaction region from the launching intent is used.
        String region = SubsPayManager.getInstance().getUserId();
        return ApiClient.getInstance().createChargeOrder(email, productId, transactionToken, TextUtils.isEmpty(region) ? transactionRegion : region, method, purchasePlan);
    }

    /**
     * Online call: Query payment status
     */
    private void verifyPayment(int pageId, String email, String paymentId, String pay) {
        // A failed status query does not show an error. It opens the confirm screen, just as an
        // unknown status does.
        SubsPayManager.getPaymentService().queryChargeStatus(paymentId)
                .compose(RxSchedulers.ioToMain())
                .doOnSubscribe(d -> loading(R.string.loading, false))
                .doFinally(this::stopLoading)
                .as(RxLife.as(this))
                .subscribe(orderStatus -> onPaymentStatus(pageId, email, paymentId, pay, orderStatus), (OnError) error -> startConfirm(pageId, email, paymentId, pay, error));
    }

    /**
     * A known status is handled at once, with isRetry and isHome both false. A failed response or
     * a missing status goes to the confirm screen under REQUEST_CONFIRM.
     */
    private void onPaymentStatus(int pageId, String email, String paymentId, String pay, ChargeOrderStatus orderStatus) {
        if (orderStatus.isSuccess() && orderStatus.data != null) {
            String status = orderStatus.data.status;
            if (status != null) {
                handlePaymentStatus(status, email, paymentId, pay, false, false);
                return;
            }
        }
        startActivityForResult(ThirdPayConfirmActivity.buildIntent(this, entranceId, subsPageId, pageId, email, productId, plan, paymentId, pay), REQUEST_CONFIRM);
    }

    /**
     * The error is not used. The confirm screen takes over the check and returns its outcome
     * through REQUEST_CONFIRM.
     */
    void startConfirm(int pageId, String email, String paymentId, String pay, ErrorInfo e) {
        startActivityForResult(ThirdPayConfirmActivity.buildIntent(this, entranceId, subsPageId, pageId, email, productId, plan, paymentId, pay), REQUEST_CONFIRM);
    }

    /**
     * Handle payment status
     */
    private void handlePaymentStatus(String status, String email, String paymentId, String paymentType, boolean isRetry, boolean isHome) {
        // Completed payments use the plain status page when there is no email, the user is already
        // signed in, or the payment service is not ready for guest payment. Only a guest with a
        // ready payment service gets the success screen, in its retry or first-time form.
        if ("completed".equals(status)) {
            // A completed payment is reported as a success before the next screen is chosen.
            SubsPayManager.getInstance().reportPurchaseSuccess(entranceId, subsPageId, email, paymentType, productId, plan, transactionId, transactionToken, true, null);
            if (TextUtils.isEmpty(email) || UserManager.getInstance().isLoggedIn() || !SubsPayManager.getPaymentService().isReady()) {
                startActivity(PayStatusActivity.createDoneIntent(this, entranceId, subsPageId, email, paymentType, productId, paymentId, false));
                finish();
                return;
            }
            if (isRetry) startActivity(ThirdPaySuccessActivity.createPromoIntent(this, email, paymentId, plan));
            else startActivity(ThirdPaySuccessActivity.createHomeCampaignIntent(this, email, paymentId, plan));
            finish();
            return;
        }

        // Processing counts as success for reporting. The payment is saved as pending, and the
        // status page opens with its pending flag set to true.
        if ("processing".equals(status)) {
            SubsPayManager.getInstance().reportPurchaseSuccess(entranceId, subsPageId, email, paymentType, productId, plan, transactionId, transactionToken, true, null);
            ThirdPartyPayManager.getInstance().savePendingPayment(email, paymentId, paymentType, plan);
            startActivity(PayStatusActivity.createDoneIntent(this, entranceId, subsPageId, email, paymentType, productId, paymentId, true));
            finish();
        } else {
            // Every other status, including null (reported as "null"), counts as a failure. The
            // user stays on this screen unless isHome is set, which relaunches the main screen.
            SubsPayManager.getInstance().reportPurchaseSuccess(entranceId, subsPageId, email, paymentType, productId, plan, transactionId, transactionToken, false, new Throwable(String.valueOf(status)));
            ToastUtils.showAppResource(R.string.tips_3payment_failed);
            if (isHome) {
                MainActivity.launchWithTask(this, true);
                finish();
            }
        }
    }

    @Override
    protected boolean isDarkMode() {
        return true;
    }

    /**
     * Closes the soft keyboard for the window holding the given view.
     */
    private void hideKeyboard(View v) {
        InputMethodManager manager = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        manager.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_LOGIN && resultCode == RESULT_OK) {
            updateAccountSection(true);
            return;
        }

        if (requestCode == REQUEST_PAY) {
            // The reported page id becomes 4 when the page reported a user cancel and 3 when it
            // reported an error. Otherwise it keeps formerPageId.
            int formerPageId = this.formerPageId;
            if (resultCode != RESULT_OK && data != null) {
                int code = data.getIntExtra(PayInjects.KEY_EXTRA_RESPONSE_CODE, -1);
                String msg = data.getStringExtra(PayInjects.KEY_EXTRA_RESPONSE_MSG);
                if (code == PayInjects.RESPONSE_USER_CANCEL) {
                    formerPageId = 4;
                } else if (code == PayInjects.RESPONSE_ERROR) {
                    formerPageId = 3;
                }
            }
            // Without a result intent nothing is verified. Verification also needs a non-empty
            // email, either from the result or from the pending fields.
            if (data != null) {
                String email = data.getStringExtra(PayInjects.KEY_EXTRA_RESPONSE_EMAIL);
                String paymentId = data.getStringExtra(PayInjects.KEY_EXTRA_RESPONSE_PAY_ID);
                String pay = data.getStringExtra(PayInjects.KEY_EXTRA_RESPONSE_PAY_TYPE);
                // A missing email replaces all three values with the pending ones, so the id and
                // the type always match the email used.
                if (TextUtils.isEmpty(email)) {
                    email = pendingEmail;
                    paymentId = pendingPaymentId;
                    pay = pendingPaymentType;
                }
                if (!TextUtils.isEmpty(email)) {
                    verifyPayment(formerPageId, email, paymentId, pay);
                }
            }
            return;
        }

        // The confirm screen's extras feed handlePaymentStatus directly. Missing boolean extras
        // default to false.
        if (requestCode == REQUEST_CONFIRM && data != null) {
            handlePaymentStatus(
                    data.getStringExtra("extra_status"),
                    data.getStringExtra("extra_email"),
                    data.getStringExtra("extra_payment"),
                    data.getStringExtra("extra_payment_type"),
                    data.getBooleanExtra("extra_retry", false),
                    data.getBooleanExtra("extra_home", false)
            );
        }
    }

    /**
     * Extra keys written by newIntent and read back in onCreate.
     */
    private static final String KEY_ENTRANCE = "key_entrance";
    private static final String KEY_SUBS = "key_subs";
    private static final String KEY_SUBS_CAMPAIGN_DATA = "key_subs_campaign_data";
    private static final String KEY_FORMER_PAGE = "key_former_page";
    private static final String KEY_PRODUCT = "key_product";
    private static final String KEY_PRICE = "key_price";
    private static final String KEY_AFTER_INTRO_PRICE = "key_after_intro_price";
    private static final String KEY_INTRODUCTORY = "key_introductory";
    private static final String KEY_INTRODUCTORY_AVAILABLE = "key_introductory_available";
    private static final String KEY_SERVICE_DAY = "key_service_day";
    private static final String KEY_TRANSACTION = "key_transaction";

    /**
     * Copies the product id, service days, prices and intro flags from goodsInfo into extras. The
     * transaction bundle is optional, and onCreate reads transaction_id, transaction_token and
     * transaction_region from it.
     */
    public static Intent newIntent(Context context, GoodsInfo goodsInfo, int entranceId, int pageId, int formerPageId, PurchasePlan purchasePlan, Bundle transactionBundle) {
        final String productId = goodsProductId(goodsInfo);
        final Intent intent = new Intent(context, ThirdPayActivity.class).putExtra(KEY_ENTRANCE, entranceId).putExtra(KEY_SUBS, pageId).putExtra(KEY_SUBS_CAMPAIGN_DATA, purchasePlan.toBundle()).putExtra(KEY_PRODUCT, productId).putExtra(KEY_SERVICE_DAY, goodsInfo.getService_days()).putExtra(KEY_PRICE, goodsInfo.getPresent_price()).putExtra(KEY_AFTER_INTRO_PRICE, goodsInfo.getRegular_price()).putExtra(KEY_INTRODUCTORY, Boolean.TRUE.equals(goodsInfo.isIntroProduct())).putExtra(KEY_INTRODUCTORY_AVAILABLE, Boolean.TRUE.equals(goodsInfo.isIntroAvailable())).putExtra(KEY_FORMER_PAGE, formerPageId);
        if (transactionBundle != null) intent.putExtra(KEY_TRANSACTION, transactionBundle);
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_third_pay);

        final Intent intent = getIntent();
        // Without an intent there is no product to sell, so the activity closes at once.
        if (intent == null) {
            finish();
            return;
        }

        entranceId = intent.getIntExtra(KEY_ENTRANCE, -1);
        subsPageId = intent.getIntExtra(KEY_SUBS, -1);
        plan.readBundle(intent.getBundleExtra(KEY_SUBS_CAMPAIGN_DATA));
        formerPageId = intent.getIntExtra(KEY_FORMER_PAGE, -1);
        productId = intent.getStringExtra(KEY_PRODUCT);
        serviceDays = intent.getIntExtra(KEY_SERVICE_DAY, 0);
        presentPrice = intent.getDoubleExtra(KEY_PRICE, 0.d);
        regularPrice = intent.getDoubleExtra(KEY_AFTER_INTRO_PRICE, 0.d);
        introductory = intent.getBooleanExtra(KEY_INTRODUCTORY, false);
        introAvailable = intent.getBooleanExtra(KEY_INTRODUCTORY_AVAILABLE, false);

        // Resets the guard so that requestGoodsIfNeeded can run once for this instance.
        paymentInFlight = false;
        final Bundle transaction = intent.getBundleExtra(KEY_TRANSACTION);
        if (transaction != null) {
            transactionId = transaction.getString("transaction_id");
            transactionToken = transaction.getString("transaction_token");
            transactionRegion = transaction.getString("transaction_region");
        }

        initViews();
        initData();
        initListener();
    }

    @Override
    protected void onStart() {
        super.onStart();
        final int payTimes = nextPayTimes();
        ThirdPartyPayManager.getInstance().reportPayTimes(entranceId, subsPageId, productId, plan, payTimes, formerPageId);
    }

    @Override
    protected void onDestroy() {
        ThirdPartyPayManager.getInstance().reportPayCancel(entranceId, subsPageId, productId, plan, formerPageId);
        super.onDestroy();
    }

    @Keep
    public static class PayInjects implements WebJavaBridge, ApiModel {
        /**
         * Response codes that ThirdPayActivity maps to page ids: 10 to 3 and 11 to 4.
         */
        public static final int RESPONSE_ERROR = 10;
        public static final int RESPONSE_USER_CANCEL = 11;

        public static final String KEY_EXTRA_RESPONSE_EMAIL = "inject_response_email";
        public static final String KEY_EXTRA_RESPONSE_PAY_ID = "inject_response_payment_id";
        public static final String KEY_EXTRA_RESPONSE_PAY_TYPE = "inject_response_payment_type";
        public static final String KEY_EXTRA_RESPONSE_CODE = "inject_response_code";
        public static final String KEY_EXTRA_RESPONSE_MSG = "inject_response_msg";

        /**
         * Extra holding the bundle written by putDataBundle and read by onPreCreateWeb.
         */
        private static final String KEY_INTENT_DATA = "inject_payload";

        /**
         * Weak, so the bridge does not keep the web activity alive. The callbacks return early
         * once it is gone.
         */
        private WeakReference<ComponentActivity> ownerRef = new WeakReference<>(null);
        /**
         * Makes sure only the first page load is reported, even when later pages load in the same
         * web view.
         */
        private final AtomicBoolean urlLoaded = new AtomicBoolean(false);
        /**
         * Once a JavaScript callback has set a result, a back press does not overwrite it with a
         * cancel.
         */
        private boolean hasSetActivityResult = false;

        private final PurchasePlan plan = PurchasePlan.ofCurrentPlan();
        private int entranceId = -1;
        private int subsPageId = -1;
        private String emailAddress = "";
        private String productId = "";
        private String paymentId = "";
        private String paymentType = "";
        private int formerPageId = -1;
        private Dialog loading;

        private volatile Integer showTimes;

        /**
         * The bundle keys here must match the keys read in onPreCreateWeb, and the plan travels as
         * its own nested bundle.
         */
        public static void putDataBundle(@NonNull Intent intent,
                                         int entranceId,
                                         int subsPageId,
                                         int formerPageId,
                                         String email,
                                         String productId,
                                         PurchasePlan plan,
                                         String paymentId,
                                         String paymentType,
                                         String url) {
            final Bundle bundle = new Bundle();
            bundle.putInt("entrance", entranceId);
            bundle.putInt("subs", subsPageId);
            bundle.putInt("former", formerPageId);
            bundle.putString("email", email);
            bundle.putString("product", productId);
            bundle.putString("payment", paymentId);
            bundle.putString("type", paymentType);
            bundle.putString("url", url);
            bundle.putBundle("plan", plan.toBundle());
            intent.putExtra(KEY_INTENT_DATA, bundle);
        }

        @Nullable
        private ComponentActivity getOwner() {
            return ownerRef.get();
        }

        /**
         * Sends RESULT_CANCELED together with the email, payment id and type. ThirdPayActivity can
         * then still verify the charge and map the code to a page id.
         */
        private void setFailResponse(@NonNull Activity activity, int code, String msg) {
            final Intent intent = new Intent();
            intent.putExtra(KEY_EXTRA_RESPONSE_EMAIL, emailAddress);
            intent.putExtra(KEY_EXTRA_RESPONSE_PAY_ID, paymentId);
            intent.putExtra(KEY_EXTRA_RESPONSE_PAY_TYPE, paymentType);
            intent.putExtra(KEY_EXTRA_RESPONSE_CODE, code);
            intent.putExtra(KEY_EXTRA_RESPONSE_MSG, msg);
            activity.setResult(Activity.RESULT_CANCELED, intent);
            hasSetActivityResult = true;
        }

        /**
         * Sends RESULT_OK with the payment identity but no code, so ThirdPayActivity keeps its
         * formerPageId.
         */
        private void setOkResponse(@NonNull Activity activity) {
            final Intent intent = new Intent();
            intent.putExtra(KEY_EXTRA_RESPONSE_EMAIL, emailAddress);
            intent.putExtra(KEY_EXTRA_RESPONSE_PAY_ID, paymentId);
            intent.putExtra(KEY_EXTRA_RESPONSE_PAY_TYPE, paymentType);
            activity.setResult(Activity.RESULT_OK, intent);
            hasSetActivityResult = true;
        }

        @Override
        public void onPreCreateWeb(ComponentActivity ownerActivity, Intent intent) {
            if (intent == null) return;
            final Bundle bundle = intent.getBundleExtra(KEY_INTENT_DATA);
            if (bundle == null) return;

            this.entranceId = bundle.getInt("entrance");
            this.formerPageId = bundle.getInt("former");
            this.productId = bundle.getString("product");
            this.emailAddress = bundle.getString("email");
            this.paymentId = bundle.getString("payment");
            this.paymentType = bundle.getString("type");
            this.subsPageId = bundle.getInt("subs");
            this.plan.readBundle(bundle.getBundle("plan"));
        }

        @Override
        public void onPageLoaded(Context context, Intent intent, String url) {
            if (this.urlLoaded.compareAndSet(false, true)) {
                ThirdPartyPayManager.getInstance().reportRawPaymentMethod(entranceId, subsPageId, paymentType, productId, plan, formerPageId);
            }
        }

        @Override
        public void onOwnerPostCreate(Context context, Intent intent) {
        }

        @Override
        public boolean interceptOnBackPressed(ComponentActivity activity) {
            if (!hasSetActivityResult) {
                setFailResponse(activity, RESPONSE_USER_CANCEL, "User cancelled");
            }
            return false;
        }

        @Override
        public void onOwnerPostDestroy(Context context) {

        }

        @Override
        public Map<String, Object> getJavaObjects() {
            final Map<String, Object> objectMap = new HashMap<>();
            objectMap.put("android", this);
            return objectMap;
        }

        @Override
        public void setOwner(ComponentActivity owner) {
            this.ownerRef = new WeakReference<>(owner);
        }

        @JavascriptInterface
        public void onPaySuccess() {
            ThirdPartyPayManager.getInstance().recordPendingPayment(this.emailAddress, this.paymentId, this.paymentType, this.plan);
            final Activity owner = getOwner();
            if (owner == null) {
                return;
            }

            setOkResponse(owner);
            owner.finish();
        }

        @JavascriptInterface
        public void onPayError(String reason) {
            final Activity owner = getOwner();
            if (owner == null) return;
            setFailResponse(owner, RESPONSE_ERROR, reason);
            owner.finish();
        }

        @JavascriptInterface
        public void onPayCancel() {
            ThirdPartyPayManager.getInstance().reportPaymentClick(entranceId, subsPageId, paymentType, productId, plan);
            final Activity owner = getOwner();
            if (owner == null) return;
            setFailResponse(owner, RESPONSE_USER_CANCEL, "User cancelled");
            owner.finish();
        }
    }
}
