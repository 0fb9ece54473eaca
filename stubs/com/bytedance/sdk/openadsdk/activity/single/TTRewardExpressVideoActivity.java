// Stand-in for the Pangle SDK (com.bytedance.sdk.openadsdk): one of its ad screens, named by the app only as a class.
package com.bytedance.sdk.openadsdk.activity.single;

import android.app.Activity;

public class TTRewardExpressVideoActivity extends Activity {
}
