// Stand-in for the TopOn / AnyThink SDK (com.brilano.sdk names): one of its ad screens, named by the app only as a class.
package com.brilano.sdk.core.common.inner.ui;

import android.app.Activity;

public class ATPortraitTranslucentActivity extends Activity {
}
