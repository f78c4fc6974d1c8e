/*
 * Turns a decoded bitmap into a round avatar for Glide. transform crops a square as wide as the
 * source's shorter edge, paints it through a shader shifted to the source's centre into a pooled
 * or new ARGB_8888 bitmap, then strokes a white ring just inside the circle. The output size
 * depends only on the source, since outWidth and outHeight are not read. The transform has no
 * parameters, so every instance is equal, hashes to the ID and writes only the ID to the disk
 * cache key.
 */
package com.fenlavik.qaapp.image.glide;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapResource;

import java.security.MessageDigest;

/**
 * Cuts the largest centered circle out of the bitmap and decorates it with a thin white ring.
 */
public class DecoratedCircleTransform implements Transformation<Bitmap> {

    /**
     * The ID feeds both the disk cache key and hashCode, so changing it changes every cache key
     * this transform produces.
     */
    private static final String ID = "DecoratedCircleTransform";
    private static final byte[] ID_BYTES = ID.getBytes(CHARSET);

    /** Ring width as a share of the diameter, e.g. 0.03 of a 200 px avatar is 6 px. */
    private static final float RING_RATIO = 0.03f;

    /**
     * The pool supplies the output bitmap and takes it back through the BitmapResource that
     * transform returns.
     */
    private BitmapPool mBitmapPool;

    public DecoratedCircleTransform(Context context) {
        mBitmapPool = Glide.get(context).getBitmapPool();
    }

    @Override
    public Resource<Bitmap> transform(Context context, Resource<Bitmap> resource, int outWidth, int outHeight) {
        Bitmap source = resource.get();
        // Side of the square crop, e.g. a 300×200 source gives 200.
        int size = Math.min(source.getWidth(), source.getHeight());

        Bitmap result = mBitmapPool.get(size, size, Bitmap.Config.ARGB_8888);
        if (result == null) {
            result = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        }
        // Clearing leaves the area outside the circle transparent, whatever pixels a pooled bitmap
        // still held.
        result.eraseColor(0);
        Canvas canvas = new Canvas(result);

        BitmapShader shader = new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        // Centers the square on the source, e.g. 300×200 shifts left by 50.
        Matrix matrix = new Matrix();
        matrix.setTranslate(-(source.getWidth() - size) / 2f, -(source.getHeight() - size) / 2f);
        shader.setLocalMatrix(matrix);

        Paint paint = new Paint();
        paint.setShader(shader);
        paint.setAntiAlias(true);
        float radius = size / 2f;
        canvas.drawCircle(radius, radius, radius, paint);

        // At least 1 px, so small avatars keep a visible ring: 20 px × 0.03 is 0.6, raised to 1.
        float ringWidth = Math.max(1f, size * RING_RATIO);
        Paint ringPaint = new Paint();
        ringPaint.setAntiAlias(true);
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(ringWidth);
        ringPaint.setColor(Color.WHITE);
        // A stroke is centred on its path, so insetting the radius by half the width keeps the
        // ring inside the bitmap: size 200 and width 6 give radius 97 and a ring from 94 to 100.
        canvas.drawCircle(radius, radius, radius - ringWidth / 2f, ringPaint);

        return BitmapResource.obtain(result, mBitmapPool);
    }

    @Override
    public void updateDiskCacheKey(MessageDigest messageDigest) {
        messageDigest.update(ID_BYTES);
    }

    @Override
    public boolean equals(Object o) {
        // Any two instances are equal, which matches the constant hashCode and cache key.
        return o != null && getClass() == o.getClass();
    }

    @Override
    public int hashCode() {
        return ID.hashCode();
    }
}
