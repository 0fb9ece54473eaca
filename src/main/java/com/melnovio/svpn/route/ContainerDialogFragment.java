/*
 * Hosts a Page in a full-screen DialogFragment. onCreateView builds the Page from the fragment
 * arguments through PageRouter and wraps its view in a FrameLayout that fits system windows.
 * onViewCreated passes that root to onViewReady; the dialog's show listener delivers onShow once,
 * onDismiss delivers onHide once and onDestroyView calls onDestroy. The dialog window is laid out
 * edge to edge with transparent backgrounds, and a decor-view insets listener forwards insets to
 * the first fits-system-windows descendant of the content. Callers build arguments with
 * createArguments and display the fragment with show.
 */
package com.melnovio.svpn.route;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import androidx.activity.ComponentActivity;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.LifecycleOwner;

import com.tordevio.core.util.ActivityUtils;
import com.melnovio.svpn.R;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 以全屏 DialogFragment 承载 {@link Page} 的 {@link PageContainer}。
 */
public class ContainerDialogFragment extends DialogFragment implements PageContainer {
    public static final String TAG = "com.melnovio.svpn.route.c";
    private final LoadingHelper loadingHelper = new LoadingHelper();

    private Page page;

    /**
     * started gates onShow in onDialogShow and destroyed gates onHide in onDismiss; onCreateView
     * resets both, so a recreated view gets each callback once.
     */
    private final AtomicBoolean started = new AtomicBoolean(false);
    private final AtomicBoolean destroyed = new AtomicBoolean(false);

    private boolean shouldAnimate() {
        return true;
    }

    /**
     * Runs from onCreateDialog before the dialog appears, setting the enter animation;
     * onDialogShow later replaces it with the exit style so dismissal animates out.
     */
    private void applyEnterAnimation(Dialog dialog) {
        if (!shouldAnimate()) {
            return;
        }
        if (dialog == null) {
            return;
        }

        Window window = dialog.getWindow();
        if (window == null) {
            return;
        }

        window.setWindowAnimations(R.style.SlideAlphaUpEnterAnimation);
    }

    /**
     * Fills the screen with the window, drops the translucent bar flags and lays content out
     * behind the status and navigation bars with a transparent status bar; it is reapplied at
     * creation, on show and in onResume, and each call reinstalls the decor-view insets listener.
     */
    @SuppressLint("ObsoleteSdkInt")
    private void applyFullScreen(Dialog dialog) {
        if (dialog == null) {
            return;
        }
        Window window = dialog.getWindow();
        if (window == null) {
            return;
        }
        WindowManager.LayoutParams attributes = window.getAttributes();
        attributes.width = WindowManager.LayoutParams.MATCH_PARENT;
        attributes.height = WindowManager.LayoutParams.MATCH_PARENT;
        attributes.gravity = Gravity.CENTER;
        window.setAttributes(attributes);
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        ViewCompat.setOnApplyWindowInsetsListener(window.getDecorView(), this::onApplyWindowInsets);
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
                | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS
                | WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR
                | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
        window.setStatusBarColor(Color.TRANSPARENT);
    }

    @NonNull
    public static Bundle createArguments(String uri, String style) {
        Bundle args = new Bundle();
        args.putString(Page.KEY_URI, uri);
        args.putString(Page.KEY_STYLE, style);
        return args;
    }

    /**
     * True while any fragment with this tag is attached to the activity's support fragment
     * manager, regardless of its class or whether its dialog is visible.
     */
    public static boolean isShowing(FragmentActivity activity, String tag) {
        return activity.getSupportFragmentManager().findFragmentByTag(tag) != null;
    }

    /**
     * 逐层向下找 fitsSystemWindows 的子 View，找不到时返回当前层。
     */
    @NonNull
    private View findFitsSystemWindowsChild(@NonNull View view) {
        // Each pass descends into the first direct child with fitsSystemWindows set and stops at a
        // level with no such child or at a non-ViewGroup. Example: a root FrameLayout whose page
        // view fits but whose inner children do not returns the page view.
        while (view instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) view;
            boolean found = false;
            for (int i = 0; i < viewGroup.getChildCount(); i++) {
                View child = viewGroup.getChildAt(i);
                if (child.getFitsSystemWindows()) {
                    view = child;
                    found = true;
                    break;
                }
            }
            if (!found) {
                break;
            }
        }
        return view;
    }

    /**
     * 把 insets 直接分发给内容中 fitsSystemWindows 的子 View，并消费掉。
     */
    private WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat insets) {
        // getView is the FrameLayout root from onCreateView, which has fitsSystemWindows set.
        // Insets are dispatched explicitly only when a fitting descendant exists, and CONSUMED is
        // returned in both cases, so the content gets them only through that dispatch.
        View contentView = getView();
        if (contentView != null && contentView.getFitsSystemWindows()) {
            View fitsSystemWindowsChild = findFitsSystemWindowsChild(contentView);
            if (fitsSystemWindowsChild != contentView) {
                fitsSystemWindowsChild.dispatchApplyWindowInsets(insets.toWindowInsets());
                return WindowInsetsCompat.CONSUMED;
            }
        }
        return WindowInsetsCompat.CONSUMED;
    }

    /**
     * Runs each time the dialog becomes visible and reapplies the full-screen setup; the page
     * receives onShow only after the animation checks pass and the window is present.
     */
    private void onDialogShow(DialogInterface dialogInterface) {
        Dialog dialog = getDialog();
        if (dialog == null) {
            return;
        }
        applyFullScreen(dialog);
        if (!shouldAnimate()) {
            return;
        }
        Window window = dialog.getWindow();
        if (window == null) {
            return;
        }
        window.setWindowAnimations(R.style.SlideAlphaDownExitAnimation);
        if (started.compareAndSet(false, true) && page != null) {
            page.onShow();
        }
    }

    /**
     * requestWindowFeature throws once window content has been set; the exception is logged so
     * dialog creation carries on.
     */
    private void requestNoTitle(Dialog dialog) {
        try {
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns false instead of propagating when the fragment transaction throws, for example after
     * the activity has saved its state. A null args is allowed: getArgs and onCreateView then fall
     * back to an empty bundle, and createPage returns no Page.
     */
    public static boolean show(FragmentManager fm, String tag, @Nullable Bundle args) {
        try {
            ContainerDialogFragment dialog = new ContainerDialogFragment();
            dialog.setArguments(args);
            dialog.show(fm, tag);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public int getContainerType() {
        return TYPE_DIALOG;
    }

    @Override
    public void showLoading(String message, boolean canCancelable) {
        // LoadingHelper takes its context from this parent, so call this only between onCreateView
        // and onDestroyView, while getView is non-null.
        ViewGroup view = (ViewGroup) getView();
        loadingHelper.show(view, message, canCancelable);
    }

    @Override
    public void showLoadingRes(int resId, boolean canCancelable) {
        showLoading(getString(resId), canCancelable);
    }

    @Override
    public void stopLoading() {
        loadingHelper.hide();
    }

    @Override
    public void updateContentView(View view) {
        // Replaces everything inside the root FrameLayout with the new view at full size and
        // requests insets again so the fits-system-windows dispatch reaches it; when getView is
        // null or not a ViewGroup nothing changes.
        View contentRoot = getView();
        if (contentRoot instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) contentRoot;
            group.removeAllViews();
            group.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            contentRoot.requestApplyInsets();
        }
    }

    @Override
    public void dismiss() {
        super.dismiss();
    }

    @NonNull
    @Override
    public LifecycleOwner getLifecycleOwner() {
        return this;
    }

    @NonNull
    @Override
    public ComponentActivity getComponentActivity() {
        return requireActivity();
    }

    @NonNull
    @Override
    public Bundle getArgs() {
        Bundle args = getArguments();
        if (args == null) {
            return new Bundle();
        }
        return args;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // The show listener is registered here, so onDialogShow runs on every show; the no-title
        // request comes before any content is attached, as requestWindowFeature requires.
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.setOnShowListener(this::onDialogShow);
        requestNoTitle(dialog);
        applyFullScreen(dialog);
        applyEnterAnimation(dialog);
        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        try {
            // A failure in this preparation step is logged and ignored so that page creation still
            // proceeds.
            ActivityUtils.prepare(getComponentActivity());
        } catch (Throwable e) {
            e.printStackTrace();
        }
        // Clears any earlier page and resets both flags, so a view recreated after onDestroyView
        // gets fresh onShow and onHide delivery.
        PageRouter.releasePage(page);
        page = null;
        started.set(false);
        destroyed.set(false);
        Bundle args = getArguments();
        if (args == null) {
            args = new Bundle();
        }
        page = PageRouter.createPage(this, args.getString(Page.KEY_URI), args.getString(Page.KEY_STYLE));
        if (page == null) {
            // Without a Page for the style, the default DialogFragment view is used and the page
            // callbacks are skipped.
            return super.onCreateView(inflater, container, savedInstanceState);
        }
        // This wrapper is what getView returns later; its fitsSystemWindows flag is what lets
        // onApplyWindowInsets search below it for the page's own fitting view.
        FrameLayout root = new FrameLayout(inflater.getContext());
        View contentView = page.onCreateView(inflater, container, args);
        root.setFitsSystemWindows(true);
        root.addView(contentView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        return root;
    }

    @Override
    public void onDestroyView() {
        // The loading dialog is closed and the page destroyed together with the view;
        // unregistering from the default EventBus has any failure logged rather than thrown.
        loadingHelper.destroy();
        super.onDestroyView();
        if (page != null) {
            page.onDestroy();
        }
        try {
            org.greenrobot.eventbus.EventBus.getDefault().unregister(this);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        // Forwards the dismissal to the host activity and the parent fragment when either
        // implements OnDismissListener, then delivers onHide at most once per view through the
        // destroyed flag.
        super.onDismiss(dialog);

        FragmentActivity activity = getActivity();
        if (activity instanceof DialogInterface.OnDismissListener) {
            DialogInterface.OnDismissListener dismissListener = (DialogInterface.OnDismissListener) activity;
            dismissListener.onDismiss(dialog);
        }
        Fragment fragment = getParentFragment();
        if (fragment instanceof DialogInterface.OnDismissListener) {
            DialogInterface.OnDismissListener dismissListener = (DialogInterface.OnDismissListener) fragment;
            dismissListener.onDismiss(dialog);
        }
        if (destroyed.compareAndSet(false, true) && page != null) {
            page.onHide();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reapplies the full-screen window setup every time the fragment resumes, for example
        // after returning from another activity.
        applyFullScreen(getDialog());
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // view here is the root FrameLayout, not the page's own view from onCreateView, so
        // onViewReady receives the wrapper.
        Bundle args = getArguments();
        if (args == null) {
            args = new Bundle();
        }
        if (page != null) {
            page.onViewReady(view, args);
        }
    }
}
