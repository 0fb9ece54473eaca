/*
 * Crops the incoming bitmap to its centred square, then paints that square through an antialiased
 * shader as a circle on a new bitmap, which it returns. key() gives the fixed cache key that tells
 * this transformation's output apart.
 */
package com.melnovio.common.widget;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;

import com.squareup.picasso.Transformation;

public class CircleTransformation implements Transformation {
    @Override
    public Bitmap transform(Bitmap source) {
        int size = Math.min(source.getWidth(), source.getHeight());
        // Offsets centre the crop: a 200x100 source gives size 100, x 50 and y 0.
        int x = (source.getWidth() - size) / 2;
        int y = (source.getHeight() - size) / 2;
        Bitmap squared = Bitmap.createBitmap(source, x, y, size, size);
        // createBitmap may return the source itself when the crop covers all of it, so the source
        // is recycled here only when a copy was made; the recycle of squared below covers the
        // other case.
        if (squared != source) {
            source.recycle();
        }
        Bitmap bitmap = Bitmap.createBitmap(size, size, squared.getConfig());
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        BitmapShader shader = new BitmapShader(squared, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        paint.setShader(shader);
        paint.setAntiAlias(true);
        float r = size / 2f;
        // The radius is two pixels less than half the size, which leaves a small transparent
        // margin inside the square.
        canvas.drawCircle(r, r, r - 2, paint);
        squared.recycle();
        return bitmap;
    }
    @Override
    public String key() {
        return "circle";
    }
}
