package com.fenlavik.qaapp.image.glide;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapResource;
import com.bumptech.glide.util.Util;

import java.nio.ByteBuffer;
import java.security.MessageDigest;

/**
 * Rounds all four corners of the decoded bitmap, keeping its size and aspect. The radius is given
 * in view units and scaled to bitmap pixels.
 */
public class CornerTransform implements Transformation<Bitmap> {

    private static final String ID = "CornerTransform";
    /**
     * CHARSET comes from Glide's Key interface; these bytes start the disk cache key.
     */
    private static final byte[] ID_BYTES = ID.getBytes(CHARSET);

    private final float radius;
    private BitmapPool mBitmapPool;

    public CornerTransform(Context context, float radius) {
        mBitmapPool = Glide.get(context).getBitmapPool();
        this.radius = radius;
    }

    @Override
    public Resource<Bitmap> transform(Context context, Resource<Bitmap> resource, int outWidth, int outHeight) {
        Bitmap bitmap = resource.get();
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        // Shown at outWidth wide, the bitmap is scaled by outWidth / w, so a view-side radius is
        // w / outWidth bitmap pixels. E.g. a 600 px bitmap shown 200 px wide with radius 6 gives 18.
        float bitmapRadius = outWidth > 0 ? radius * w / outWidth : radius;

        // A pool miss may give null, so a fresh bitmap of the same size is allocated.
        Bitmap source = mBitmapPool.get(w, h, Bitmap.Config.ARGB_8888);
        if (source == null) {
            source = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        }
        drawRoundRect(bitmap, source, bitmapRadius);
        // The result goes back to the pool when Glide releases the resource. The input resource is
        // left to Glide.
        return BitmapResource.obtain(source, mBitmapPool);
    }

    /**
     * A new bitmap of the same size with all corners rounded by radius bitmap pixels.
     */
    public static Bitmap getCornerBitmap(Bitmap bitmap, float radius) {
        Bitmap result = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        drawRoundRect(bitmap, result, radius);
        return result;
    }

    private static void drawRoundRect(Bitmap bitmap, Bitmap target, float radius) {
        // A pooled bitmap may hold old pixels, so it is cleared before drawing.
        target.eraseColor(0);
        Canvas canvas = new Canvas(target);
        Paint paint = new Paint();
        paint.setShader(new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        paint.setAntiAlias(true);
        RectF rect = new RectF(0f, 0f, target.getWidth(), target.getHeight());
        // The shader is not scaled, so the target must be the bitmap's own size. Both callers
        // create it that way.
        canvas.drawRoundRect(rect, radius, radius, paint);
    }

    @Override
    public void updateDiskCacheKey(MessageDigest messageDigest) {
        messageDigest.update(ID_BYTES);
        // The radius's 4 float bytes make transforms with different radii cache separately.
        messageDigest.update(ByteBuffer.allocate(4).putFloat(radius).array());
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Requires an exact class match, so a subclass with the same radius never equals a plain
        // CornerTransform.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        CornerTransform that = (CornerTransform) o;
        return Float.compare(that.radius, radius) == 0;
    }

    @Override
    public int hashCode() {
        // Built from the same radius that equals compares, so equal transforms hash alike.
        return Util.hashCode(ID.hashCode(), Util.hashCode(radius));
    }
}
