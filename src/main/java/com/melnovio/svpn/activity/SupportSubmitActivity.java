/*
 * Collects an email address and a message, validates them on submit, and posts them with
 * `ApiClient.sendContactMessage`. On success it opens SubmitResultActivity and closes itself;
 * otherwise it shows the returned tip. Validation writes inline hint text and can shake the hint
 * view. After a submit fails on a field, that field's text watcher re-validates it live, without
 * shaking, through the `emailInvalid` and `contentInvalid` flags. The message counter shows
 * "length/2000" and turns checked above the limit. The error and counter views hide while their
 * text is empty. Focusing or clicking an input scrolls the form to that input's header.
 */
package com.melnovio.svpn.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.CycleInterpolator;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.util.Consumer;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.tordevio.core.util.ToastUtils;
import com.rxjava.rxlife.RxLife;
import com.melnovio.common.api.ApiClient;
import com.melnovio.common.api.base.BaseResponse;
import com.melnovio.common.base.BaseActivity;
import com.melnovio.svpn.R;
import com.melnovio.svpn.view.UserInputText;

import com.melnovio.common.api.error.ApiError;
import com.melnovio.common.api.error.ExceptionHelper;

import io.reactivex.schedulers.Schedulers;
import io.reactivex.Observable;

import java.util.Locale;

@SuppressLint({"NonConstantResourceId", "CheckResult"})
public class SupportSubmitActivity extends BaseActivity {
    @BindView(R.id.et_email_addr)
    EditText etEmail;

    @BindView(R.id.et_content_input)
    EditText etInput;

    @BindView(R.id.tv_email_hint)
    TextView tvEmailHint;

    @BindView(R.id.tv_input_error)
    TextView tvInputError;

    @BindView(R.id.ctv_input_count)
    CheckedTextView ctvInputCount;

    @BindView(R.id.scroll_view)
    ScrollView scrollView;

    // Set to true only by a failed submit and reset only in `onCreate`. Once set, live
    // re-validation stays on while the screen lives.
    private boolean emailInvalid = false;
    private boolean contentInvalid = false;
    // The limit is not applied to the field itself. Longer text can be typed, and it is only
    // rejected at submit.
    private final int maxInputLength = 2000;

    public static void launch(Context context) {
        context.startActivity(new Intent(context, SupportSubmitActivity.class));
    }

    @Override
    protected boolean isDarkMode() {
        return true;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_submit_request);
        ButterKnife.bind(this);
        // Resize mode shrinks the window when the keyboard opens, which lets the scroll view reach
        // headers that would otherwise be covered.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        setupInputs();
        resetFlags();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    // One listener serves both focus changes and clicks. A click calls it as if focus had been
    // gained, so the header scroll can run even when focus does not change.
    private void bindFocusHeader(EditText et, TextView headerView) {
        View.OnFocusChangeListener onFocusChangeListener = (view, hasFocus) -> {
            onHeaderFocusChange(headerView, view, hasFocus);
        };
        et.setOnClickListener(v -> {
            dispatchFocusClick(onFocusChangeListener, v);
        });
        et.setOnFocusChangeListener(onFocusChangeListener);
    }

    private void addTextWatcher(TextView tv, Consumer<Editable> consumer) {
        tv.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                consumer.accept(s);
            }
        });
    }

    // Applies visibility once for the current text and then again after each change.
    // `getEditableText` can be null for a plain TextView; that counts as empty and hides the view.
    private void bindVisibilityToText(TextView tv) {
        Consumer<Editable> ec = editable -> {
            updateVisibility(tv, editable);
        };
        ec.accept(tv.getEditableText());
        addTextWatcher(tv, ec);
    }

    // Clearing the text on success also hides `tvInputError`, through the visibility watcher bound
    // in `setupInputs`.
    private boolean validateContent(String content, boolean shake) {
        TextView contentView = this.tvInputError;
        if (TextUtils.isEmpty(content)) {
            contentView.setText(R.string.hint_this_field_required);
            if (shake) {
                shake(contentView);
            }
            return false;
        } else {
            contentView.setText("");
            return true;
        }
    }

    // The empty check runs before the pattern check, so an empty field always shows "required".
    // Only a valid address clears the hint and stops a running shake.
    private boolean validateEmail(String email, boolean shake) {
        TextView hView = this.tvEmailHint;
        if (TextUtils.isEmpty(email)) {
            hView.setText(R.string.hint_this_field_required);
            if (shake) {
                shake(hView);
            }
            return false;
        } else if (!UserInputText.EMAIL_PATTERN.matcher(email).matches()) {
            hView.setText(R.string.hint_invalid_email_format);
            if (shake) {
                shake(hView);
            }
            return false;
        } else {
            hView.setText("");
            cancelAnimation(hView);
            return true;
        }
    }

    private void resetFlags() {
        emailInvalid = false;
        contentInvalid = false;
    }

    private void setupInputs() {
        ctvInputCount.setText("");
        ctvInputCount.setChecked(false);
        bindVisibilityToText(ctvInputCount);
        bindVisibilityToText(tvInputError);
        // Unlike the counter and the content error, the email hint is not tied to its text, so it
        // stays visible even when empty.
        tvEmailHint.setVisibility(View.VISIBLE);
        addTextWatcher(etEmail, this::revalidateEmail);
        addTextWatcher(etInput, this::updateCount);
        bindFocusHeader(etInput, findViewById(R.id.tv_input_header));
        bindFocusHeader(etEmail, findViewById(R.id.tv_email_header));
    }

    private static void dispatchFocusClick(View.OnFocusChangeListener listener, View view) {
        listener.onFocusChange(view, true);
    }

    private static void updateVisibility(TextView tv, Editable editable) {
        // A null or zero-length text gives `GONE`, and anything longer gives `VISIBLE`. The view
        // is only touched when that value changes.
        int i = editable == null || editable.length() <= 0 ? View.GONE : View.VISIBLE;
        if (tv.getVisibility() != i) {
            tv.setVisibility(i);
        }
    }

    // Runs only after a failed submit on this field. The shake flag is false so typing does not
    // animate on every keystroke.
    private void revalidateEmail(Editable editable) {
        if (this.emailInvalid) {
            validateEmail(editable.toString(), false);
        }
    }

    // For example, 2001 characters shows "2001/2000" and sets checked to true; exactly 2000 stays
    // unchecked. The digits follow the default locale.
    private void updateCount(Editable editable) {
        this.ctvInputCount.setText(String.format(Locale.getDefault(),
                "%d/%d",
                editable.length(),
                maxInputLength));
        this.ctvInputCount.setChecked(editable.length() > maxInputLength);
        if (contentInvalid) {
            validateContent(editable.toString(), false);
        }
    }

    @OnClick(R.id.tv_submit)
    public void onClick(View v) {
        // Both messages are cleared first, and the error view hides as a result. The checks then
        // run in order (email, content, length), and only the first failure is reported and
        // focused.
        tvEmailHint.setText("");
        tvInputError.setText("");
        String email = etEmail.getText().toString();
        String input = etInput.getText().toString();
        if (!validateEmail(email, true)) {
            emailInvalid = true;
            focusView(etEmail);
        } else if (!validateContent(input, true)) {
            contentInvalid = true;
            focusView(etInput);
        } else if (input.length() > maxInputLength) {
            ToastUtils.showAppResource(R.string.hint_character_limit_exceeded);
            focusView(ctvInputCount);
            shake(ctvInputCount);
        } else {
            cancelAnimation(tvInputError);
            cancelAnimation(ctvInputCount);
            // The request is subscribed on the io scheduler. `RxLife` ties the subscription to
            // this activity's lifecycle, and errors go to `SupportSubmitConsumer`.
            postFeedback(email, input)
                    .subscribeOn(Schedulers.io())
                    .as(RxLife.as(this))
                    .subscribe(
                            this::onSubmitResult,
                            new SupportSubmitConsumer()
                    );
        }
    }

    // A successful response leaves this screen. Any other response keeps the form as it is and
    // shows a tip extracted from the response.
    private void onSubmitResult(BaseResponse response) throws Exception {
        if (response.isSuccess()) {
            SubmitResultActivity.start(this);
            finish();
        } else {
            ToastUtils.showAppMessage(ExceptionHelper.extractUserTips(response));
        }
    }

    private Observable<BaseResponse> postFeedback(String email, String input) {
        return ApiClient.getInstance().sendContactMessage(email,
                input);
    }

    // Cancelling and resetting X first makes repeated shakes start from rest.
    // `CycleInterpolator(3)` swings the 15 px offset back and forth three times within 300 ms and
    // ends at 0.
    private void shake(View targetView) {
        targetView.animate().cancel();
        targetView.setTranslationX(0);
        targetView.animate()
                .translationXBy(15)
                .setDuration(300)
                .setInterpolator(new CycleInterpolator(3))
                .start();
    }

    // If the view is already focused, or cannot take focus, it is clicked instead. For the two
    // inputs, that click runs the header-scroll listener.
    private void focusView(View view) {
        if (view.isFocused() || !view.requestFocus()) {
            view.performClick();
        }
    }

    private void cancelAnimation(View view) {
        view.animate().cancel();
    }

    private void scrollTo(int targetY) {
        scrollView.smoothScrollTo(0, targetY);
    }

    // Scrolls only when focus is reported while the view itself does not hold focus. The header's
    // top is read at event time, and the scroll is posted so it runs after pending layout.
    private void onHeaderFocusChange(TextView headView, View view, boolean focused) {
        if (focused) {
            if (!view.hasFocus()) {
                final int top = headView.getTop();
                scrollView.post(() -> scrollTo(top));
            }
        }
    }

    private static void showError(ApiError error) throws Exception {
        ToastUtils.showAppMessage(error.getMessage());
    }

    // Static entry point that shows an API error as a toast. Any checked exception from
    // `showError` is rethrown unchanged through `sneakyThrow`.
    public static void reportFailure(ApiError error) {
        try {
            showError(error);
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to `T` is erased and never checked, so the original throwable propagates as is.
        // The `RuntimeException` return type lets callers write `throw sneakyThrow(e)`.
        throw (T) thrown;
    }
}
