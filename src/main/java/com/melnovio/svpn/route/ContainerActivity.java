/*
 * Hosts one Page inside an activity. onCreate reads uri and style from the launching Intent's
 * extras and asks PageRouter.createPage for a Page. It sets the view that Page builds as the
 * content view, then calls onViewReady. onStart delivers onShow once, and onDestroy delivers
 * onHide and then onDestroy. The started and destroyed flags are reset in onCreate. Loading
 * dialogs go through a LoadingHelper parented on the android.R.id.content view.
 */
package com.melnovio.svpn.route;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.activity.ComponentActivity;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.LifecycleOwner;

import com.melnovio.common.base.BaseActivity;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 以 Activity 承载 {@link Page} 的 {@link PageContainer}。
 * <p>
 * {@link #onCreate} 读取 Intent extras（uri/style），创建 Page 并把其视图设为 content；
 * {@link #onStart} 触发 {@code page.onShow()}，{@link #onDestroy} 触发 {@code page.onHide()}
 * + {@code page.onDestroy()}。
 */
@SuppressLint("NonConstantResourceId")
public class ContainerActivity extends BaseActivity implements PageContainer {
    private static final String TAG = "ContainerActivity";

    private final LoadingHelper loadingHelper = new LoadingHelper();

    private Page page;
    private Bundle args;
    private ViewGroup contentRoot;

    /**
     * started gates onShow: compareAndSet lets only the first onStart after onCreate reach the
     * page, so coming back from the background (onStop then onStart) does not show it again.
     */
    private final AtomicBoolean started = new AtomicBoolean(false);
    private final AtomicBoolean destroyed = new AtomicBoolean(false);

    /**
     * 构造拉起本 Container 的 Intent。
     */
    public static Intent createIntent(Context context, String uri, String style) {
        Intent intent = new Intent(context, ContainerActivity.class);
        intent.putExtra(Page.KEY_URI, uri);
        intent.putExtra(Page.KEY_STYLE, style);
        return intent;
    }

    @NonNull
    private Bundle readIntentExtras() {
        Bundle extras = null;
        Intent intent = getIntent();
        if (intent != null) {
            extras = intent.getExtras();
        }
        // Falls back to an empty bundle so callers never get null; getString on it then returns
        // null, which createPage treats as an unsupported style and answers with no Page.
        return extras == null ? new Bundle() : extras;
    }

    @NonNull
    @Override
    public ComponentActivity getComponentActivity() {
        return this;
    }

    @NonNull
    @Override
    public LifecycleOwner getLifecycleOwner() {
        return this;
    }

    @Nullable
    @Override
    public ComponentActivity getActivity() {
        // Returns null once the activity is finishing or destroyed, so a Page can tell its host is
        // going away; getComponentActivity still returns this unconditionally.
        if (isDestroyed() || isFinishing()) {
            return null;
        }
        return this;
    }

    @Override
    public int getContainerType() {
        return TYPE_ACTIVITY;
    }

    @NonNull
    @Override
    public Bundle getArgs() {
        // Filled lazily from the extras; onCreate also assigns it, so after onCreate both paths
        // return the same bundle instance.
        if (args != null) {
            return args;
        }
        args = readIntentExtras();
        return args;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        started.set(false);
        destroyed.set(false);

        Bundle bundle = readIntentExtras();
        this.args = bundle;
        String uri = bundle.getString(Page.KEY_URI);
        String style = bundle.getString(Page.KEY_STYLE);

        PageRouter.releasePage(page);
        page = PageRouter.createPage(this, uri, style);
        // contentRoot is looked up before the null check, so showLoading still has a parent to
        // take its context from even when no Page exists for the style.
        contentRoot = (ViewGroup) findViewById(android.R.id.content);
        // A missing or unsupported style leaves the activity without page content; onStart and
        // onDestroy then skip the page callbacks through their null checks.
        if (page == null) {
            return;
        }

        // The view is inflated against the content frame, set as the content view, and only then
        // handed to onViewReady along with the same args bundle.
        View pageView = page.onCreateView(getLayoutInflater(), contentRoot, bundle);
        setContentView(pageView);
        page.onViewReady(pageView, bundle);
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (started.compareAndSet(false, true) && page != null) {
            page.onShow();
        }
    }

    @Override
    protected void onDestroy() {
        // Any loading dialog is closed first; the page then gets onHide followed by onDestroy, and
        // unlike onShow these two are not gated by a flag.
        loadingHelper.destroy();
        super.onDestroy();

        destroyed.compareAndSet(false, true);
        if (page != null) {
            page.onHide();
            page.onDestroy();
        }
    }

    @NonNull
    @Override
    public Context requireContext() {
        return this;
    }

    @Override
    public void showLoading(String message, boolean canCancelable) {
        loadingHelper.show(contentRoot, message, canCancelable);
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
        setContentView(view);
        // Asks for a new insets pass so the freshly set view receives the window insets.
        view.requestApplyInsets();
    }

    @Override
    public void dismiss() {
        finish();
    }
}
