package com.melnovio.svpn;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.ImageView;

import androidx.core.util.Consumer;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Region icons and images of the screens, through the shared Picasso singleton.
 */
public final class ImageLoader {

    private ImageLoader() {
    }

    public static void loadPlaceholder(ImageView imageView) {
        imageView.setImageResource(R.drawable.ic_smart_location);
    }

    /**
     * A local icon wins over the URL; without one the URL is loaded, falling back to the default
     * region icon when asked to.
     */
    public static void loadUrlWithFallback(ImageView imageView, String url, int iconRes, boolean useDefault) {
        if (iconRes != 0) {
            imageView.setImageResource(iconRes);
        } else if (!TextUtils.isEmpty(url)) {
            if (useDefault) {
                Picasso.get().load(url).placeholder(R.drawable.default_region).error(R.drawable.default_region).into(imageView);
            } else {
                Picasso.get().load(url).into(imageView);
            }
        } else if (useDefault) {
            imageView.setImageResource(R.drawable.default_region);
        }
    }

    public static void loadUrlWithIcon(ImageView imageView, String url, int iconRes) {
        if (iconRes != 0) {
            imageView.setImageResource(iconRes);
        } else {
            loadUrl(imageView, url);
        }
    }

    public static void loadUrl(ImageView imageView, String url) {
        if (!TextUtils.isEmpty(url)) {
            Picasso.get().load(url).into(imageView);
        }
    }

    public static void loadResource(ImageView imageView, int resId) {
        imageView.setImageResource(resId);
    }

    /**
     * Hands the bitmap to the callback on the main thread, or null when the load fails or takes
     * longer than timeoutMs.
     */
    public static void loadBitmap(String url, long timeoutMs, Consumer<Bitmap> callback) {
        Handler handler = new Handler(Looper.getMainLooper());
        AtomicBoolean delivered = new AtomicBoolean(false);
        Target target = new Target() {
            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                if (delivered.compareAndSet(false, true)) callback.accept(bitmap);
            }

            @Override
            public void onBitmapFailed(Exception e, Drawable errorDrawable) {
                if (delivered.compareAndSet(false, true)) callback.accept(null);
            }

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {
            }
        };
        // The delayed runnable also keeps the target reachable; Picasso holds it weakly.
        handler.postDelayed(() -> target.onBitmapFailed(null, null), timeoutMs);
        handler.post(() -> Picasso.get().load(url).into(target));
    }
}
