/*
 * A Dialog that is also a LifecycleOwner: its registry moves through INITIALIZED, CREATED,
 * STARTED, RESUMED when shown, and DESTROYED when dismissed, so lifecycle-aware observers can be
 * tied to the dialog. The show and dismiss listener setters are final and wrap the caller's
 * listener, so the state change and the onResumed/onDismissed hooks run before that listener. The
 * with... methods return the dialog for chaining, and handleClick gives subclasses one rule for
 * buttons that have no listener.
 */
package com.melnovio.common.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StyleRes;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;

public class LifecycleDialog extends Dialog implements LifecycleOwner {
    private final LifecycleRegistry lifecycleRegistry = new LifecycleRegistry(this);

    /**
     * With the default of true, a button that has no listener closes the dialog.
     */
    protected boolean autoDismiss = true;

    public LifecycleDialog(@NonNull Context context) {
        this(context, 0);
    }

    public void setAutoDismiss(boolean autoDismiss) {
        this.autoDismiss = autoDismiss;
    }

    public LifecycleDialog disableAutoDismiss() {
        return withAutoDismiss(false);
    }

    public LifecycleDialog withAutoDismiss(boolean autoDismiss) {
        setAutoDismiss(autoDismiss);

        return this;
    }

    /**
     * A null listener dismisses only when autoDismiss is on. A non-null listener runs instead of
     * dismissing, so the dialog stays open unless the listener closes it.
     */
    protected void handleClick(DialogInterface.OnClickListener listener, int which) {
        if (listener == null) {
            if (autoDismiss) dismiss();
        } else {
            performClick(listener, which);
        }
    }

    protected void performClick(DialogInterface.OnClickListener listener, int which) {
        if (listener != null) listener.onClick(this, which);
    }

    /**
     * Guarded by this object's monitor in notifyShow. It is reset each time withShowListenerOnce
     * installs a listener, so that listener fires on the first show after registration and is
     * skipped on later shows.
     */
    private boolean showNotified = false;

    // Forwards the show event to the wrapped listener only once
    private void notifyShow(DialogInterface.OnShowListener wrapper, DialogInterface dialog) {
        synchronized (this) {
            if (showNotified) return;

            showNotified = true;
        }

        wrapper.onShow(dialog);
    }

    public LifecycleDialog withShowListenerOnce(@Nullable DialogInterface.OnShowListener showListener) {
        // Null still goes through withShowListener, so the lifecycle wrapper stays installed.
        if (showListener == null) return withShowListener(null);

        showNotified = false;

        return withShowListener((dialog) -> notifyShow(showListener, dialog));
    }

    public LifecycleDialog withShowListener(@Nullable DialogInterface.OnShowListener showListener) {
        setOnShowListener(showListener);

        return this;
    }

    public LifecycleDialog withDismissListener(@Nullable DialogInterface.OnDismissListener dismissListener) {
        setOnDismissListener(dismissListener);

        return this;
    }

    public LifecycleDialog withCanceledOnTouchOutside(boolean canceledOnTouchOutside) {
        setCanceledOnTouchOutside(canceledOnTouchOutside);

        return this;
    }

    public LifecycleDialog withCancelable(boolean cancelable) {
        setCancelable(cancelable);

        return this;
    }

    private void notifyDismiss(DialogInterface.OnDismissListener mOnDismissListener, DialogInterface dialog) {
        // DESTROYED is set before the hook and the caller's listener, so observers are torn down
        // first.
        lifecycleRegistry.setCurrentState(Lifecycle.State.DESTROYED);

        onDismissed();

        if (mOnDismissListener != null) {
            mOnDismissListener.onDismiss(dialog);
        }
    }

    private void notifyResumed(DialogInterface.OnShowListener listener, DialogInterface dialog) {
        lifecycleRegistry.setCurrentState(Lifecycle.State.RESUMED);

        onResumed();

        if (listener != null) {
            listener.onShow(dialog);
        }
    }

    @NonNull
    @Override
    public Lifecycle getLifecycle() {
        return lifecycleRegistry;
    }

    /**
     * A themeResId of 0 makes Dialog use the default dialog theme. Installing null listeners puts
     * the wrappers in place even if callers never set a listener, so RESUMED and DESTROYED are
     * still reached.
     */
    public LifecycleDialog(@NonNull Context context, @StyleRes int themeResId) {
        super(context, themeResId);
        lifecycleRegistry.setCurrentState(Lifecycle.State.INITIALIZED);

        setOnShowListener(null);
        setOnDismissListener(null);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // CREATED is set after super.onCreate, which subclasses use to build their content.
        lifecycleRegistry.setCurrentState(Lifecycle.State.CREATED);
    }

    @Override
    protected void onStart() {
        // STARTED is set before the superclass start logic runs.
        lifecycleRegistry.setCurrentState(Lifecycle.State.STARTED);

        super.onStart();
    }

    /**
     * Empty hook for subclasses, called each time the dialog is shown, after RESUMED is set.
     */
    protected void onResumed() {

    }

    protected void onDismissed() {

    }

    @Override
    public final void setOnDismissListener(@Nullable DialogInterface.OnDismissListener listener) {
        // The wrapper captures only this listener, so a later call replaces the earlier listener
        // completely.
        DialogInterface.OnDismissListener wrapper = (dialog) -> notifyDismiss(listener, dialog);
        super.setOnDismissListener(wrapper);
    }

    @Override
    public final void setOnShowListener(@Nullable DialogInterface.OnShowListener listener) {
        DialogInterface.OnShowListener wrapper = (dialog) -> notifyResumed(listener, dialog);
        super.setOnShowListener(wrapper);
    }
}
