/*
 * Loads images for the picker through Picasso's shared instance, as a single reusable engine.
 * Every load goes through request, which turns the path or URI into a Uri and tags it with one
 * shared tag, so pauseRequests and resumeRequests act on all of this engine's loads at once.
 */
package com.melnovio.svpn.pic;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.ImageView;

import com.luck.picture.lib.engine.ImageEngine;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.io.File;

/**
 * Loads the picker's thumbnails and previews through Picasso.
 */
public final class GalleryImageEngine implements ImageEngine {

    /**
     * A private identity object used only as Picasso's tag, so only this engine's requests carry
     * it.
     */
    private static final Object TAG = new Object();
    private static final GalleryImageEngine INSTANCE = new GalleryImageEngine();

    private GalleryImageEngine() {
    }

    public static GalleryImageEngine getInstance() {
        return INSTANCE;
    }

    private static RequestCreator request(String url) {
        Uri uri = url.contains("://") ? Uri.parse(url) : Uri.fromFile(new File(url));
        return Picasso.get().load(uri).tag(TAG);
    }

    @Override
    public void loadImage(Context context, String url, ImageView imageView) {
        // An empty or null url starts no request and leaves the view as it is.
        if (TextUtils.isEmpty(url)) return;
        request(url).into(imageView);
    }

    @Override
    public void loadImage(Context context, ImageView imageView, String url, int maxWidth, int maxHeight) {
        if (TextUtils.isEmpty(url)) return;
        // Scales down to fit within the given bounds but never enlarges a smaller image.
        request(url).resize(maxWidth, maxHeight).onlyScaleDown().centerInside().into(imageView);
    }

    @Override
    public void loadAlbumCover(Context context, String url, ImageView imageView) {
        if (TextUtils.isEmpty(url)) return;
        // fit waits for the view's measured size, and centerCrop fills it by cropping the
        // overflow.
        request(url).fit().centerCrop().into(imageView);
    }

    @Override
    public void loadGridImage(Context context, String url, ImageView imageView) {
        if (TextUtils.isEmpty(url)) return;
        request(url).fit().centerCrop().into(imageView);
    }

    @Override
    public void pauseRequests(Context context) {
        Picasso.get().pauseTag(TAG);
    }

    @Override
    public void resumeRequests(Context context) {
        Picasso.get().resumeTag(TAG);
    }
}
