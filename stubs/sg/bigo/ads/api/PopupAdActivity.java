// Stand-in for the Bigo Ads SDK: one of its ad screens, named by the app only as a class.
package sg.bigo.ads.api;

import android.app.Activity;

public class PopupAdActivity extends Activity {
}
