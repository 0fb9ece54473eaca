/*
 * Formats remaining reward time as hours, minutes and seconds, and refreshes a TextView once a
 * second from the app module's available-time LiveData until that value reaches zero.
 */
package com.melnovio.svpn.rewards;

import android.widget.TextView;

import com.melnovio.common.BaseApp;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class RewardCountdown implements Runnable {

    private final TextView view;

    public RewardCountdown(TextView view) {
        this.view = view;
    }

    /**
     * Splits milliseconds into whole units, taking each one off before computing the next, e.g.
     * 3,723,000 ms gives "01h 02m 03s"; zero or negative input gives all zeros.
     */
    public static CharSequence formatDuration(long duration) {
        if (duration <= 0) {
            return String.format(Locale.ROOT, "%02dh %02dm %02ds", 0, 0, 0);
        }

        TimeUnit mills = TimeUnit.MILLISECONDS;
        long hours = mills.toHours(duration);
        duration -= TimeUnit.HOURS.toMillis(hours);

        long minutes = mills.toMinutes(duration);
        duration -= TimeUnit.MINUTES.toMillis(minutes);

        long seconds = mills.toSeconds(duration);

        return String.format(Locale.ROOT, "%02dh %02dm %02ds", (int) hours, (int) minutes, (int) seconds);
    }

    public void cancel(){
        view.removeCallbacks(this);
    }

    @Override
    public void run() {
        // Drops any pending tick first, so calling run directly never leaves two refresh loops
        // running.
        view.removeCallbacks(this);
        Long available = BaseApp.getAppModule().getAvailableTimeData().getValue();
        // A null or negative value counts as 0, which shows zeros and stops rescheduling.
        long t = available == null ? 0L : Math.max(0L, available);
        view.setText(formatDuration(t));
        if (t > 0) {
            view.postDelayed(this, TimeUnit.SECONDS.toMillis(1));
        }
    }
}
