/*
 * Places a bitmap on the editing view as a movable sticker and keeps one Matrix that maps its
 * local coordinates, where the bitmap sits at (0,0), into view coordinates. initGraphics builds
 * the padded touch rectangle, the outline path and the envelope rectangles in local space, then
 * centers the bitmap in the view. draw and drawOnSelected concat the matrix, so all of these
 * follow each move, scale or rotation. Each post* call updates the matrix and then its inverse,
 * which contains uses to map touches back into local space.
 */
package com.fenlavik.qaapp.image.edit.attach.sticker;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Region;

import com.fenlavik.qaapp.image.edit.attach.Attachment;
import com.fenlavik.qaapp.image.edit.common.PaintStore;
import com.fenlavik.qaapp.image.edit.util.StickerEnvelopeHelper;

import java.util.ArrayList;
import java.util.List;

/***
 * 스티커 기본, 비트맵 붙이기
 *
 */

public class Sticker extends Attachment {

    /**
     * Outline of the rectangle (0,0)-(width,height) in local coordinates, taken from a Region.
     */
    Path mBitmapBoundary;

    RectF mBitmapRect;

    /**
     * Pivot for postScale and postRotate in view coordinates; it stays 0 until set, so until then
     * scaling and rotation turn around the view origin.
     */
    float mCenterX;

    float mCenterY;

    List<RectF> mEnvelopeRects = new ArrayList<RectF>();

    Matrix mTransform = new Matrix();

    /**
     * Kept equal to the inverse of mTransform after every post* call.
     */
    Matrix mInvertedTransform = new Matrix();

    private Bitmap mBitmap;

    private PaintStore mPaintStore = PaintStore.getInstance();

    public Sticker(Bitmap aBitmap, float aViewWidth, float aViewHeight) {
        initGraphics(aBitmap, aViewWidth, aViewHeight);
    }

    void initGraphics(Bitmap aBitmap, float aViewWidth, float aViewHeight) {
        // A null bitmap leaves every geometry field unset and applies no centering; TextSticker
        // relies on this so it can run initGraphics itself later.
        if (aBitmap == null) {
            return;
        }

        mBitmap = aBitmap;

        // For a 100x50 bitmap, the touch rectangle below spans (-20,-18) to (120,70) in local
        // coordinates.
        int lBitmapWidth = mBitmap.getWidth();
        int lBitmapHeight = mBitmap.getHeight();

        // 비트맵 주변의 핸들 영역까지 터치 범위에 포함
        mBitmapRect = new RectF(-20.0F, -18.0F,
                lBitmapWidth + 10.0F + 6.0F + 4.0F,
                10.0F + lBitmapHeight + 6.0F + 4.0F);

        Region lRegion = new Region();
        lRegion.set(0, 0, lBitmapWidth, lBitmapHeight);
        mBitmapBoundary = new Path();
        lRegion.getBoundaryPath(mBitmapBoundary);

        mEnvelopeRects = StickerEnvelopeHelper.getEdgeRectFs(lBitmapWidth, lBitmapHeight);

        // Float division keeps half pixels: a 200x100 bitmap in a 1080x1920 view is shifted by
        // (440, 910), so its middle lands on the view center.
        float lTranslateX = (aViewWidth / 2 - lBitmapWidth / 2.0F);
        float lTranslateY = (aViewHeight / 2 - lBitmapHeight / 2.0F);
        // Goes through postTranslate so the inverse matrix is refreshed together with the move.
        postTranslate(lTranslateX, lTranslateY);
    }

    @Override
    public void draw(Canvas aCanvas) {
        aCanvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
        // save/restore confines the concat to this sticker, so later drawing on the same canvas is
        // unaffected.
        aCanvas.save();
        aCanvas.concat(mTransform);
        aCanvas.drawBitmap(mBitmap, 0, 0, mPaintStore.getStickerPaint());
        aCanvas.restore();
    }

    @Override
    public void drawOnSelected(Canvas aCanvas) {
        aCanvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
        aCanvas.save();
        aCanvas.concat(mTransform);
        // Envelope rectangles are in local coordinates, so drawing them after the concat makes
        // them turn and scale with the bitmap.
        for (RectF rrect : mEnvelopeRects) {
            aCanvas.drawRect(rrect, mPaintStore.getStickerEnvelopePaint());
        }
        aCanvas.restore();
    }

    @Override
    public boolean contains(float aX, float aY) {
        float[] lPoints = new float[2];
        float[] lDstPoints = new float[] {aX, aY};
        // Maps the view point back into local coordinates, so a rotated or scaled sticker can be
        // tested against its unrotated padded rectangle.
        mInvertedTransform.mapPoints(lPoints, lDstPoints);
        return mBitmapRect.contains(lPoints[0], lPoints[1]);
    }

    public void postTranslate(float aDeltaX, float aDeltaY) {
        if (aDeltaX == 0 && aDeltaY == 0) {
            return;
        }
        mTransform.postTranslate(aDeltaX, aDeltaY);
        // Inverting after every change keeps contains in step with what draw shows.
        mTransform.invert(mInvertedTransform);
    }

    public void postScale(float aScaleFactor) {
        // A zero factor would collapse the matrix so it could not be inverted, so it is ignored.
        if (aScaleFactor == 0) {
            return;
        }
        mTransform.postScale(aScaleFactor, aScaleFactor,
                mCenterX, mCenterY);
        mTransform.invert(mInvertedTransform);
    }

    public void postRotate(float aDegrees) {
        if (aDegrees == 0) {
            return;
        }
        mTransform.postRotate(aDegrees, mCenterX, mCenterY);
        mTransform.invert(mInvertedTransform);
    }

    public float getCenterX() {
        return mCenterX;
    }

    public void setCenterX(float aCenterX) {
        mCenterX = aCenterX;
    }

    public float getCenterY() {
        return mCenterY;
    }

    public void setCenterY(float aCenterY) {
        mCenterY = aCenterY;
    }

    public Bitmap getBitmap() {
        return mBitmap;
    }

    /**
     * Replaces only the bitmap; the touch rectangle, outline and envelope stay sized for the
     * previous one.
     */
    public void setBitmap(Bitmap aBitmap) {
        mBitmap = aBitmap;
    }


}
