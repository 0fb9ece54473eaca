/*
 * Per-app proxy settings screen that loads the stored app set and the enabled and all-apps flags
 * from AppConfigManager, then lists the apps it reports and lets the user toggle the feature,
 * toggle all apps, and search. The list is fetched off the main thread behind a full-screen
 * loading overlay. Icons are then loaded one by one and each row is redrawn as its icon arrives.
 * Both streams share one CompositeDisposable that onDestroy disposes. The selection set is written
 * back on every onPause, and onDestroy posts a mode switch event.
 */
package com.melnovio.svpn.activity;

import android.annotation.SuppressLint;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.tordevio.core.entity.ThirdAppInfo;
import com.tordevio.core.util.CollectionUtils;
import com.tordevio.core.util.TooltipHelper;
import com.tordevio.core.util.ToastUtils;
import com.melnovio.common.app.AppConfigManager;
import com.melnovio.common.base.BaseActivity;
import com.melnovio.common.overwrite.RxSchedulers;
import com.melnovio.common.utils.AppUtils;
import com.melnovio.common.utils.InstalledApps;
import com.melnovio.common.utils.NetWorkSpeedUtils;
import com.melnovio.common.utils.RxErrorUtils;
import com.melnovio.svpn.R;
import com.melnovio.svpn.adapter.ThirdAppAdapter;

import events.ModeEvents;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.Observable;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@SuppressLint("NonConstantResourceId")
public class TikAppProxyActivity extends BaseActivity {

    @BindView(R.id.recyclerview)
    RecyclerView recyclerView;
    @BindView(R.id.iv_proxy_enable)
    ImageView ivProxyEnable;
    @BindView(R.id.ll_app_proxy)
    LinearLayout llAppProxy;
    @BindView(R.id.iv_all)
    ImageView ivAll;
    @BindView(R.id.et_search)
    EditText etSearch;
    @BindView(R.id.ll_clear)
    LinearLayout llClear;
    @BindView(R.id.ll_search)
    LinearLayout llSearch;
    @BindView(R.id.tv_cancel)
    TextView tvCancel;

    /**
     * Full loaded list; the adapter gets this list at creation and again in resetSearch, while
     * filterApps gives it the list returned by AppUtils.filterApps.
     */
    private final List<ThirdAppInfo> apps = new ArrayList<>();
    /**
     * Filled from getDisProxyApps and passed to the adapter once; afterwards it is only cleared
     * and refilled in place, never reassigned.
     */
    private Set<String> selectedPackages = new HashSet<>();
    private ThirdAppAdapter appAdapter;
    private boolean proxyEnabled = false;
    private boolean allSelected = true;
    /**
     * Holds the list load and the icon loads; replaced on each initData and set to null by
     * disposeLoad.
     */
    private io.reactivex.disposables.CompositeDisposable disposable;


    @Override
    protected boolean isDarkMode() {
        return true;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_proxy);
        ButterKnife.bind(this);
        initData();
        initListener();
    }

    private void initData() {
        // Flags are read once here; the click listeners later toggle the views' selected state,
        // not these fields.
        selectedPackages.addAll(AppConfigManager.getInstance().getDisProxyApps());
        proxyEnabled = AppConfigManager.getInstance().isProxyAppEnabled();
        allSelected = AppConfigManager.getInstance().getProxyAppAll();
        ivAll.setSelected(allSelected);
        if (proxyEnabled) {
            ivProxyEnable.setSelected(true);
            llAppProxy.setVisibility(View.VISIBLE);
        } else {
            ivProxyEnable.setSelected(false);
            llAppProxy.setVisibility(View.GONE);
        }
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        appAdapter = new ThirdAppAdapter(apps, selectedPackages);
        recyclerView.setAdapter(appAdapter);

        // Any earlier composite is disposed before a new one is made, so only the newest load can
        // write into apps.
        disposeLoad();
        disposable = new io.reactivex.disposables.CompositeDisposable();
        disposable.add(Observable.fromCallable(() -> AppConfigManager.getInstance().getThirdAppInfos())
                .compose(RxSchedulers.ioToMainAlt())
                .doOnSubscribe(d -> showLoading("Loading"))
                .doFinally(this::hideLoading)
                .subscribe(list -> {
                            // The list is replaced wholesale before the icon pass starts, so
                            // resolveAppInfos can locate rows by indexOf in the adapter data.
                            apps.clear();
                            apps.addAll(list);
                            appAdapter.notifyDataSetChanged();
                            resolveAppInfos(list);
                        }
                        , e -> {
                            e.printStackTrace();
                            String msg = e.getMessage();
                            // Errors without a message are shown by exception class name, for
                            // example NullPointerException.
                            ToastUtils.showAppMessage(msg == null
                                    ? e.getClass().getSimpleName()
                                    : msg);
                        }));
    }

    private void initListener() {
        ivProxyEnable.setOnClickListener(view -> {
            view.setSelected(!view.isSelected());
            AppConfigManager.getInstance().setProxyAppEnabled(view.isSelected());
            llAppProxy.setVisibility(view.isSelected() ? View.VISIBLE : View.GONE);
        });
        ivAll.setOnClickListener(view -> {
            view.setSelected(!view.isSelected());
            // The new all-apps state is saved and then read back to choose the set: with 3 loaded
            // apps, turning all-apps off fills the set with the 3 getAppName values, and turning
            // it on leaves it empty.
            AppConfigManager.getInstance().setProxyAppAll(view.isSelected());
            selectedPackages.clear();

            if (!AppConfigManager.getInstance().getProxyAppAll()) {
                for (ThirdAppInfo item : apps) {
                    selectedPackages.add(item.getAppName());
                }
            }
            appAdapter.notifyDataSetChanged();
        });

        etSearch.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                    int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Runs on every edit, including the programmatic setText("") from the clear and
                // cancel actions, which is how those restore the full list.
                filterApps(editable.toString());
            }
        });
        // The cancel button is visible only while the search box has focus.
        etSearch.setOnFocusChangeListener((view, hasFocus) -> {
            if (hasFocus) {
                tvCancel.setVisibility(View.VISIBLE);
            } else {
                tvCancel.setVisibility(View.GONE);
            }
        });
        llClear.setOnClickListener(view -> {
            etSearch.setText("");
        });
        tvCancel.setOnClickListener(view -> clearSearch());
    }

    @Override
    protected void onDestroy() {
        // Disposing first stops icon callbacks from touching the adapter once the screen is gone.
        disposeLoad();
        EventBus.getDefault().post(new ModeEvents.SwitchEvent());
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saving in onPause means the set is persisted each time the screen leaves the foreground,
        // not only when it is destroyed.
        AppConfigManager.getInstance().setDisProxyApps(selectedPackages);
        NetWorkSpeedUtils.getInstance().initUidTracker(getApplicationContext());
    }

    private void clearSearch() {
        // Clearing focus hides the cancel button through the focus listener, and the empty text
        // triggers resetSearch through the text watcher.
        etSearch.clearFocus();
        etSearch.setText("");
        TooltipHelper.hideSoftInput(this, etSearch);
    }

    private void resetSearch() {
        llSearch.setSelected(false);
        llClear.setVisibility(View.GONE);
        appAdapter.setNewData(apps);
    }

    private void disposeLoad() {
        // The field is cleared before disposing, so a repeated call finds null and returns; any
        // error from dispose is only logged.
        final io.reactivex.disposables.CompositeDisposable disposable = this.disposable;
        this.disposable = null;
        if (null == disposable) {
            return;
        }
        try {
            disposable.dispose();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    private void resolveAppInfos(List<ThirdAppInfo> list) {
        // Called from the list load's success callback while this.disposable still holds that
        // load, so the icon stream joins the same composite.
        if (null == list || list.isEmpty()) {
            return;
        }

        final PackageManager pm = getPackageManager();
        // Icons load on an IO scheduler; each item then moves to the main thread before the
        // adapter is touched.
        this.disposable.add(Observable.fromIterable(list)
                .compose(RxSchedulers.ioToIoAlt())
                .map(app -> {
                    InstalledApps.loadAppIcon(pm, app);
                    return app;
                })
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext(app -> {
                    // A row is redrawn only if its icon actually loaded and the app is still in
                    // the shown data. indexOf gives -1 when the app is not shown.
                    if (null == app.getImage()) {
                        return;
                    }
                    final int index = appAdapter.getData().indexOf(app);
                    if (index < 0) {
                        return;
                    }
                    appAdapter.notifyItemChanged(index);
                })
                .as(RxErrorUtils.noopSingleTransformer())
        );
    }

    private void filterApps(String query) {
        // A non-empty query marks the search bar active and shows the clear button; punctuation is
        // stripped before matching, and nothing is filtered while apps is still empty.
        if (!TextUtils.isEmpty(query)) {
            llSearch.setSelected(true);
            etSearch.setSelected(true);
            llClear.setVisibility(View.VISIBLE);
            String input = AppUtils.removePunctuation(query);
            if (!CollectionUtils.isEmpty(apps)) {
                List<ThirdAppInfo> list = AppUtils.filterApps(input, apps);
                appAdapter.setNewData(list);
            }
        } else {
            resetSearch();
        }
    }

    private void showLoading(String msg) {
        ViewGroup contentView = findViewById(android.R.id.content);
        if (null == contentView) {
            return;
        }
        // Inflated without a parent and added to the content root at full size so it covers the
        // screen; every call adds another overlay.
        View loading = LayoutInflater.from(this).inflate(R.layout.dialog_loading, null, false);
        ViewGroup.LayoutParams loadingParams = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        contentView.addView(loading, loadingParams);
        TextView tv = loading.findViewById(R.id.tipTextView);
        tv.setText(msg);
    }

    private void hideLoading() {
        final ViewGroup view = findViewById(android.R.id.content);
        if (null == view) {
            return;
        }
        // Removes at most one overlay per call, located by the dialog_loading_view id.
        final View loadingView = view.findViewById(R.id.dialog_loading_view);
        if (null != loadingView) {
            view.removeView(loadingView);
        }
    }
}
