/*
 * Builds a confirm-style dialog with a title, a message, an optional icon, an action area and a
 * dismiss text, through chained setters that can be called before or after the dialog is created.
 * Before onCreate, texts and the icon id are only recorded. onCreate inflates the layout, sets the
 * created flag, wires both clickable views to this class and replays the recorded values; after
 * that, setters write straight to the views. A click looks up the listener stored under the
 * clicked view's id and passes it to handleClick with -1 for the action area or -2 for the dismiss
 * text.
 */
package com.melnovio.svpn.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.melnovio.common.dialog.LifecycleDialog;
import com.melnovio.svpn.R;

public class ActionDialog<T extends ActionDialog<?>> extends LifecycleDialog implements View.OnClickListener {
    /**
     * Set once the layout is inflated; it decides whether setters write to views now or leave the
     * work to onCreate.
     */
    private volatile boolean created = false;

    /**
     * Kept so an icon set before onCreate can be applied there; 0 means no icon.
     */
    private int iconResId = 0;
    /**
     * Listeners keyed by the id of the view they serve; a null listener is stored as is and still
     * reaches handleClick.
     */
    private final SparseArray<DialogInterface.OnClickListener> listeners = new SparseArray<>();
    // Texts set before onCreate, applied once the layout exists.
    private final SparseArray<CharSequence> texts = new SparseArray<>();

    public ActionDialog(@NonNull Context context) {
        super(context, R.style.alert_dialog);
    }

    /**
     * A non-zero resource id shows the image and 0 hides it (8 is GONE, so it takes no space);
     * before onCreate, or when the layout lacks the view, nothing changes.
     */
    private void applyIcon(int viewId, int iconResId) {
        if (!this.created) {
            return;
        }
        ImageView imageView = (ImageView) findViewById(viewId);
        if (imageView == null) {
            return;
        }
        if (iconResId != 0) {
            imageView.setVisibility(0);
            imageView.setImageResource(iconResId);
        } else {
            imageView.setVisibility(8);
            imageView.setImageResource(0);
        }
    }

    /**
     * Only records the listener, which onClick reads at click time, so this works before or after
     * creation and a later call replaces an earlier one.
     */
    private T setListener(int viewId, @Nullable DialogInterface.OnClickListener listener) {
        this.listeners.put(viewId, listener);
        return self();
    }

    /**
     * Before creation the text is buffered, and a second call for the same view overwrites the
     * first; afterwards it is set on the view directly.
     */
    private T putText(int viewId, @Nullable CharSequence text) {
        if (this.created) {
            TextView view = (TextView) findViewById(viewId);
            if (view != null) {
                view.setText(text);
            }
        } else {
            this.texts.put(viewId, text);
        }
        return self();
    }

    public static ActionDialog<?> create(@NonNull Context context) {
        return new ActionDialog<>(context);
    }

    /**
     * The unchecked cast holds only when a subclass passes itself as T, as ReconnectDialog does,
     * so chained setters return the subclass type.
     */
    @SuppressWarnings("unchecked")
    private T self() {
        return (T) this;
    }

    public T setActionText(@Nullable CharSequence actionText) {
        return putText(R.id.tv_action_text, actionText);
    }

    public T setDismiss(CharSequence dismissText, @Nullable DialogInterface.OnClickListener listener) {
        setDismissText(dismissText);
        return setDismissListener(listener);
    }

    public T setDismissText(CharSequence dismissText) {
        return putText(R.id.tv_action_dismiss, dismissText);
    }

    /**
     * Disables the action area so it cannot be tapped again and makes the spinner visible (0 is
     * VISIBLE); hideLoading reverses both. Either view is skipped if findViewById does not return
     * it.
     */
    public void showLoading() {
        View root = getActionRoot();
        if (root != null) {
            root.setEnabled(false);
        }
        View spinner = getLoadingView();
        if (spinner != null) {
            spinner.setVisibility(0);
        }
    }

    public T setMessage(CharSequence message) {
        return putText(R.id.tv_dialog_message, message);
    }

    protected void setMessagePadding(int start, int top, int end, int bottom) {
        View view = findViewById(R.id.tv_dialog_message);
        if (view != null) {
            view.setPadding(start, top, end, bottom);
        }
    }

    public T setTitleText(@Nullable CharSequence titleText) {
        return putText(R.id.tv_dialog_title, titleText);
    }

    @Override
    protected void onDismissed() {
        super.onDismissed();
    }

    @Override
    public void onClick(View v) {
        // For example, a tap on the dismiss text fetches the listener stored by setDismissListener
        // and reports it with -2, the negative-button code; ids other than the two wired views are
        // ignored.
        DialogInterface.OnClickListener listener = this.listeners.get(v.getId());
        if (v.getId() == R.id.view_action_root) {
            handleClick(listener, -1);
        } else if (v.getId() == R.id.tv_action_dismiss) {
            handleClick(listener, -2);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_default_confirm);
        // Set right after setContentView so that applyIcon below, which returns early while the
        // flag is false, can reach the icon view.
        this.created = true;
        findViewById(R.id.view_action_root).setOnClickListener(this);
        findViewById(R.id.tv_action_dismiss).setOnClickListener(this);
        // Replays texts buffered by putText before creation; the buffer is then cleared because
        // later setters write to the views directly.
        int N = this.texts.size();
        for (int i = 0; i < N; i++) {
            int key = this.texts.keyAt(i);
            CharSequence value = this.texts.get(key);
            TextView view = (TextView) findViewById(key);
            view.setText(value);
        }
        applyIcon(R.id.iv_action_icon, this.iconResId);
        this.texts.clear();
    }

    public void hideLoading() {
        View root = getActionRoot();
        if (root != null) {
            root.setEnabled(true);
        }
        View spinner = getLoadingView();
        if (spinner != null) {
            spinner.setVisibility(8);
        }
    }

    protected View getActionRoot() {
        return findViewById(R.id.view_action_root);
    }

    protected ProgressBar getLoadingView() {
        return (ProgressBar) findViewById(R.id.pb_loading);
    }

    public T setDismissListener(@Nullable DialogInterface.OnClickListener listener) {
        return setListener(R.id.tv_action_dismiss, listener);
    }

    public T setActionListener(@Nullable DialogInterface.OnClickListener listener) {
        return setListener(R.id.view_action_root, listener);
    }

    public T setAction(CharSequence charSequence, @Nullable DialogInterface.OnClickListener onClickListener) {
        setActionText(charSequence);
        return setActionListener(onClickListener);
    }

    /**
     * The id is stored first so that, before onCreate, applyIcon skips the view now and onCreate
     * applies the icon later.
     */
    public T setIconResource(int resId) {
        this.iconResId = resId;
        applyIcon(R.id.iv_action_icon, resId);
        return self();
    }
}
