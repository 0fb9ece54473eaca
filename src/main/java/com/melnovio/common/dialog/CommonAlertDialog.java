/*
 * Builds a modal alert dialog with either one button or a left/right pair of buttons, an optional
 * title, and optional content text that can carry a clickable link. Builder collects strings,
 * listeners and flags, and create() passes them to the private constructor. The constructor
 * applies the style, inflates the layout and calls bindViews to fill in the views and show or hide
 * them. Every button is routed through onClick, which hands the dialog to the matching listener,
 * or dismisses it when that button has no listener. After creation, setContent can replace the
 * message text.
 */
package com.melnovio.common.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.StringRes;

import com.melnovio.common.ResourceIds;
import com.melnovio.common.widget.AutoLinkStyleTextView;

import java.util.Map;

public class CommonAlertDialog extends Dialog implements View.OnClickListener {

    private static final int LEFT_BUTTON = 0;
    private static final int RIGHT_BUTTON = 1;
    /**
     * SINGLE_BUTTON has the same value as LEFT_BUTTON, so a listener shared by those two buttons
     * cannot tell them apart by its which argument.
     */
    private static final int SINGLE_BUTTON = 0;

    private AutoLinkStyleTextView contentText;
    private TextView leftText;
    private TextView rightText;
    private TextView singleText;
    private View dualContainer;
    private TextView titleText;

    private ButtonClickListener leftClick;
    private ButtonClickListener rightClick;
    private ButtonClickListener singleClick;

    private String content;
    private String singleButtonText;
    private String leftButtonText;
    private String rightButtonText;
    private String title;
    private String linkValue;
    private int  contentGravity;
    private boolean isSingle;
	private Context context;
    private AutoLinkStyleTextView.ClickCallBack linkCallback;
    private int contentSize;
    private Map<String, String> extras;

    /**
     * setContentView must run before bindViews, because findViewById only finds views in the
     * inflated layout.
     */
    private CommonAlertDialog(Context context, ButtonClickListener leftClick, ButtonClickListener rightClick, String title,
                              String content, ButtonClickListener singleClick, 
                              String singleBtnTxt, String leftBtnTxt, String rightBtnTxt, boolean singleButton, String linkValue, AutoLinkStyleTextView.ClickCallBack linkCallback, int contentGravity ,int contentSize) {

        super(context, com.melnovio.common.ResourceIds.StyleRes.alert_dialog);

        // Only touches outside the dialog are ignored; unless setCancelable(false) is also called,
        // the back key can still cancel it.
        setCanceledOnTouchOutside(false);
        setContentView(ResourceIds.LayoutRes.dialog_common_alert);

        this.context = context;
        this.singleClick = singleClick;
        this.rightClick = rightClick;
        this.leftClick = leftClick;

        this.singleButtonText = singleBtnTxt;
        this.rightButtonText = rightBtnTxt;
        this.leftButtonText = leftBtnTxt;
        this.content = content;
        this.isSingle = singleButton;

        this.title = title;
        this.linkValue = linkValue;
        this.contentGravity = contentGravity;

        this.linkCallback = linkCallback;
        this.contentSize = contentSize;

        // Runs last because bindViews reads every field assigned above.
        bindViews();
    }

    private void bindViews() {

        contentText = (AutoLinkStyleTextView) this.findViewById(ResourceIds.IdRes.common_alert_dialog_content_text);
        titleText = (TextView) this.findViewById(ResourceIds.IdRes.common_alert_dialog_title_text);

        rightText = this.findViewById(ResourceIds.IdRes.common_alert_dialog_right_text);
        leftText = this.findViewById(ResourceIds.IdRes.common_alert_dialog_left_text);
        singleText = this.findViewById(ResourceIds.IdRes.common_alert_dialog_single_text);
        dualContainer = this.findViewById(ResourceIds.IdRes.common_alert_dialog_dual_container);

        // isSingle chooses between the single button and the container holding the left/right
        // pair. The hidden buttons still get click listeners.
        singleText.setVisibility(isSingle ? View.VISIBLE : View.GONE);
        dualContainer.setVisibility(isSingle ? View.GONE : View.VISIBLE);

        singleText.setOnClickListener(this);
        rightText.setOnClickListener(this);
        leftText.setOnClickListener(this);

        // A null or empty label keeps the text defined in the layout.
        if (!TextUtils.isEmpty(leftButtonText)) {
            leftText.setText(leftButtonText);
        }
        if (!TextUtils.isEmpty(rightButtonText)) {
            rightText.setText(rightButtonText);
        }
        if (!TextUtils.isEmpty(singleButtonText)) {
            singleText.setText(singleButtonText);
        }

        if (!TextUtils.isEmpty(content)) {
            contentText.setText(this.content);
            // The link value and callback are applied only when content is non-empty; with empty
            // content the view is hidden and the link is ignored.
            if (!TextUtils.isEmpty(linkValue)){
                contentText.setTextValue(this.linkValue);
                contentText.setOnClickCallBack(this.linkCallback);
            }
            // A gravity of 0 means the builder never set one, so the layout's gravity is kept;
            // this also means 0 itself can never be applied.
            if (this.contentGravity != 0) {
                contentText.setGravity((this.contentGravity));
            }
        } else {
            contentText.setVisibility(View.GONE);
        }

        // A null or empty title removes the title view, so it takes no space.
        if (!TextUtils.isEmpty(title)) {
            titleText.setText(this.title);
        } else {
            titleText.setVisibility(View.GONE);
        }

        // A size of 0 or less keeps the layout's text size. TextView.setTextSize(float) treats the
        // value as scaled pixels, so 16 means 16sp.
        if (this.contentSize > 0) {
            contentText.setTextSize(this.contentSize);
        }

    }

    /**
     * Null or empty content is ignored and the previous text stays. Otherwise the content view is
     * made visible again, even if bindViews hid it. Returns the dialog for chaining, typed as
     * Dialog.
     */
    public Dialog setContent(String content) {
        if (!TextUtils.isEmpty(content)) {
            this.content = content;
            contentText.setText(this.content);
            contentText.setVisibility(View.VISIBLE);
        }
        return this;
    }

    @Override
    public void onClick(View view) {
        // Buttons are matched by view id. When a listener exists, the dialog stays open unless the
        // listener dismisses it through the DialogInterface it receives.
        int i = view.getId();
        if (i == ResourceIds.IdRes.common_alert_dialog_right_text) {
            if (rightClick == null) {
                this.dismiss();
            } else {
                rightClick.onClick(this, RIGHT_BUTTON);
            }

        } else if (i == ResourceIds.IdRes.common_alert_dialog_left_text) {
            if (leftClick == null) {
                this.dismiss();
            } else {
                leftClick.onClick(this, LEFT_BUTTON);
            }

        } else if (i == ResourceIds.IdRes.common_alert_dialog_single_text) {
            if (singleClick == null) {
                this.dismiss();
            } else {
                singleClick.onClick(this, SINGLE_BUTTON);
            }

        }
    }

    /**
     * Builder fields start as null, false or 0, which bindViews reads as "keep the layout default"
     * or "hide". Repeated setter calls keep the last value, and each create() call builds a new,
     * separate dialog from the current values.
     */
    public static class Builder {

        private Context context;
        private boolean isSingle = false;

        private ButtonClickListener leftListener;
        private ButtonClickListener rightListener;
        private ButtonClickListener singleListener;

        private String content;
        private String singleButtonText;
        private String leftButtonText;
        private String rightButtonText;
        private String title;
        private String linkValue;
        private AutoLinkStyleTextView.ClickCallBack linkCallback;
        private int gravity;
        private int contentSize;

        public Builder(Context context) {
            this.context = context;
        }

        public CommonAlertDialog create() {
            return new CommonAlertDialog(context, leftListener, rightListener,title, content, singleListener, singleButtonText, leftButtonText, rightButtonText, isSingle,linkValue,linkCallback,gravity,contentSize);
        }

        /**
         * The string resource is resolved right away through the builder's context, not when the
         * dialog is created.
         */
        public Builder setContentRes(@StringRes int resId) {
            this.content = context.getResources().getString(resId);
            return this;
        }

        public Builder setContent(String content) {
            this.content = content;
            return this;
        }

        public Builder setGravity(int gravity) {
            this.gravity = gravity;
            return this;
        }

        public Builder setContentSize(int size) {
            this.contentSize = size;
            return this;
        }

        /**
         * Replaces both the label and the listener. A null listener makes the button simply
         * dismiss the dialog.
         */
        public Builder setLeftButton(@StringRes int resId, ButtonClickListener listener) {
            this.leftButtonText = context.getResources().getString(resId);
            this.leftListener = listener;
            return this;
        }

        /**
         * Changes only the listener and keeps any label set earlier.
         */
        public Builder setLeftListener(ButtonClickListener listener) {
            this.leftListener = listener;
            return this;
        }

        public Builder setLeftButtonText(String value, ButtonClickListener listener) {
            this.leftListener = listener;
            this.leftButtonText = value;
            return this;
        }

        public Builder setLinkCallback(AutoLinkStyleTextView.ClickCallBack linkCallback) {
            this.linkCallback = linkCallback;
            return this;
        }

        public Builder setLinkValue(String linkValue) {
            this.linkValue = linkValue;
            return this;
        }

        public Builder setRightButton(@StringRes int resId, ButtonClickListener listener) {
            this.rightButtonText = context.getResources().getString(resId);
            this.rightListener = listener;
            return this;
        }

        public Builder setRightListener(ButtonClickListener listener) {
            this.rightListener = listener;
            return this;
        }

        public Builder setRightButtonText(String value, ButtonClickListener listener) {
            this.rightListener = listener;
            this.rightButtonText = value;
            return this;
        }

        /**
         * Every single-button setter sets isSingle to true, and no setter sets it back. Once it is
         * set, any left/right labels and listeners stay hidden.
         */
        public Builder setSingle() {
            this.isSingle = true;
            return this;
        }

        public Builder setSingleButton(@StringRes int resId, ButtonClickListener listener) {
            this.singleButtonText = context.getResources().getString(resId);
            this.singleListener = listener;
            this.isSingle = true;
            return this;
        }

        public Builder setSingleListener(ButtonClickListener listener) {
            this.singleListener = listener;
            this.isSingle = true;
            return this;
        }

        public Builder setSingleButtonText(String value, ButtonClickListener listener) {
            this.singleListener = listener;
            this.singleButtonText = value;
            this.isSingle = true;
            return this;
        }

        public Builder setTitleRes(@StringRes int resId) {
            this.title = context.getResources().getString(resId);
            return this;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }
    }

    /**
     * which is LEFT_BUTTON, RIGHT_BUTTON or SINGLE_BUTTON. Because a listener replaces the default
     * dismiss, the implementation must dismiss the dialog itself if it should close.
     */
    public interface ButtonClickListener {
        void onClick(DialogInterface dialog, int which);
    }
}
