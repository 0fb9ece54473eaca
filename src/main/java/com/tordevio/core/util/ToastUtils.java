/*
 * Static helpers show Android toasts through ToastCompat. The text, resource and format variants
 * all end in showTextFor, which passes the text through TextNormalizer.normalize and builds a
 * short or given-length toast on the application context. showAtTopLeft, showCentered and the
 * repeating variants build their toasts directly, without normalization, and set position or
 * repetition themselves. The repeating variants hand a long toast to showRepeatedly, which runs
 * one Timer that re-shows it and another that stops both.
 */
package com.tordevio.core.util;

import android.content.Context;
import android.view.Gravity;
import android.widget.Toast;

import com.tordevio.core.FobApp;

import java.util.Timer;
import java.util.TimerTask;

import me.drakeet.support.toast.ToastCompat;

public class ToastUtils {

    private ToastUtils() {
    }

    public static void showAppResource(int resId) {
        // Takes its context from FobApp.getAppContext, so callers need no Context of their own.
        showResTextFor(FobApp.getAppContext(), resId, Toast.LENGTH_SHORT);
    }

    public static void showResText(Context context, int resId) {
        // getText keeps styled text, but showTextFor converts it with toString, so styling does
        // not reach the toast.
        CharSequence text = context.getResources().getText(resId);
        showTextFor(context, text, Toast.LENGTH_SHORT);
    }

    public static void showResTextFor(Context context, int resId, int duration) {
        CharSequence text = context.getResources().getText(resId);
        showTextFor(context, text, duration);
    }

    public static void showFormattedResFor(Context context, int resId, int duration, Object... params) {
        String s = context.getResources().getString(resId);
        // getString returns the raw template for String.format; a placeholder without a matching
        // argument throws MissingFormatArgumentException.
        showTextFor(context, String.format(s, params), duration);
    }

    public static void showFormattedRes(Context context, int resId, Object... params) {
        String s = context.getResources().getString(resId);
        showTextFor(context, String.format(s, params), Toast.LENGTH_SHORT);
    }

    public static void showText(Context context, CharSequence text) {
        showTextFor(context, text, Toast.LENGTH_SHORT);
    }

    public static void showTextFor(Context context, CharSequence text, int duration) {
        String s = TextNormalizer.normalize(text.toString());
        // The application context is used instead of the caller's, so the toast does not keep an
        // Activity referenced.
        Toast toast = ToastCompat.makeText(context.getApplicationContext(), s, duration);
        toast.show();
    }

    public static void showFormattedTextFor(Context context, String template, int duration, Object... params) {
        showTextFor(context, String.format(template, params), duration);
    }

    public static void showFormattedText(Context context, String template, Object... params) {
        showTextFor(context, String.format(template, params), Toast.LENGTH_SHORT);
    }

    public static void showAppMessage(CharSequence text) {
        showTextFor(FobApp.getAppContext(), text, Toast.LENGTH_SHORT);
    }

    public static void showAtTopLeft(Context context, String message, int duration, int x, int y) {
        Toast toast = ToastCompat.makeText(context.getApplicationContext(), message, duration);
        // x and y are pixel offsets from the top-left corner.
        toast.setGravity(Gravity.TOP | Gravity.LEFT, x, y);
        toast.show();
    }

    public static void showCentered(Context context, CharSequence text) {
        Toast toast = ToastCompat.makeText(context.getApplicationContext(), text, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    public static void showRepeatingRes(Context context, int resId, final int repeatMillis) {
        // Uses the caller's context as given, unlike showTextFor.
        final Toast toast = ToastCompat.makeText(context, context.getString(resId), Toast.LENGTH_LONG);
        showRepeatedly(toast, repeatMillis);
    }

    public static void showRepeatingText(Context context, String text, final int repeatMillis) {
        final Toast toast = ToastCompat.makeText(context, text, Toast.LENGTH_LONG);
        showRepeatedly(toast, repeatMillis);
    }

    // Re-shows the toast every 3 seconds until repeatMillis has elapsed, then cancels it.
    private static void showRepeatedly(final Toast toast, int repeatMillis) {
        // Each Timer runs its own background thread, so toast.show is called off the main thread.
        final Timer timer = new Timer();
        // The first show runs at once, then every 3000 ms; with repeatMillis 10000, shows fall at
        // 0, 3, 6 and 9 seconds before the stop at 10.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                toast.show();
            }
        }, 0, 3000);
        final Timer stopTimer = new Timer();
        // A repeatMillis of 0 runs the stop task at once.
        stopTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Cancelling both timers, this one included, ends their threads; without it the
                // repeating timer would keep running.
                toast.cancel();
                timer.cancel();
                stopTimer.cancel();
            }
        }, repeatMillis);
    }
}
