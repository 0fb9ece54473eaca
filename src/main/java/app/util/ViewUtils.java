/*
 * Small UI helpers: a clamped progress percentage, an mm:ss duration label, and toggling
 * full-screen system UI by API level.
 */
package app.util;

import android.os.Build;
import android.view.View;

public class ViewUtils {

    /**
     * Divides as double and truncates: cur 1 of total 3 gives 33; total 0 or less gives 0, and the
     * result is clamped to 0..100, so cur above total gives 100.
     */
    public static int getPercent(long cur,long total){
        int percent = 0;
        if(total > 0){
            percent = (int) (1.0 * cur / total * 100);
        }
        percent = Math.max(percent,0);
        percent = Math.min(percent,100);
        return percent;
    }

    public static String formatDuration(long duration) {
        // Duration is in milliseconds; minutes are not wrapped at an hour, so 3725000 ms gives
        // 62:05 and 65000 ms gives 01:05.
        long s = duration / 1000 % 60;
        long m = duration / 1000 / 60;
        StringBuilder sb = new StringBuilder();
        if (m >= 10) {
            sb.append(m);
        } else if (m > 0) {
            sb.append(0).append(m);
        } else {
            sb.append(0).append(0);
        }
        sb.append(":");
        if (s >= 10) {
            sb.append(s);
        } else if (s > 0) {
            sb.append(0).append(s);
        } else {
            sb.append(0).append(0);
        }
        return sb.toString();
    }

    private static final int sdkInt = Build.VERSION.SDK_INT;

    public static void setSystemUi(View decorView, boolean show) {
        if (decorView == null) return;
        if (show) {
            decorView.setSystemUiVisibility(0);
        } else {
            // API 19 and up hides status and navigation bars in immersive mode with a stable
            // full-screen layout; 16 to 18 uses low profile plus full screen; older versions only
            // dim via low profile.
            if (sdkInt >= 19) {
                decorView.setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                                | View.SYSTEM_UI_FLAG_FULLSCREEN
                                | View.SYSTEM_UI_FLAG_IMMERSIVE);
            } else if (sdkInt >= 16) {
                decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE
                        | View.SYSTEM_UI_FLAG_FULLSCREEN);
            } else {
                decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
            }
        }

    }


}
