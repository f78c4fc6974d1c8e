/*
 * Glide bitmap transformation that crops the source to a fixed aspect ratio at full source width
 * and draws it with rounded corners, optionally keeping chosen corners square. transform takes a
 * pooled or new ARGB_8888 bitmap, paints it through a clamped shader shifted onto the vertically
 * centered slice, then repaints any excepted corners. Radius, ratio and corner flags feed both
 * equals and the disk cache key, so two instances set up alike share cached results.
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

/**
 * {@link Glide} 圆角剪切效果，按宽高比裁剪且保证宽度不变，ID + radius + 宽高比 + 圆角设置 作为缓存 key
 */
public class TopHalfKeepWidthCornerTransform implements Transformation<Bitmap> {

	private static final String ID = "TopHalfKeepWidthCornerTransform";
	/**
	 * CHARSET comes from Glide's Key through Transformation; the bytes are built once and begin
	 * every disk cache key.
	 */
	private static final byte[] ID_BYTES = ID.getBytes(CHARSET);

	/**
	 * Glide's shared pool, used to reuse an output bitmap and to take it back when the returned
	 * resource is released.
	 */
	private BitmapPool mBitmapPool;
	/**
	 * Must be non-zero, since transform divides by it.
	 */
	private int ratioWidth;
	private int ratioHeight;
	/**
	 * Radius in output pixels; transform rescales it to bitmap pixels on each call.
	 */
	private float radius;

	/**
	 * When true, the matching corner is repainted as a radius-sized square so it stays sharp.
	 */
	private boolean exceptLeftTop;
	private boolean exceptRightTop;
	private boolean exceptLeftBottom;
	private boolean exceptRightBottom;

	/**
	 * @param exceptLeftTop true 不给左上角设置圆角
	 * @param exceptRightTop true 不给右上角设置圆角
	 * @param exceptLeftBottom true 不给左下角设置圆角
	 * @param exceptRightBottom true 不给右下角设置圆角
	 */
	public void setExceptCorner(boolean exceptLeftTop, boolean exceptRightTop, boolean exceptLeftBottom, boolean exceptRightBottom) {
		this.exceptLeftTop = exceptLeftTop;
		this.exceptRightTop = exceptRightTop;
		this.exceptLeftBottom = exceptLeftBottom;
		this.exceptRightBottom = exceptRightBottom;
	}

	public TopHalfKeepWidthCornerTransform(Context context, int ratioWidth, int ratioHeight, float radius) {
		mBitmapPool = Glide.get(context).getBitmapPool();
		this.ratioWidth = ratioWidth;
		this.ratioHeight = ratioHeight;
		this.radius = radius;
	}

	@Override
	public Resource<Bitmap> transform(Context context, Resource<Bitmap> resource, int outWidth, int outHeight) {
		Bitmap source = resource.get();
		int width = source.getWidth();
		// Width is kept and height follows the ratio with integer division, e.g. width 1080 at
		// 16:9 gives 1080 * 9 / 16 = 607.
		int height = source.getWidth() * ratioHeight / ratioWidth;
		// Scales the radius from output pixels to bitmap pixels. With width 1080, height 607 and
		// outWidth 360, the output height is 202, so the factor is about 3.0. The scaled value is
		// local, so the field keeps its original radius across calls.
		float radius = this.radius * ((float) height / ((int) (1.0f * outWidth * height / width)));

		// The pool returns null when no matching bitmap is free, so a new one is allocated.
		Bitmap bitmap = mBitmapPool.get(width, height, Bitmap.Config.ARGB_8888);
		if (bitmap == null) {
			bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		}

		Canvas canvas = new Canvas(bitmap);
		Paint paint = new Paint();
		BitmapShader shader = new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);

		// left is always 0 because width equals the source width; top centers the crop, e.g. a
		// 1080x1920 source with height 607 gives top 656. A source shorter than the crop makes top
		// negative, and CLAMP repeats its edge pixels.
		int left = (source.getWidth() - width) / 2;
		int top = (source.getHeight() - height) / 2;
		if (left != 0 || top != 0) {
			Matrix m = new Matrix();
			m.setTranslate(-left, -top);
			shader.setLocalMatrix(m);
		}

		paint.setShader(shader);
		paint.setAntiAlias(true);

		// 利用 canvas 绘制圆角矩形
		RectF rectF = new RectF(0f, 0f, canvas.getWidth(), canvas.getHeight());
		// 第二，三个参数分别是x, y方向上的圆角半径
		canvas.drawRoundRect(rectF, radius, radius, paint);

		// Each square is drawn with the same shader over the rounded corner, putting back the
		// image pixels the arc cut away.
		if (exceptLeftTop) {
			canvas.drawRect(0f, 0f, radius, radius, paint);
		}

		if (exceptRightTop) {
			canvas.drawRect(canvas.getWidth() - radius, 0f, canvas.getWidth(), radius, paint);
		}

		if (exceptLeftBottom) {
			canvas.drawRect(0f, canvas.getHeight() - radius, radius, canvas.getHeight(), paint);
		}

		if (exceptRightBottom) {
			canvas.drawRect(canvas.getWidth() - radius, canvas.getHeight() - radius, canvas.getWidth(), canvas.getHeight(), paint);
		}

		// Wrapping with the pool lets Glide return the bitmap to it on release.
		return BitmapResource.obtain(bitmap, mBitmapPool);
	}

	@Override
	public void updateDiskCacheKey(MessageDigest messageDigest) {
		messageDigest.update(ID_BYTES);
		// ID, the radius truncated to int, the ratio and the corner flags feed the disk cache key.
		messageDigest.update(ByteBuffer.allocate(Integer.SIZE / Byte.SIZE * 3 + 4)
				.putInt((int) radius).putInt(ratioWidth).putInt(ratioHeight)
				.put((byte) (exceptLeftTop ? 1 : 0)).put((byte) (exceptRightTop ? 1 : 0))
				.put((byte) (exceptLeftBottom ? 1 : 0)).put((byte) (exceptRightBottom ? 1 : 0))
				.array());
	}

	/**
	 * Pool identity is part of equality as well.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		TopHalfKeepWidthCornerTransform that = (TopHalfKeepWidthCornerTransform) o;
		return ratioWidth == that.ratioWidth &&
				ratioHeight == that.ratioHeight &&
				Float.compare(that.radius, radius) == 0 &&
				exceptLeftTop == that.exceptLeftTop &&
				exceptRightTop == that.exceptRightTop &&
				exceptLeftBottom == that.exceptLeftBottom &&
				exceptRightBottom == that.exceptRightBottom &&
				Objects.equals(mBitmapPool, that.mBitmapPool);
	}

	@Override
	public int hashCode() {
		// Only ID and radius are hashed; equal instances still share a hash because equals also
		// requires the same radius.
		return Util.hashCode(ID.hashCode(), Util.hashCode(radius));
	}
}
