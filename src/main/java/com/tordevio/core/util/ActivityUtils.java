package com.tordevio.core.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.LocaleList;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.tordevio.core.FobApp;

import java.util.Locale;

/**
 * Activity helpers: the soft keyboard and the app's language. A locale set through
 * {@link #updateLocale(Locale)} is applied to the application and to each activity created after.
 */
public final class ActivityUtils {
    private static volatile Locale appLocale;

    public static Locale getSystemLocale() {
        LocaleList locales = Resources.getSystem().getConfiguration().getLocales();
        return locales.isEmpty() ? Locale.getDefault() : locales.get(0);
    }

    public static void updateLocale(Locale locale) {
        appLocale = locale;
        Locale.setDefault(locale);
        applyLocale(FobApp.getAppContext(), locale);
    }

    public static void recordCreated(Activity activity) {
        Locale locale = appLocale;
        if (locale != null) {
            applyLocale(activity, locale);
        }
    }

    @SuppressWarnings("deprecation")
    private static void applyLocale(Context context, Locale locale) {
        Resources resources = context.getResources();
        Configuration configuration = resources.getConfiguration();
        configuration.setLocale(locale);
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }

    /**
     * Gets the activity ready for a page or a purchase flow: the soft keyboard is closed.
     */
    public static void prepare(Activity activity) {
        hideSoftInput(activity);
    }

    public static void hideSoftInput(Activity activity) {
        View view = activity.getCurrentFocus();
        if (view == null) {
            view = activity.getWindow().getDecorView();
        }
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
}
