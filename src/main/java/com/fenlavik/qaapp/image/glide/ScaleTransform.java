/*
 * Stretches a bitmap to exactly size by size as a Glide transformation, with cache identity taken
 * from its ID and size. Unlike the circle variant, it returns the scaled bitmap directly and
 * applies no mask.
 */
package com.fenlavik.qaapp.image.glide;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapResource;
import com.bumptech.glide.util.Util;

import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.util.Objects;

public class ScaleTransform implements Transformation<Bitmap> {

    private static final String ID = "ScaleTransform";
    private static final byte[] ID_BYTES = ID.getBytes(CHARSET);
    private BitmapPool mBitmapPool;
    private int size;

    public ScaleTransform(Context context, int size) {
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
        matrix.postScale(targetWidth * 1.0f / w, targetHeight * 1.0f / h);
        // filter=true enables bilinear filtering. When size already matches both sides, the matrix
        // is the identity and createBitmap can return the source unchanged.
        Bitmap temp = Bitmap.createBitmap(source, 0, 0, w, h, matrix, true);
        return BitmapResource.obtain(temp, mBitmapPool);
    }

    @Override
    public void updateDiskCacheKey(MessageDigest messageDigest) {
        // The key holds ID_BYTES plus size as four big-endian bytes, so transforms with different
        // sizes have different disk cache entries.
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
        ScaleTransform that = (ScaleTransform) o;
        return Float.compare(that.size, size) == 0 && Objects.equals(mBitmapPool, that.mBitmapPool);
    }

    @Override
    public int hashCode() {
        return Util.hashCode(ID.hashCode(), Util.hashCode(size));
    }
}
