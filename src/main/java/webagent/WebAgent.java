package webagent;

import android.view.KeyEvent;
import android.webkit.WebView;

/**
 * The web page of a screen: its WebView, reload, lifecycle and back key.
 */
public interface WebAgent {

    WebView getWebView();

    String getUrl();

    void reload();

    boolean handleKeyEvent(int keyCode, KeyEvent event);

    void onResume();

    void onPause();

    void pauseMedia();

    void onDestroy();
}
