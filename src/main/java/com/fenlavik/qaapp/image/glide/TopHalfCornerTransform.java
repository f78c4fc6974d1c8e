/*
 * Rounds a bitmap's corners by painting it through a BitmapShader onto a same-sized pooled bitmap.
 * The radius is given in target pixels and is converted to bitmap pixels using outWidth. Corners
 * flagged through setExceptCorner are then overpainted with plain squares of the same shader,
 * which restores their sharp edges. The flags have to be set before Glide runs the transform
 * because transform and the cache keys read them.
 */
package com.fenlavik.qaapp.image.glide;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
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
import java.util.Objects;

public class TopHalfCornerTransform implements Transformation<Bitmap> {

    /**
     * Radius in output or view pixels, before it is scaled to the bitmap's own resolution.
     */
    private float radius;
    private static final String ID = "TopHalfCornerTransform";
    private static final byte[] ID_BYTES = ID.getBytes(CHARSET);
    private BitmapPool mBitmapPool;

    /**
     * When true, the matching corner is left square instead of rounded.
     */
    private boolean exceptLeftTop;
    private boolean exceptRightTop;
    private boolean exceptLeftBottom;
    private boolean exceptRightBottom;

    /**
     * Arguments are in the order left-top, right-top, left-bottom, right-bottom.
     */
    public void setExceptCorner(boolean exceptLeftTop, boolean exceptRightTop, boolean exceptLeftBottom, boolean exceptRightBottom) {
        this.exceptLeftTop = exceptLeftTop;
        this.exceptRightTop = exceptRightTop;
        this.exceptLeftBottom = exceptLeftBottom;
        this.exceptRightBottom = exceptRightBottom;
    }

    public TopHalfCornerTransform(Context context, float radius) {
        mBitmapPool = Glide.get(context).getBitmapPool();
        this.radius = radius;
    }

    @Override
    public Resource<Bitmap> transform(Context context, Resource<Bitmap> resource, int outWidth, int outHeight) {
        // targetHeight is the output height at outWidth with the bitmap's aspect ratio kept. For
        // example, outWidth 300 and a 600x400 bitmap give 200, so the radius becomes radius times
        // 400/200, which is twice its view-pixel value.
        int targetWidth = outWidth;
        Bitmap bitmap = resource.get();
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int targetHeight = (int) (targetWidth * 1.0f * h / w);
        // scale the radius from view size to bitmap size
        float radius = this.radius * (float) h / targetHeight;
        // The output has the input's own w by h size and not outWidth, so only the corner radius
        // reflects the target size.
        Bitmap source = mBitmapPool.get(w, h, Bitmap.Config.ARGB_8888);
        if (source == null) {
            source = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        }
        Canvas canvas = new Canvas(source);

        Paint paint = new Paint();
        // The canvas has the bitmap's size, so the shader maps the pixels one to one; CLAMP only
        // matters at the edges.
        BitmapShader shader = new BitmapShader( bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);

        int dx = (bitmap.getWidth() - w) / 2;
        int dy = (bitmap.getHeight() - h) / 2;

        if (dx != 0 || dy != 0) {
            Matrix matrix = new Matrix();
            matrix.setTranslate(-dx, -dy);
            shader.setLocalMatrix(matrix);
        }

        paint.setShader(shader);
        paint.setAntiAlias(true);
        RectF rect = new RectF(0f, 0f, canvas.getWidth(), canvas.getHeight());

        // Rounds all four corners first; the except branches below then square off some of them
        // again.
        canvas.drawRoundRect(rect, radius, radius, paint);

        // A radius-by-radius square drawn with the same shader paint brings back the original
        // pixels in that corner. For example, a radius of 24 fills a 24x24 square at the top left.
        if (exceptLeftTop) {
            canvas.drawRect(0, 0, radius, radius, paint);
        }

        if (exceptRightTop) {
            canvas.drawRect(canvas.getWidth() - radius, 0, canvas.getWidth(), radius, paint);
        }


        if (exceptLeftBottom) {
            canvas.drawRect(0, canvas.getHeight() - radius, radius, canvas.getHeight(), paint);
        }

        if (exceptRightBottom) {
            canvas.drawRect(canvas.getWidth() - radius, canvas.getHeight() - radius, canvas.getWidth(), canvas.getHeight(), paint);
        }

        // Wrapping with the pool lets Glide put the bitmap back into mBitmapPool when the resource
        // is released.
        return BitmapResource.obtain(source, mBitmapPool);
    }

    @Override
    public void updateDiskCacheKey(MessageDigest messageDigest) {
        messageDigest.update(ID_BYTES);
        // The key truncates radius to an int, so radii such as 8.2 and 8.7 share a disk cache
        // entry. The except flags are added to the key after it.
        messageDigest.update(ByteBuffer.allocate(4).putInt((int) radius).array());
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
        TopHalfCornerTransform that = (TopHalfCornerTransform) o;
        // Equality compares the radius, all four except flags and the pool, so transforms that
        // differ only in flags are separate memory cache entries.
        return Float.compare(that.radius, radius) == 0 && exceptLeftTop == that.exceptLeftTop && exceptRightTop == that.exceptRightTop && exceptLeftBottom == that.exceptLeftBottom && exceptRightBottom == that.exceptRightBottom && Objects.equals(mBitmapPool, that.mBitmapPool);
    }

    @Override
    public int hashCode() {
        // The hash uses only ID and radius, so transforms that differ only in flags share a hash
        // bucket and equals tells them apart.
        return Util.hashCode(ID.hashCode(), Util.hashCode(radius));
    }
}
