/*
 * Center-crops the input to the target size, then draws it through a shader onto a transparent
 * bitmap of that size, clipped to a rounded rectangle with the radius in pixels. Excepted corners
 * are painted back square. Because the cache key and hash use getId, a subclass that overrides it
 * gets its own cache entries.
 */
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
import com.bumptech.glide.load.resource.bitmap.TransformationUtils;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.util.Util;

import java.nio.ByteBuffer;
import java.security.MessageDigest;

/**
 * Crops the decoded bitmap to the target's box (center crop), then rounds its corners; chosen
 * corners can be drawn back square. Since the output has the view's size, the radius is used as
 * given.
 */
public class CenterCropCornerTransform implements Transformation<Bitmap> {

    /**
     * Key prefix for this class only; subclasses return their own through getId.
     */
    private static final String ID = "CenterCropCornerTransform";

    private final float radius;
    private BitmapPool mBitmapPool;

    private boolean exceptLeftTop;
    private boolean exceptRightTop;
    private boolean exceptLeftBottom;
    private boolean exceptRightBottom;

    public void setExceptCorner(boolean exceptLeftTop, boolean exceptRightTop, boolean exceptLeftBottom, boolean exceptRightBottom) {
        this.exceptLeftTop = exceptLeftTop;
        this.exceptRightTop = exceptRightTop;
        this.exceptLeftBottom = exceptLeftBottom;
        this.exceptRightBottom = exceptRightBottom;
    }

    public CenterCropCornerTransform(Context context, float radius) {
        mBitmapPool = Glide.get(context).getBitmapPool();
        this.radius = radius;
    }

    /**
     * Cache key prefix; each subclass gives its own.
     */
    protected String getId() {
        return ID;
    }

    @Override
    public Resource<Bitmap> transform(Context context, Resource<Bitmap> resource, int outWidth, int outHeight) {
        Bitmap bitmap = resource.get();
        // An unknown target size keeps the bitmap's own size on that side.
        int targetWidth = outWidth == Target.SIZE_ORIGINAL || outWidth <= 0 ? bitmap.getWidth() : outWidth;
        // Example: an original-size request on an 800 × 600 bitmap keeps 800 × 600.
        int targetHeight = outHeight == Target.SIZE_ORIGINAL || outHeight <= 0 ? bitmap.getHeight() : outHeight;
        // Scales to fill the box and crops the overflow. Example: 800 × 600 into 300 × 300 scales
        // by 0.5 to 400 × 300 and trims 50 px from each side.
        Bitmap cropped = TransformationUtils.centerCrop(mBitmapPool, bitmap, targetWidth, targetHeight);

        // Reuses a pooled bitmap of the target size when one exists and allocates otherwise.
        // eraseColor then clears any old pixels, so the area outside the rounded shape stays
        // transparent.
        Bitmap result = mBitmapPool.get(targetWidth, targetHeight, Bitmap.Config.ARGB_8888);
        if (result == null) {
            result = Bitmap.createBitmap(targetWidth, targetHeight, Bitmap.Config.ARGB_8888);
        }
        result.eraseColor(0);
        Canvas canvas = new Canvas(result);

        Paint paint = new Paint();
        paint.setShader(new BitmapShader(cropped, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        paint.setAntiAlias(true);
        RectF rect = new RectF(0f, 0f, targetWidth, targetHeight);
        // The output already has the target size, so the radius needs no scaling here.
        canvas.drawRoundRect(rect, radius, radius, paint);

        // Each excepted corner repaints a radius-sized square from the cropped image, covering the
        // arc so the corner looks square.
        if (exceptLeftTop) {
            canvas.drawRect(0, 0, radius, radius, paint);
        }
        if (exceptRightTop) {
            canvas.drawRect(targetWidth - radius, 0, targetWidth, radius, paint);
        }
        if (exceptLeftBottom) {
            canvas.drawRect(0, targetHeight - radius, radius, targetHeight, paint);
        }
        if (exceptRightBottom) {
            canvas.drawRect(targetWidth - radius, targetHeight - radius, targetWidth, targetHeight, paint);
        }

        // The intermediate crop goes back to the pool unless centerCrop returned the input itself.
        if (cropped != bitmap) {
            // centerCrop returns the input unchanged when it already fits, and that bitmap belongs
            // to the incoming resource. Only a newly made crop is handed back to the pool.
            mBitmapPool.put(cropped);
        }
        return BitmapResource.obtain(result, mBitmapPool);
    }

    @Override
    public void updateDiskCacheKey(MessageDigest messageDigest) {
        // Uses getId instead of ID, so a subclass with the same radius and corners caches
        // separately.
        messageDigest.update(getId().getBytes(CHARSET));
        messageDigest.update(ByteBuffer.allocate(4).putFloat(radius).array());
        messageDigest.update(new byte[]{(byte) (exceptLeftTop ? 1 : 0), (byte) (exceptRightTop ? 1 : 0),
                (byte) (exceptLeftBottom ? 1 : 0), (byte) (exceptRightBottom ? 1 : 0)});
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // The exact-class check means a subclass instance never equals a base-class instance with
        // the same settings, consistent with their distinct ids.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        CenterCropCornerTransform that = (CenterCropCornerTransform) o;
        return Float.compare(that.radius, radius) == 0 && exceptLeftTop == that.exceptLeftTop && exceptRightTop == that.exceptRightTop && exceptLeftBottom == that.exceptLeftBottom && exceptRightBottom == that.exceptRightBottom;
    }

    @Override
    public int hashCode() {
        return Util.hashCode(getId().hashCode(), Util.hashCode(radius));
    }
}
