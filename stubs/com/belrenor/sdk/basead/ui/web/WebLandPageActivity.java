// Stand-in for the TopOn / AnyThink SDK internals (com.belrenor names): one of its ad screens, named by the app only as a class.
package com.belrenor.sdk.basead.ui.web;

import android.app.Activity;

public class WebLandPageActivity extends Activity {
}
