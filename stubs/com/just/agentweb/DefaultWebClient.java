// Stand-in for AgentWeb (com.just.agentweb), not served here: hands on to android.webkit.WebView.
package com.just.agentweb;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

/**
 * The client set on the WebView: hands every callback on to the page's WebViewClient, shows the
 * main-frame error view on a failed page, and sends links with other schemes to other apps as
 * OpenOtherPageWays allows.
 */
public class DefaultWebClient extends android.webkit.WebViewClient {
    public enum OpenOtherPageWays {
        DERECT, ASK, DISALLOW
    }

    private final Activity activity;
    private final android.webkit.WebViewClient delegate;
    private final View errorView;
    private final OpenOtherPageWays ways;
    private final boolean interceptUnknownUrl;
    private boolean mainFrameError;

    DefaultWebClient(Activity activity, android.webkit.WebViewClient delegate, View errorView,
                     OpenOtherPageWays ways, boolean interceptUnknownUrl) {
        this.activity = activity;
        this.delegate = delegate == null ? new android.webkit.WebViewClient() : delegate;
        this.errorView = errorView;
        this.ways = ways == null ? OpenOtherPageWays.ASK : ways;
        this.interceptUnknownUrl = interceptUnknownUrl;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        mainFrameError = false;
        delegate.onPageStarted(view, url, favicon);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        if (errorView != null) {
            errorView.setVisibility(mainFrameError ? View.VISIBLE : View.GONE);
        }
        delegate.onPageFinished(view, url);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        if (delegate.shouldOverrideUrlLoading(view, request)) {
            return true;
        }
        return handleOtherScheme(request.getUrl());
    }

    @Override
    @SuppressWarnings("deprecation")
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        if (delegate.shouldOverrideUrlLoading(view, url)) {
            return true;
        }
        return handleOtherScheme(Uri.parse(url));
    }

    private boolean handleOtherScheme(Uri uri) {
        String scheme = uri.getScheme();
        if (scheme == null || "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)
                || "about".equalsIgnoreCase(scheme) || "javascript".equalsIgnoreCase(scheme)) {
            return false;
        }
        // ASK opens the other app at once, just as DERECT does, whereas AgentWeb first asks the
        // user in a dialog. Intent URLs are also passed on as a plain ACTION_VIEW of the raw URI
        // rather than parsed into an intent.
        if (ways != OpenOtherPageWays.DISALLOW) {
            try {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
                return true;
            } catch (ActivityNotFoundException ignored) {
            }
        }
        return interceptUnknownUrl || ways == OpenOtherPageWays.DISALLOW;
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        if (request.isForMainFrame()) {
            mainFrameError = true;
        }
        delegate.onReceivedError(view, request, error);
    }

    @Override
    @SuppressWarnings("deprecation")
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        mainFrameError = true;
        delegate.onReceivedError(view, errorCode, description, failingUrl);
    }

    @Override
    public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
        delegate.onReceivedHttpError(view, request, errorResponse);
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        delegate.onReceivedSslError(view, handler, error);
    }
}
