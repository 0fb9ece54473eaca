/*
 * A dialog with a title, an optional message and two text buttons, built through
 * TwoButtonDialogBuilder. The builder collects strings and listeners; the private constructor
 * picks one of two layouts by the styleV2 flag, reads the button ids from whichever layout it
 * inflated and fills in the texts. onClick compares the clicked id with those stored ids: a button
 * without a listener just dismisses, otherwise its listener gets 1 for top or 0 for bottom. The
 * message stays hidden until setMessageText is given non-empty text.
 */
package com.melnovio.svpn.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.text.method.MovementMethod;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.annotation.StringRes;

import com.melnovio.svpn.R;

public class TwoButtonDialog extends Dialog implements View.OnClickListener {
    /**
     * These values match the codes onClick passes to listeners: 0 for bottom, 1 for top.
     */
    private static final int WHICH_BOTTOM = 0;
    private static final int WHICH_TOP = 1;
    /**
     * Read from the inflated layout because the two layouts use different ids for their buttons.
     */
    private final int bottomButtonId;
    private ButtonClickListener bottomClickListener;
    private Context context;
    private final TextView messageView;
    private ButtonClickListener topClickListener;
    private final int topButtonId;

    /**
     * Receives the dialog and 1 for the top button or 0 for the bottom one; dismissing is left to
     * the listener.
     */
    public interface ButtonClickListener {
        void onClick(DialogInterface dialogInterface, int i);
    }

    /**
     * Strings given as resource ids are resolved at once against the builder's context; a text
     * left unset reaches the dialog as null and its view shows nothing.
     */
    public static class TwoButtonDialogBuilder {
        private ButtonClickListener bottomListener;
        private String bottomText;
        private Context context;
        private boolean styleV2;
        private String title;
        private ButtonClickListener topListener;
        private String topText;

        public TwoButtonDialogBuilder(Context context) {
            this.context = context;
        }

        /**
         * Each call creates a new dialog from the current values, so one builder can produce
         * several dialogs.
         */
        public TwoButtonDialog build() {
            return new TwoButtonDialog(this.context, this.bottomListener, this.topListener, this.title, this.topText, this.bottomText, this.styleV2);
        }

        public TwoButtonDialogBuilder setBottomListener(ButtonClickListener bottomListener) {
            this.bottomListener = bottomListener;
            return this;
        }

        public TwoButtonDialogBuilder setBottomText(@StringRes int bottomText) {
            this.bottomText = this.context.getResources().getString(bottomText);
            return this;
        }

        public TwoButtonDialogBuilder setTitle(@StringRes int title) {
            this.title = this.context.getResources().getString(title);
            return this;
        }

        public TwoButtonDialogBuilder setTitle(String title) {
            this.title = title;
            return this;
        }

        public TwoButtonDialogBuilder setTopListener(ButtonClickListener topListener) {
            this.topListener = topListener;
            return this;
        }

        public TwoButtonDialogBuilder setTopText(@StringRes int topText) {
            this.topText = this.context.getResources().getString(topText);
            return this;
        }

        public TwoButtonDialogBuilder setTopText(String topText) {
            this.topText = topText;
            return this;
        }

        /**
         * styleV2 selects the dialog_common_two_btn layout; the one-argument constructor leaves it
         * false, which selects dialog_tow_btn_alert.
         */
        public TwoButtonDialogBuilder(Context context, boolean styleV2) {
            this.context = context;
            this.styleV2 = styleV2;
        }
    }

    private void onCloseClicked(View view) {
        dismiss();
    }

    public void setMessageText(CharSequence msg, @Nullable MovementMethod movementMethod) {
        // Null or empty text hides the view (8 is GONE) and other text shows it (0 is VISIBLE). A
        // non-null movementMethod also makes the view clickable; passing null leaves any earlier
        // one in place.
        this.messageView.setVisibility(TextUtils.isEmpty(msg) ? 8 : 0);
        this.messageView.setText(msg);
        if (movementMethod != null) {
            this.messageView.setClickable(true);
            this.messageView.setMovementMethod(movementMethod);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // The top button is checked first and returns; a click on any other view matches neither
        // id and does nothing.
        if (id == this.topButtonId) {
            ButtonClickListener buttonClickListener = this.topClickListener;
            if (buttonClickListener == null) {
                dismiss();
                return;
            } else {
                buttonClickListener.onClick(this, 1);
                return;
            }
        }
        if (id == this.bottomButtonId) {
            ButtonClickListener buttonClickListener2 = this.bottomClickListener;
            if (buttonClickListener2 == null) {
                dismiss();
            } else {
                buttonClickListener2.onClick(this, 0);
            }
        }
    }

    private TwoButtonDialog(Context context, ButtonClickListener bottomClickListener, ButtonClickListener topClickListener, String title, String topText, String bottomText, boolean styleV2) {
        super(context, R.style.alert_dialog_v2);
        // Taps outside the dialog do not close it; this call leaves the back key's behaviour
        // alone.
        setCanceledOnTouchOutside(false);
        this.context = context;
        TextView titleTv = null;
        TextView topButton = null;
        TextView bottomButton = null;
        if (styleV2) {
            setContentView(R.layout.dialog_common_two_btn);
            titleTv = (TextView) findViewById(R.id.tv_dialog_title);
            this.messageView = (TextView) findViewById(R.id.tv_dialog_msg);
            topButton = (TextView) findViewById(R.id.btn_top);
            bottomButton = (TextView) findViewById(R.id.btn_bottom);
        } else {
            setContentView(R.layout.dialog_tow_btn_alert);
            TextView titleTv2 = (TextView) findViewById(R.id.tv_title);
            this.messageView = (TextView) findViewById(R.id.tv_msg);
            TextView topButton2 = (TextView) findViewById(R.id.tv_top);
            titleTv = titleTv2;
            bottomButton = (TextView) findViewById(R.id.tv_bottom);
            topButton = topButton2;
        }
        this.topClickListener = topClickListener;
        this.bottomClickListener = bottomClickListener;
        // The message starts hidden; setMessageText reveals it.
        this.messageView.setVisibility(8);
        titleTv.setText(title);
        bottomButton.setText(bottomText);
        topButton.setText(topText);
        // Taking ids from the views actually found keeps onClick correct for either layout.
        this.topButtonId = topButton.getId();
        this.bottomButtonId = bottomButton.getId();
        topButton.setOnClickListener(this);
        bottomButton.setOnClickListener(this);
        // Only some layouts have a close button.
        View closeView = findViewById(R.id.iv_close);
        if (closeView != null) {
            // The close icon dismisses directly without calling either listener.
            closeView.setOnClickListener(view -> onCloseClicked(view));
        }
    }
}
