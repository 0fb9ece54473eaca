package com.melnovio.svpn.helper;

import android.content.Context;
import android.webkit.WebView;

import androidx.core.content.ContextCompat;
import androidx.webkit.ProxyConfig;
import androidx.webkit.ProxyController;
import androidx.webkit.WebViewFeature;

/**
 * Points the app's WebViews at the VPN's local proxy, where the WebView supports a proxy override.
 */
public final class WebViewHelper {

    private WebViewHelper() {
    }

    public static boolean getProxyOverride() {
        return WebViewFeature.isFeatureSupported(WebViewFeature.PROXY_OVERRIDE);
    }

    /**
     * Runs onReady once the override is in place, or at once when the WebView cannot take one.
     */
    public static void setupProxy(Context context, String host, int port, Runnable onReady) {
        if (!getProxyOverride()) {
            onReady.run();
            return;
        }
        ProxyConfig config = new ProxyConfig.Builder().addProxyRule(host + ":" + port).build();
        ProxyController.getInstance().setProxyOverride(config, ContextCompat.getMainExecutor(context), onReady);
    }

    public static void restoreProxy(Context context) {
        if (getProxyOverride()) {
            ProxyController.getInstance().clearProxyOverride(ContextCompat.getMainExecutor(context), () -> { });
        }
    }

    public static void resetWebView(WebView webView) {
        webView.stopLoading();
        webView.clearHistory();
        webView.clearCache(true);
    }
}
