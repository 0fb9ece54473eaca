/*
 * Sets status bar window flags, its background color and the shade of its icons, for a given
 * activity or window.
 */
package com.tordevio.core.util.status;

import android.app.Activity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

public final class StatusBarUtil {

    public static void setDrawsSystemBarBackgrounds(Activity activity) {
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
    }

    public static void setStatusBarColor(Activity activity, int color) {
        Window window = activity.getWindow();
        // The window ignores setStatusBarColor while translucent status is set or system bar
        // backgrounds are not drawn, so both flags are set right first.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(color);
    }

    /**
     * Dark icons on a light status bar when dark is true.
     */
    public static void setDarkMode(Window window, boolean dark) {
        View decor = window.getDecorView();
        // Reads, modifies and writes back the flags, so the other system UI flags are kept and
        // only the light status bar bit changes.
        int flags = decor.getSystemUiVisibility();
        if (dark) {
            flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        } else {
            flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        }
        decor.setSystemUiVisibility(flags);
    }
}
