// Stand-in for AgentWeb (com.just.agentweb), not served here: hands on to android.webkit.WebView.
package com.just.agentweb;

public class WebViewClient extends android.webkit.WebViewClient {
}
