// Stand-in for the Yandex Mobile Ads SDK: one of its ad screens, named by the app only as a class.
package com.yandex.mobile.ads.common;

import android.app.Activity;

public class AdActivity extends Activity {
}
