/*
 * Hosts a Page in a PopupWindow dropped below an anchor view, and acts as its own LifecycleOwner.
 * The constructor creates the Page from the uri and style in args, builds the popup content when a
 * Page exists, and moves the lifecycle from INITIALIZED to CREATED. showAsDropDown dims the host
 * window to 0.7 alpha, shows the popup and calls onShow. tearDown restores full alpha, dismisses
 * the window and moves the lifecycle to DESTROYED. The window's dismiss listener is this object,
 * so every dismissal runs onDismiss. The context must be an Activity, and for getComponentActivity
 * a ComponentActivity.
 */
package com.melnovio.svpn.route;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Outline;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.PopupWindow;

import androidx.activity.ComponentActivity;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;

import com.tordevio.core.util.DensityUtil;
import com.melnovio.svpn.R;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 以 PopupWindow 承载 {@link Page} 的 {@link PageContainer}。
 */
public class ContainerPopup implements LifecycleOwner, PageContainer, PopupHost, PopupWindow.OnDismissListener {
    private final Context context;
    private final LoadingHelper loadingHelper = new LoadingHelper();
    private final Page page;
    private final Bundle args;
    private final LifecycleRegistry lifecycleRegistry = new LifecycleRegistry(this);
    /**
     * shown is set on each show; dismissed gates onHide so it fires once per showing, and
     * showAsDropDown resets it to false.
     */
    private final AtomicBoolean shown = new AtomicBoolean(false);
    private final AtomicBoolean dismissed = new AtomicBoolean(false);

    private PopupWindow popupWindow;
    private FrameLayout popupContent;

    /**
     * args is kept by reference, and showAt later merges into it. Without a Page for the style,
     * popupWindow stays null, so showAsDropDown and dismiss do nothing.
     */
    public ContainerPopup(Context context, @NonNull Bundle args) {
        this.context = context;
        this.args = args;
        String uri = args.getString(Page.KEY_URI);
        String style = args.getString(Page.KEY_STYLE);
        lifecycleRegistry.setCurrentState(Lifecycle.State.INITIALIZED);
        this.page = PageRouter.createPage(this, uri, style);
        if (page != null) {
            setupPopup(page, args);
        }
        lifecycleRegistry.setCurrentState(Lifecycle.State.CREATED);
    }

    /**
     * popupWindow.dismiss here triggers onDismiss, which calls tearDown again; the
     * isAtLeast(CREATED) check keeps that second pass from setting DESTROYED a second time. The
     * casts require an Activity context.
     */
    private void tearDown() {
        loadingHelper.destroy();
        {
            // 恢复宿主窗口透明度
            WindowManager.LayoutParams layoutParams = ((Activity) context)
                    .getWindow().getAttributes();
            layoutParams.alpha = 1f;
            ((Activity) context).getWindow()
                    .setAttributes(layoutParams);

        }
        popupWindow.dismiss();
        if (this.lifecycleRegistry.getCurrentState().isAtLeast(Lifecycle.State.CREATED)) {
            this.lifecycleRegistry.setCurrentState(Lifecycle.State.DESTROYED);
        }
    }

    private void setupPopup(Page page, Bundle args) {
        LayoutInflater inflater = LayoutInflater.from(context);
        popupContent = new FrameLayout(context);
        popupContent.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        // A 10dp corner radius: RoundOutlineProvider rounds only the top corners, and
        // clipToOutline cuts the content to that shape.
        final float radius = DensityUtil.dp2px(context, 10.0F);
        RoundOutlineProvider outlineProvider = new RoundOutlineProvider(radius);
        popupContent.setOutlineProvider(outlineProvider);
        popupContent.setClipToOutline(true);
        View pageView = page.onCreateView(inflater, popupContent, args);
        popupContent.addView(pageView);
        // The true flag makes the window focusable; with outside touch enabled and a background
        // set, a touch outside dismisses the popup through onDismiss.
        popupWindow = new PopupWindow(popupContent, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setFocusable(true);
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popupWindow.setAnimationStyle(R.style.PopAnimationFade);
        popupWindow.setOnDismissListener(this);
        page.onViewReady(pageView, args);
    }

    @Override
    public void close() {
        dismissIfShowing();
    }

    @Override
    public int getContainerType() {
        return TYPE_POPUP;
    }

    @Override
    public void showLoading(String message, boolean canCancelable) {
        loadingHelper.show(popupContent, message, canCancelable);
    }

    @Override
    public void showLoadingRes(int resId, boolean canCancelable) {
        showLoading(context.getString(resId), canCancelable);
    }

    @Override
    public void dismiss() {
        PopupWindow localPopupWindow = this.popupWindow;
        if (localPopupWindow != null) {
            localPopupWindow.dismiss();
        }
    }

    @Override
    public void showAt(View anchor, Bundle args) {
        // If the popup is hidden, it is shown below the anchor and args is ignored; if it is
        // already showing, the new args are merged into the bundle returned by getArgs and the
        // popup is not shown again.
        if (!popupWindow.isShowing()) {
            showAsDropDown(anchor);
            return;
        }
        if (args != null) {
            this.args.putAll(args);
        }
    }

    public void dismissIfShowing() {
        PopupWindow localPopupWindow = this.popupWindow;
        if (localPopupWindow != null && localPopupWindow.isShowing()) {
            tearDown();
        }
    }

    @NonNull
    @Override
    public LifecycleOwner getLifecycleOwner() {
        return this;
    }

    @Nullable
    @Override
    public ComponentActivity getActivity() {
        if (context instanceof ComponentActivity) {
            return (ComponentActivity) context;
        }
        return null;
    }

    @NonNull
    @Override
    public Lifecycle getLifecycle() {
        return this.lifecycleRegistry;
    }

    @NonNull
    @Override
    public Bundle getArgs() {
        return args;
    }

    @NonNull
    @Override
    public ComponentActivity getComponentActivity() {
        return (ComponentActivity) context;
    }

    /**
     * Acts only when a window exists and is hidden, so repeated calls do not dim the host or call
     * onShow twice.
     */
    public void showAsDropDown(View anchor) {
        if (popupWindow != null && !popupWindow.isShowing()) {
            // 弹出时压暗宿主窗口
            WindowManager.LayoutParams layoutParams = ((Activity) context)
                    .getWindow().getAttributes();
            layoutParams.alpha = 0.7f;
            ((Activity) context).getWindow().setAttributes(layoutParams);
            popupWindow.showAsDropDown(anchor);
            shown.compareAndSet(false, true);
            dismissed.set(false);
            if (page != null) {
                page.onShow();
            }
        }
    }

    @Override
    public void onDismiss() {
        // Reached on every dismissal path, including outside touches and dismiss(); onHide is
        // gated by dismissed, but onDestroy is called each time.
        tearDown();
        if (dismissed.compareAndSet(false, true) && page != null) {
            page.onHide();
        }
        if (page != null) {
            page.onDestroy();
        }
    }

    @NonNull
    @Override
    public Context requireContext() {
        return context;
    }

    @Override
    public void stopLoading() {
        loadingHelper.hide();
    }

    @Override
    public void updateContentView(View view) {
        if (popupWindow != null && popupContent != null) {
            popupContent.removeAllViews();
            popupContent.addView(view);
        }
    }

    /**
     * 只圆上方两角：底边下移 radius，使下方圆角落在可见区域之外。
     */
    private static final class RoundOutlineProvider extends ViewOutlineProvider {

        private final float radius;

        private RoundOutlineProvider(float radius) {
            this.radius = radius;
        }

        @Override
        public void getOutline(View view, Outline outline) {
            // Example: a 300 by 200 view with radius 30 gets the rect from 0,0 to 300,230, so the
            // lower rounded corners fall below the visible 200 pixels.
            int width = view.getWidth();
            int height = view.getHeight();
            int top = 0;
            int bottom = (int) (height + radius);
            int left = 0;
            int right = width;
            outline.setRoundRect(left, top, right, bottom, radius);
        }
    }
}
