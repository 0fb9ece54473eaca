/*
 * Forwards the WebAgent calls to the wrapped AgentWeb: the view comes from its web creator,
 * reloads go through its URL loader, and resume, pause and destroy go to its web lifecycle. The
 * URL is read from the current WebView on each call, and key handling returns AgentWeb's own
 * answer.
 */
package webagent;

import android.view.KeyEvent;
import android.webkit.WebView;

import com.just.agentweb.AgentWeb;

/**
 * A WebAgent over an AgentWeb page.
 */
public class WebAgentImpl implements WebAgent {

    private final AgentWeb agentWeb;

    public WebAgentImpl(AgentWeb agentWeb) {
        this.agentWeb = agentWeb;
    }

    @Override
    public WebView getWebView() {
        return agentWeb.getWebCreator().getWebView();
    }

    @Override
    public String getUrl() {
        return getWebView().getUrl();
    }

    @Override
    public void reload() {
        agentWeb.getUrlLoader().reload();
    }

    @Override
    public boolean handleKeyEvent(int keyCode, KeyEvent event) {
        return agentWeb.handleKeyEvent(keyCode, event);
    }

    @Override
    public void onResume() {
        agentWeb.getWebLifeCycle().onResume();
    }

    @Override
    public void onPause() {
        agentWeb.getWebLifeCycle().onPause();
    }

    @Override
    public void pauseMedia() {
        // Runs a script that pauses each video and audio element in the page's document; the null
        // callback means the script's result is not awaited.
        getWebView().evaluateJavascript(
                "document.querySelectorAll('video,audio').forEach(function(m){m.pause();});", null);
    }

    @Override
    public void onDestroy() {
        agentWeb.getWebLifeCycle().onDestroy();
    }
}
