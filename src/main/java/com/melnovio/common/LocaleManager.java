/*
 * Picks the app locale and applies it to contexts and resources. A custom language received
 * through the in-app broadcast overrides the system locale; with none set, the system locale is
 * used. wrapContext wraps the base context when it is attached. registerLocaleReceiver installs
 * one shared receiver that reapplies the locale to the application resources when the system
 * locale changes or a custom-language broadcast arrives.
 */
package com.melnovio.common;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Build;

import com.tordevio.core.FobApp;
import com.tordevio.core.util.ActivityUtils;

import java.util.Locale;

public class LocaleManager {
    private static final String actionLangChanged = "action_custom_lang_changed";
    private static final String extraLang = "extra_lang";
    /**
     * Stays null until a language broadcast arrives, and while it is null the system locale is
     * used; a broadcast without the extra sets it back to null.
     */
    private static String customLanguage = null;
    private LocaleManager() { }

    static String setCustomLanguage(String lang) {
        customLanguage = lang;
        return lang;
    }

    @SuppressLint("ObsoleteSdkInt")
    public static Context wrapContext(Context context) {
        // resolveLocale returns null only when the system locale lookup does, and then the context
        // is returned unwrapped.
        Locale locale = resolveLocale();
        if (locale == null) {
            System.out.println("lang is null");
            return context;
        }
        final android.content.res.Resources resources = context.getResources();
        final Configuration configuration = resources.getConfiguration();
        applyLocale(configuration, locale);
        // The locale is written into the resources' configuration, and a new context built from it
        // is returned for attachBaseContext to attach.
        return context.createConfigurationContext(configuration);
    }

    private static Locale resolveLocale() {
        if (customLanguage == null) {
            return ActivityUtils.getSystemLocale();
        }
        return new Locale(customLanguage);
    }


    public static void registerLocaleReceiver(Context context) {
        LanguageChangeReceiver receiver = LanguageChangeReceiver.getInstance();
        // Unregistering first lets this be called repeatedly without registering the same receiver
        // twice; the exception thrown when it was never registered is swallowed.
        unregisterQuietly(context, receiver);
        IntentFilter filter = new IntentFilter();
        filter.addAction(actionLangChanged);
        filter.addAction(Intent.ACTION_LOCALE_CHANGED);
        // The receiver is registered on the application context, so it outlives the caller; on API
        // 33 and later it is also not exported.
        if (Build.VERSION.SDK_INT >= 33) {
            context.getApplicationContext().registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.getApplicationContext().registerReceiver(receiver, filter);
        }
        // Applies the current locale at once instead of waiting for a broadcast.
        applyLocaleToResources(FobApp.getAppContext().getResources());
    }

    private static void unregisterQuietly(Context context, BroadcastReceiver receiver) {
        try {
            context.getApplicationContext().unregisterReceiver(receiver);
        } catch (Exception ignored) {
        }
    }

    /**
     * Only broadcasts the language to this app's package, sending an empty string for a null
     * locale; the receiver, not this method, updates customLanguage, so the change lands
     * asynchronously.
     */
    public static void sendLanguageChange(Context context, Locale locale) {
        if (context == null) {
            throw new IllegalArgumentException("context cannot be null");
        }

        context.getApplicationContext().sendBroadcast(
                new Intent(actionLangChanged)
                        .putExtra(
                                extraLang,
                                locale == null ? "" : locale.getLanguage()
                        ).setPackage(context.getPackageName())
        );
    }


    @SuppressLint("ObsoleteSdkInt")
    private static void applyLocale(Configuration configuration, Locale locale) {
        configuration.setLocale(locale);
    }


    /**
     * Changes the shared application resources in place, so later lookups through them use the new
     * locale.
     */
    private static void applyLocaleToResources(android.content.res.Resources resources) {
        if (resources == null) return;
        Locale locale = resolveLocale();
        if (locale == null) return;
        Configuration configuration = resources.getConfiguration();
        applyLocale(configuration, locale);
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }


    private static class LanguageChangeReceiver extends BroadcastReceiver {
        /**
         * One shared receiver, so unregisterQuietly in registerLocaleReceiver can remove the
         * instance registered earlier.
         */
        private static LanguageChangeReceiver instance;
        public static LanguageChangeReceiver getInstance() {
            if (instance == null) {
                synchronized(LanguageChangeReceiver.class) {
                    if (instance == null) instance = new LanguageChangeReceiver();
                }
            }
            return instance;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) return;
            // A system locale change only reapplies the locale and keeps customLanguage, so a
            // custom choice still overrides the new system locale.
            if (Intent.ACTION_LOCALE_CHANGED.equals(intent.getAction())) {
                applyLocaleToResources(FobApp.getAppContext().getResources());
                return;
            }
            if (!actionLangChanged.equals(intent.getAction())) return;
            setCustomLanguage(intent.getStringExtra(extraLang));
            applyLocaleToResources(FobApp.getAppContext().getResources());
        }
    }
}
