// Stand-in for the AppLovin SDK: one of its ad screens, named by the app only as a class.
package com.applovin.sdk;

import android.app.Activity;

public class AppLovinWebViewActivity extends Activity {
}
