/*
 * Supplies the layout and click handlers for a feedback dialog built on FeedbackDialog. Closing
 * dismisses it, submitting passes the current text of both fields to submitFeedback, and the chat
 * link logs an analytics event and opens the chat URL from resources in a web view. initView adds
 * no setup of its own.
 */
package com.melnovio.svpn.dialog;

import android.widget.EditText;

import butterknife.BindView;
import butterknife.OnClick;

import com.melnovio.common.analytics.AnalyticsLogger;
import com.melnovio.common.dialog.FeedbackDialog;
import com.melnovio.common.web.WebViewActivity;
import com.melnovio.svpn.R;
import com.tordevio.core.util.ResourceUtils;

public class TikFeedbackDialog extends FeedbackDialog {
    @BindView(R.id.et_feedback)
    EditText etFeedback;
    @BindView(R.id.et_mail)
    EditText etMail;

    @Override
    protected int getLayoutRes() {
        return R.layout.dialog_feedback;
    }

    @OnClick(R.id.iv_close)
    public void onDialogCloseClicked() {
        dismiss();
    }

    @OnClick(R.id.btn_feedback_submit)
    public void onFeedbackSubmitClicked() {
        // Both texts are read at click time with no check here, so empty strings reach
        // submitFeedback unchanged.
        submitFeedback(etFeedback.getText().toString(), etMail.getText().toString());
    }

    @Override
    protected void initView() {
    }

    @OnClick(R.id.tv_go_online_chat)
    public void onViewClicked() {
        // The event is logged before the web view starts, so it is recorded even if opening the
        // page fails.
        AnalyticsLogger.getInstance().logEvent("help_center_click");
        WebViewActivity.start(getContext(), ResourceUtils.getString(R.string.live_chat_url));
    }
}
