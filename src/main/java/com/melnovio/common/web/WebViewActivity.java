/*
 * Shows one web page in an AgentWeb-managed WebView, optionally extended by a WebJavaBridge class
 * named in the launching Intent. createIntent and start pack the url, an upload flag and the
 * bridge class. onCreate reads them back and obtains the bridge through getOrCreateWebHook. It
 * then calls onPreCreateWeb, builds AgentWeb with the bridge's JavaScript objects, binds the
 * action bar, then calls onOwnerPostCreate. The chrome client sends titles to the action bar and
 * file-chooser requests to a system picker whose result returns through onActivityResult.
 * Lifecycle and key events go to AgentWeb; page loads, back presses and destruction also reach the
 * bridge.
 */
package com.melnovio.common.web;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.PopupMenu;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.tordevio.core.log.LogUtils;
import com.just.agentweb.AgentWeb;
import com.just.agentweb.DefaultWebClient;
import com.just.agentweb.WebChromeClient;
import com.just.agentweb.WebViewClient;
import com.melnovio.common.ResourceIds;
import com.melnovio.common.ad.AdController;
import com.melnovio.common.base.BaseActivity;
import com.melnovio.common.report.LogUploader;
import com.melnovio.common.utils.RxErrorUtils;
import com.melnovio.common.widget.TikActionBar;

import java.io.Serializable;
import java.util.Map;

public class WebViewActivity extends BaseActivity {

    private static final String TAG = "WebViewActivity";
    /**
     * Marks the picker started by openFileChooseProcess so onActivityResult can recognise its
     * result.
     */
    private static final int FILE_CHOOSER_REQUEST_CODE = 0x9001;
    private String url;
    private Class<? extends WebJavaBridge> injectClass;
    private ValueCallback<Uri> filePathCallbackLegacy;
    /**
     * Pending WebView callback held between onShowFileChooser and onActivityResult; it is cleared
     * after each delivery so one request gets one answer.
     */
    private ValueCallback<Uri[]> filePathCallback;
    @BindView(203)
    TikActionBar tikActionBar;
    @BindView(158)
    LinearLayout content;
    private PopupMenu menuPopup;
    private AgentWeb agentWeb;
    private WebChromeClient chromeClient = new WebChromeClient() {

        // Offers only openable image content through a system chooser; the result comes back to
        // onActivityResult under FILE_CHOOSER_REQUEST_CODE.
        private void openFileChooseProcess() {
            Intent i = new Intent(Intent.ACTION_GET_CONTENT);
            i.addCategory(Intent.CATEGORY_OPENABLE);
            i.setType("image/*");
            startActivityForResult(Intent.createChooser(i, "Choose"), FILE_CHOOSER_REQUEST_CODE);
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);
            if (tikActionBar != null) {
                tikActionBar.setTitle(title);
            }
        }

        // Returning true tells the WebView this activity will answer through the callback, which
        // onActivityResult does. A newer request overwrites any callback still stored.
        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> callback, FileChooserParams fileChooserParams) {
            LogUtils.i("onShowFileChooser");
            AdController.getInstance().onFileChooserOpened();
            filePathCallback = callback;
            openFileChooseProcess();
            return true;
        }
    };
    private WebViewClient webClient = new WebViewClient() {
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Page completion is where the bridge hears onPageLoaded, creating the bridge first if
            // none exists yet.
            notifyPageLoaded(url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            new StringBuilder().append("BaseWebActivity").append(" onPageStarted").append(" url = ").append(url);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            new StringBuilder().append("shouldOverrideUrlLoading").append(" onPageStarted").append(" url = ").append(view.getUrl());
            return super.shouldOverrideUrlLoading(view, request);
        }
    };
    private WebJavaBridge webHook;
    private PopupMenu.OnMenuItemClickListener menuItemClickListener = new PopupMenu.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            // Both known items report the click as consumed even when agentWeb is null; any other
            // id returns false.
            int itemId = item.getItemId();
            if (itemId == ResourceIds.IdRes.refresh) {
                if (agentWeb != null) {
                    agentWeb.getUrlLoader().reload();
                }
                return true;
            } else if (itemId == ResourceIds.IdRes.default_browser) {
                if (agentWeb != null) {
                    // Uses the WebView's current URL, which can differ from the url field after
                    // in-page navigation.
                    openInExternalBrowser(agentWeb.getWebCreator().getWebView().getUrl());
                }
                return true;
            }
            return false;
        }
    };

    /**
     * When the needUpload extra is true, one feedback log upload is posted to run 5000 ms later;
     * the extra defaults to false.
     */
    private void scheduleUploadIfNeeded() {
        if (getIntent().getBooleanExtra("needUpload", false)) {
            mainHandler.postDelayed(WebViewActivity::reportFeedback, 5000);
        }
    }

    /**
     * Lazily creates and caches the bridge, returning null when no class was passed. newInstance
     * needs an accessible no-argument constructor. If it throws, the error is reported, null is
     * returned and the next call tries again. If only setOwner throws, the instance is still kept
     * and returned.
     */
    @Nullable
    private WebJavaBridge getOrCreateWebHook() {
        if (webHook != null) {
            return webHook;
        }
        if (injectClass == null) {
            return null;
        }
        try {
            this.webHook = injectClass.newInstance();
            webHook.setOwner(this);
        } catch (Throwable e) {
            RxErrorUtils.reportError(e);
        }
        return webHook;
    }

    private void bindActionBarListeners() {
        tikActionBar.setRightClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMenu(v);
            }
        });
        tikActionBar.setOnLeftClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Left icon steps back through web history first and closes the screen only when
                // there is nothing to go back to; the sub icon closes at once.
                if (!WebViewActivity.this.agentWeb.back()) {
                    WebViewActivity.this.finish();
                }
            }
        });
        tikActionBar.setSubIconClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WebViewActivity.this.finish();
            }
        });
    }

    /**
     * Attaches the WebView to content at child index 1 with match-parent size, applies strict
     * security and an ask-first policy for opening other apps, and starts loading url. Bridge
     * objects are added after loading has begun; a null or empty map adds nothing, and failures
     * are reported rather than thrown.
     */
    private void setupAgentWeb() {
        agentWeb = AgentWeb.with(this)//传入Activity or Fragment
                .setAgentWebParent(content, 1, new LinearLayout.LayoutParams(-1, -1))//传入AgentWeb 的父控件
                .useDefaultIndicator()// 使用默认进度条
                .setWebChromeClient(chromeClient)
                .setWebViewClient(webClient)
                .setMainFrameErrorView(com.just.agentweb.R.layout.agentweb_error_page, -1)
                .setSecurityType(AgentWeb.SecurityType.STRICT_CHECK)
                .setOpenOtherPageWays(DefaultWebClient.OpenOtherPageWays.ASK)//打开其他应用时，弹窗咨询用户是否前往其他应用
                .interceptUnkownUrl() //拦截找不到相关页面的Url
                .createAgentWeb()//创建AgentWeb
                .ready()//设置 WebSettings。
                .go(url);
        WebJavaBridge bridge = getOrCreateWebHook();
        if (bridge == null) return;
        try {
            Map<String, Object> javaObjects = bridge.getJavaObjects();
            if (javaObjects != null && !javaObjects.isEmpty()) {
                agentWeb.getJsInterfaceHolder().addJavaObjects(javaObjects);
            }
        } catch (Throwable e) {
            RxErrorUtils.reportError(e);
        }
    }

    @Nullable
    public static <T extends WebJavaBridge> Intent createStartIntent(Context context, String url, Class<T> injectClass) {
        return createIntent(context, url, false, injectClass);
    }

    @Nullable
    public static <T extends WebJavaBridge> Intent createIntent(Context context, String url, boolean uploadLogAfterWhile, Class<T> injectClass) {
        // The url check comes first, so an empty url returns null and logs a warning even when
        // context is also null.
        if (TextUtils.isEmpty(url)) {
            LogUtils.w(TAG, "startWebActivity but url is null");
            return null;
        }
        if (context == null) {
            return null;
        }
        // The extra keys web_url, needUpload and inject must match those read in onCreate and
        // scheduleUploadIfNeeded; the class travels as a Serializable.
        Intent intent = new Intent(context, WebViewActivity.class)
                .putExtra("web_url", url).putExtra("needUpload", uploadLogAfterWhile);
        if (injectClass != null) {
            intent.putExtra("inject", injectClass);
        }
        return intent;
    }

    /**
     * Static, so the delayed post keeps no reference to the activity.
     */
    private static void reportFeedback() {
        LogUploader.getInstance().uploadLogs("feedback").as(RxErrorUtils.noopSingleTransformer());
    }

    private void notifyPageLoaded(String url) {
        WebJavaBridge bridge = getOrCreateWebHook();
        if (bridge != null) {
            bridge.onPageLoaded(this, getIntent(), url);
        }
    }

    private void openInExternalBrowser(String realUrl) {
        Intent intent = new Intent();
        intent.setAction("android.intent.action.VIEW");
        intent.setData(Uri.parse(realUrl));
        startActivity(intent);
    }

    private void showMenu(View v) {
        // The popup is built once and stays anchored to the first view passed in; later calls only
        // show it.
        if (menuPopup == null) {
            menuPopup = new PopupMenu(this, v);
            menuPopup.inflate(com.melnovio.common.ResourceIds.MenuRes.toolbar_menu);
            menuPopup.setOnMenuItemClickListener(this.menuItemClickListener);
        }
        menuPopup.show();

    }

    /**
     * Does nothing when the url is empty or context is null, since no intent is built then.
     */
    public static void start(Context context, String url) {
        Intent intent = createStartIntent(context, url, null);
        if (intent != null) {
            context.startActivity(intent);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        LogUtils.i("requestCode===", requestCode + " |  data ==== " + data);
        // Only RESULT_OK with the chooser's request code delivers a pick: the picked uri, or null
        // when data is missing, wrapped as a one-element array such as new Uri[]{uri}. A cancel
        // answers any pending callback with null whatever the request code.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == FILE_CHOOSER_REQUEST_CODE) {
                if (filePathCallbackLegacy != null) {
                    Uri uri = data == null ? null : data.getData();
                    filePathCallbackLegacy.onReceiveValue(uri);
                    filePathCallbackLegacy = null;
                }
                if (filePathCallback != null) {
                    Uri uri = data == null ? null : data.getData();
                    filePathCallback.onReceiveValue(new Uri[]{uri});
                    filePathCallback = null;
                }
            }
        } else if (resultCode == Activity.RESULT_CANCELED) {
            if (filePathCallbackLegacy != null) {
                filePathCallbackLegacy.onReceiveValue(null);
                filePathCallbackLegacy = null;
            }
            if (filePathCallback != null) {
                filePathCallback.onReceiveValue(null);
                filePathCallback = null;
            }
        }
    }

    @Override
    public void onBackPressed() {
        WebJavaBridge bridge = getOrCreateWebHook();
        // A bridge that returns true from interceptOnBackPressed consumes the press; otherwise
        // default back handling runs.
        boolean handled = bridge != null && bridge.interceptOnBackPressed(this);
        if (handled) {
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(com.melnovio.common.ResourceIds.LayoutRes.activity_webview);
        ButterKnife.bind(this);
        url = getIntent().getStringExtra("web_url");
        // A null, empty or non-http url is only logged, and loading still goes ahead with it.
        if (url == null || url.isEmpty() || !url.startsWith("http")) {
            LogUtils.e(TAG, "url invalidate = " + url);
        }
        // The cast checks only that the extra is some Class. A class that does not implement
        // WebJavaBridge fails later in getOrCreateWebHook, where the error is reported and no
        // bridge is used.
        Serializable clz = getIntent().getSerializableExtra("inject");
        injectClass = null;
        if (clz != null) {
            try {
                injectClass = (Class<? extends WebJavaBridge>) clz;
            } catch (Throwable e) {
                RxErrorUtils.reportError(e);
            }
        }
        // Order matters: the bridge exists before AgentWeb, so onPreCreateWeb runs before the
        // WebView is built, and onOwnerPostCreate runs only after loading has started and the
        // action bar is wired.
        scheduleUploadIfNeeded();
        WebJavaBridge bridge = getOrCreateWebHook();
        if (bridge != null) {
            bridge.onPreCreateWeb(this, getIntent());
        }
        setupAgentWeb();
        bindActionBarListeners();
        if (bridge != null) {
            bridge.onOwnerPostCreate(this, getIntent());
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // AgentWeb is destroyed after the superclass, then the ad controller and finally the
        // bridge are told; getOrCreateWebHook can still create the bridge here if earlier attempts
        // failed.
        agentWeb.getWebLifeCycle().onDestroy();
        AdController.getInstance().onWebViewDestroyed();
        WebJavaBridge bridge = getOrCreateWebHook();
        if (bridge != null) {
            bridge.onOwnerPostDestroy(this);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // AgentWeb gets the first chance at each key; only keys it leaves unhandled reach the
        // activity.
        if (agentWeb.handleKeyEvent(keyCode, event)) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        // The web view is paused before the superclass pause, and resumed before the superclass
        // resume.
        agentWeb.getWebLifeCycle().onPause();
        super.onPause();
    }

    @Override
    protected void onResume() {
        agentWeb.getWebLifeCycle().onResume();
        super.onResume();
    }
}
