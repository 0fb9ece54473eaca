/*
 * Stores once how far the local clock is ahead of a server date string and returns that offset as
 * a corrected clock; setTimeErrorSaved(false) lets the offset be recorded again.
 */
package com.tordevio.core.util;

import android.text.TextUtils;

import com.tordevio.core.log.LogUtils;

import java.util.TimeZone;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ServerTimeUtils {
    public static String errorRangeKey = "ERROR_RANGE";
    static volatile boolean timeErrorSaved;

    public static long getCurrentTime() {

        return System.currentTimeMillis();

    }





    public static long getTimeErrorRange() {

        // Local time minus the stored offset: local 1000 when the server said 900 stores 100, so a
        // later local 1500 yields 1400.
        return System.currentTimeMillis() - (long) PrefsUtils.get(errorRangeKey, 0L);

    }

    public static void  saveServerTimeErrorRange(String time){
        if (TextUtils.isEmpty(time) || timeErrorSaved) {
            return;
        }
        LogUtils.i("saveServerTimeErrorRange time " + time);

        try {
            // English, GMT date text as in HTTP Date headers; on a parse failure timeErrorSaved
            // stays false, so the next call retries.
            DateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.ENGLISH);
            format.setTimeZone(TimeZone.getTimeZone("GMT"));
            Date date = format.parse(time);

            long range = System.currentTimeMillis() - date.getTime();

            PrefsUtils.put(errorRangeKey, range);
            timeErrorSaved = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void setTimeErrorSaved(boolean timeErrorSaved) {
        ServerTimeUtils.timeErrorSaved = timeErrorSaved;
    }
}
