// Stand-in for the Yandex Mobile Ads SDK: a load succeeds unless the ad unit id is empty; a show reports shown, impression, reward and dismissed.
package com.yandex.mobile.ads.common;

public interface InitializationListener {
    void onInitializationCompleted();
}
