/*
 * Draws the input bitmap through a shader onto a transparent ARGB_8888 bitmap of the same size,
 * clipped to a rounded rectangle. It then paints the excepted corners back as full squares. The
 * radius is scaled from view units to bitmap pixels using the target width. The corner flags take
 * part in the cache key and equality, so set them before the transform is used in a request.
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
import com.bumptech.glide.util.Util;

import java.nio.ByteBuffer;
import java.security.MessageDigest;

/**
 * Rounds the corners of the decoded bitmap, keeping its aspect, with chosen corners drawn back
 * square; GlideEngine excepts the top two so only the bottom half is rounded. The radius is given
 * in view units.
 */
public class BottomHalfCornerTransform implements Transformation<Bitmap> {

    private static final String ID = "BottomHalfCornerTransform";
    /**
     * CHARSET comes from Glide's Key interface, which Transformation extends.
     */
    private static final byte[] ID_BYTES = ID.getBytes(CHARSET);

    private final float radius;
    /**
     * Taken from Glide for the given context. It supplies the output bitmap and receives it back
     * when the returned resource is recycled.
     */
    private BitmapPool mBitmapPool;

    private boolean exceptLeftTop;
    private boolean exceptRightTop;
    private boolean exceptLeftBottom;
    private boolean exceptRightBottom;

    /**
     * Mutable after construction; changing the flags changes the disk cache key and equality of
     * this instance.
     */
    public void setExceptCorner(boolean exceptLeftTop, boolean exceptRightTop, boolean exceptLeftBottom, boolean exceptRightBottom) {
        this.exceptLeftTop = exceptLeftTop;
        this.exceptRightTop = exceptRightTop;
        this.exceptLeftBottom = exceptLeftBottom;
        this.exceptRightBottom = exceptRightBottom;
    }

    public BottomHalfCornerTransform(Context context, float radius) {
        mBitmapPool = Glide.get(context).getBitmapPool();
        this.radius = radius;
    }

    @Override
    public Resource<Bitmap> transform(Context context, Resource<Bitmap> resource, int outWidth, int outHeight) {
        Bitmap bitmap = resource.get();
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        // scale the radius from view size to bitmap size
        float r = outWidth > 0 ? radius * w / outWidth : radius;

        // Reuses a pooled bitmap of the same size when one exists and allocates otherwise.
        Bitmap source = mBitmapPool.get(w, h, Bitmap.Config.ARGB_8888);
        if (source == null) {
            source = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        }
        // A pooled bitmap can hold old pixels. Clearing it keeps the area outside the rounded
        // shape transparent.
        source.eraseColor(0);
        Canvas canvas = new Canvas(source);

        Paint paint = new Paint();
        paint.setShader(new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        paint.setAntiAlias(true);
        RectF rect = new RectF(0f, 0f, canvas.getWidth(), canvas.getHeight());
        // The CLAMP shader maps the source 1:1 onto the same-sized canvas, so the rounded
        // rectangle shows the image unscaled.
        canvas.drawRoundRect(rect, r, r, paint);

        // Each excepted corner repaints an r by r square from the same shader. That covers the arc
        // with the original pixels, so the corner looks square.
        if (exceptLeftTop) {
            canvas.drawRect(0, 0, r, r, paint);
        }
        if (exceptRightTop) {
            canvas.drawRect(canvas.getWidth() - r, 0, canvas.getWidth(), r, paint);
        }
        if (exceptLeftBottom) {
            canvas.drawRect(0, canvas.getHeight() - r, r, canvas.getHeight(), paint);
        }
        if (exceptRightBottom) {
            canvas.drawRect(canvas.getWidth() - r, canvas.getHeight() - r, canvas.getWidth(), canvas.getHeight(), paint);
        }

        // Glide releases the input resource itself when a transform returns a different one.
        return BitmapResource.obtain(source, mBitmapPool);
    }

    @Override
    public void updateDiskCacheKey(MessageDigest messageDigest) {
        messageDigest.update(ID_BYTES);
        // The radius goes in as four float bytes and the flags as four 0/1 bytes. Transforms that
        // differ in radius or in any corner get separate disk cache entries.
        messageDigest.update(ByteBuffer.allocate(4).putFloat(radius).array());
        messageDigest.update(new byte[]{(byte) (exceptLeftTop ? 1 : 0), (byte) (exceptRightTop ? 1 : 0),
                (byte) (exceptLeftBottom ? 1 : 0), (byte) (exceptRightBottom ? 1 : 0)});
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        BottomHalfCornerTransform that = (BottomHalfCornerTransform) o;
        return Float.compare(that.radius, radius) == 0 && exceptLeftTop == that.exceptLeftTop && exceptRightTop == that.exceptRightTop && exceptLeftBottom == that.exceptLeftBottom && exceptRightBottom == that.exceptRightBottom;
    }

    @Override
    public int hashCode() {
        // Leaves out the flags. Objects equal under equals still hash alike, because the flags
        // only add inequality.
        return Util.hashCode(ID.hashCode(), Util.hashCode(radius));
    }
}
