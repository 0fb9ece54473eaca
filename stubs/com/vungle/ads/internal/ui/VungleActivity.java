// Stand-in for the Vungle (Liftoff) SDK: one of its ad screens, named by the app only as a class.
package com.vungle.ads.internal.ui;

import android.app.Activity;

public class VungleActivity extends Activity {
}
