// Stand-in for the AppLovin SDK: one of its ad screens, named by the app only as a class.
package com.applovin.mediation;

import android.app.Activity;

public class MaxDebuggerCmpNetworksListActivity extends Activity {
}
