// Stand-in for AgentWeb (com.just.agentweb), not served here: hands on to android.webkit.WebView.
package com.just.agentweb;

/** The library's resource ids; its layouts are the app's (src/main/res). */
public final class R {
    public static final class layout {
        public static final int agentweb_error_page = com.melnovio.common.R.layout.agentweb_error_page;
    }
}
