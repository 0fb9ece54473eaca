/*
 * Shows a seconds countdown in a TextView and then puts back the text the view had at
 * construction, re-posting itself on the view's queue every interval until the remaining time runs
 * out.
 */
package com.melnovio.svpn.rewards;

import android.text.SpannableStringBuilder;
import android.widget.TextView;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class DelayedCountdown implements Runnable {
    private final TextView view;
    private final CharSequence originalText;
    private final CharSequence prefix;

    /**
     * Milliseconds subtracted from remaining on each tick, and also the delay between ticks.
     */
    private final long interval;

    private long remaining;
    /**
     * Stays 0 until setDuration is called, so without it the first tick just restores the original
     * text.
     */
    private long duration = 0L;

    public DelayedCountdown(TextView view, long time) {
        this(view, time, null);
    }

    public DelayedCountdown(TextView view, long time, CharSequence prefix) {
        this.view = view;
        originalText = view.getText();
        interval = time;
        this.prefix = prefix;
    }

    public void stop() {
        view.removeCallbacks(this);
        reset();
    }

    public void reset() {
        // Rewinds to the last value given to setDuration, so the countdown can be run again.
        remaining = duration;
        view.post(()-> restoreText());
    }

    private void restoreText(){
        view.setText(originalText);
    }

    public void start() {
        // Cancels any pending tick and rewinds first, so repeated calls never leave two countdowns
        // running on the view.
        stop();
        view.post(this);
    }

    public void setDuration(long time) {
        remaining = time;
        duration = time;
    }

    @Override
    public void run() {
        if (remaining <= 0) {
            view.setText(originalText);
        } else {
            // With remaining 3000 and interval 1000 the ticks show 3s, 2s and 1s, and the fourth
            // tick restores the original text.
            long s = TimeUnit.MILLISECONDS.toSeconds(remaining);
            String x = String.format(Locale.ROOT, "%ds", s);
            if (prefix != null) {
                SpannableStringBuilder builder = new SpannableStringBuilder(prefix);
                view.setText(builder.append(x));
            } else {
                view.setText(x);
            }
            remaining -= interval;
            view.postDelayed(this, interval);
        }
    }
}
