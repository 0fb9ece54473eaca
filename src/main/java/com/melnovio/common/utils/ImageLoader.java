/*
 * Wraps Picasso so each load uses one drawable as both placeholder and error image and draws into
 * the given ImageView. An empty or null URL is replaced by the literal string "http", so a request
 * with the fallback drawable still reaches the view instead of returning early.
 */
package com.melnovio.common.utils;

import android.text.TextUtils;
import android.widget.ImageView;

import androidx.annotation.DrawableRes;

import com.melnovio.common.ResourceIds;
import com.melnovio.common.widget.CircleTransformation;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.io.File;

public class ImageLoader {
    private static RequestCreator createRequest(String url) {
        return Picasso.get().load(url);
    }

    /**
     * Same behaviour as loadImageWithFallback, but without the drawable resource annotation on the
     * fallback id, so lint does not check what callers pass.
     */
    public static void loadImage(ImageView imageView, String url, int defaultIconResId) {
        if (!TextUtils.isEmpty(url)) {
            createRequest(url).placeholder(defaultIconResId).error(defaultIconResId).into(imageView);
        } else {
            Picasso.get().load("http").placeholder(defaultIconResId).error(defaultIconResId).into(imageView);
        }
    }

    public static void loadDefaultImage(ImageView imageView, String url) {
        loadImageWithFallback(imageView, url, ResourceIds.DrawableRes.ic_smart_location);
    }

    public static void loadImageWithFallback(ImageView imageView, String url, @DrawableRes int fallback) {
        if (!TextUtils.isEmpty(url)) {
            createRequest(url).placeholder(fallback).error(fallback).into(imageView);
        } else {
            Picasso.get().load("http").placeholder(fallback).error(fallback).into(imageView);
        }
    }

    public static void loadTransformedImage(ImageView imageView, String url) {
        if (!TextUtils.isEmpty(url)) {
            createRequest(url).placeholder(ResourceIds.DrawableRes.ic_smart_location).transform(new CircleTransformation())
                    .error(ResourceIds.DrawableRes.ic_smart_location).into(imageView);
        } else {
            Picasso.get().load("http").placeholder(ResourceIds.DrawableRes.ic_smart_location).transform(new CircleTransformation())
                    .error(ResourceIds.DrawableRes.ic_smart_location).into(imageView);
        }
    }

    public static void loadImageFromFileOrUrl(ImageView imageView, String pathOrUrl, int defaultIconResId) {
        // Any string containing "http" anywhere counts as remote. "/sdcard/a.png" loads as a File,
        // while a string starting with https, and also a local path such as "/data/http/a.png",
        // goes through the URL request. pathOrUrl must not be null, since contains is called on
        // it.
        if (!pathOrUrl.contains("http")) { // local file
            Picasso.get().load(new File(pathOrUrl)).placeholder(defaultIconResId).error(defaultIconResId).into(imageView);
        } else { // remote
            createRequest(pathOrUrl).placeholder(defaultIconResId).error(defaultIconResId).into(imageView);
        }
    }
}
