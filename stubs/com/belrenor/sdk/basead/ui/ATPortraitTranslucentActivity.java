// Stand-in for the TopOn / AnyThink SDK internals (com.belrenor names): one of its ad screens, named by the app only as a class.
package com.belrenor.sdk.basead.ui;

import android.app.Activity;

public class ATPortraitTranslucentActivity extends Activity {
}
