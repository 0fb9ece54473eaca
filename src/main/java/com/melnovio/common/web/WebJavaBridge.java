/*
 * Callback contract for extending the web screen: it supplies objects exposed to page JavaScript,
 * receives its owning activity, hears creation, page-load and destruction points, and may consume
 * back presses.
 */
package com.melnovio.common.web;

import android.content.Context;
import android.content.Intent;

import androidx.activity.ComponentActivity;

import java.util.Map;

public interface WebJavaBridge {
    Map<String, Object> getJavaObjects();

    void setOwner(ComponentActivity activity);

    void onPreCreateWeb(ComponentActivity activity, Intent intent);

    void onOwnerPostCreate(Context context, Intent intent);

    void onOwnerPostDestroy(Context context);

    void onPageLoaded(Context context, Intent intent, String url);

    boolean interceptOnBackPressed(ComponentActivity activity);
}
