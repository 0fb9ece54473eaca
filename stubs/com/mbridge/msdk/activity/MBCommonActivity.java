// Stand-in for the Mintegral SDK (com.mbridge.msdk): one of its ad screens, named by the app only as a class.
package com.mbridge.msdk.activity;

import android.app.Activity;

public class MBCommonActivity extends Activity {
}
