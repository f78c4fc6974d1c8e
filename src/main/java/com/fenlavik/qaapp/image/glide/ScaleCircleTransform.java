/*
 * Scales a bitmap to a fixed size-by-size square and masks it to a circle, for use as a Glide
 * transformation. The source is stretched to the square, drawn onto a circle with SRC_IN, and the
 * new bitmap is returned wrapped for Glide's pool. Its cache identity comes from its ID and size.
 */
package com.fenlavik.qaapp.image.glide;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapResource;
import com.bumptech.glide.util.Util;

import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.util.Objects;

public class ScaleCircleTransform implements Transformation<Bitmap> {

    /**
     * ID_BYTES and size together form the disk cache key.
     */
    private static final String ID = "ScaleCircleTransform";
    private static final byte[] ID_BYTES = ID.getBytes(CHARSET);
    private BitmapPool mBitmapPool;
    private int size;

    public ScaleCircleTransform(Context context, int size) {
        mBitmapPool = Glide.get(context).getBitmapPool();
        this.size = size;
    }

    @Override
    public Resource<Bitmap> transform(Context context, Resource<Bitmap> resource, int outWidth, int outHeight) {
        Bitmap source = resource.get();
        int w = source.getWidth();
        int h = source.getHeight();

        int targetWidth = size;
        int targetHeight = size;
        Matrix matrix = new Matrix();
        // The scale is non-uniform, so the aspect ratio is not kept. For example, a 400x200 source
        // with a size of 100 is scaled by 0.25 and 0.5, giving 100x100.
        matrix.postScale(targetWidth * 1.0f / w, targetHeight * 1.0f / h);
        Bitmap temp = Bitmap.createBitmap(source, 0, 0, w, h, matrix, true);
        Bitmap result = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        // The circle must be drawn first because SRC_IN keeps the bitmap's pixels only where the
        // destination already has alpha, inside the circle.
        canvas.drawCircle(size * 1.0F / 2, size * 1.0F / 2, size * 1.0F / 2, paint);

        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

        canvas.drawBitmap(temp, 0, 0, paint);
        // createBitmap can return the source itself, so temp is recycled only when it is a new
        // copy; the source belongs to Glide's resource.
        if (temp != source) {
            temp.recycle();
        }

        return BitmapResource.obtain(result, mBitmapPool);
    }

    @Override
    public void updateDiskCacheKey(MessageDigest messageDigest) {
        messageDigest.update(ID_BYTES);
        messageDigest.update(ByteBuffer.allocate(4).putInt(size).array());
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        ScaleCircleTransform that = (ScaleCircleTransform) o;
        // Glide's memory cache compares transformations with equals and hashCode; size takes part
        // in both.
        return Float.compare(that.size, size) == 0 && Objects.equals(mBitmapPool, that.mBitmapPool);
    }

    @Override
    public int hashCode() {
        return Util.hashCode(ID.hashCode(), Util.hashCode(size));
    }
}
