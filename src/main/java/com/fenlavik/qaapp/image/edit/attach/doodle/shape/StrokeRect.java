/*
 * Outlined rectangle with corners at the touch start and the current point. It is normalized so
 * that left is at most right and top is at most bottom in any drag direction, and drawn with
 * corners rounded by 5 pixels. onEnd builds an integer Region grown on each side by the stroke
 * width plus 10. Hit tests use that Region, so the inside counts as a hit as well as the area near
 * the edges.
 */
package com.fenlavik.qaapp.image.edit.attach.doodle.shape;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;

import com.fenlavik.qaapp.image.edit.attach.doodle.Doodle;
import com.fenlavik.qaapp.image.edit.util.DoodleHelper;

public class StrokeRect extends Doodle {

    //当前绘制的矩形。
    private RectF mRectF;
    //超出区间也能捕捉到手势的区间。
    private Region mOuter;

    public StrokeRect(float startX, float startY, int color) {
        super(startX, startY, color);
        mRectF = new RectF(startX, startY, startX, startY);
    }

    @Override
    protected void drawShape(Canvas canvas, Paint doodlePaint) {
        //画边框。
        canvas.drawRoundRect(mRectF.left, mRectF.top, mRectF.right, mRectF.bottom, 5f, 5f, doodlePaint);
    }

    @Override
    public void onMove(float endX, float endY) {
        float left = Math.min(endX, mStartX);
        float top = Math.min(endY, mStartY);
        float right = Math.max(endX, mStartX);
        float bottom = Math.max(endY, mStartY);
        // onEnd does not update the rectangle, so the Region follows the last onMove rather than
        // the final end point.
        mRectF = new RectF(left, top, right, bottom);
    }

    @Override
    protected boolean isContained(float x, float y) {
        return DoodleHelper.isContained(mOuter, x, y);
    }

    //稍微离开边框也可以捕捉到。宽度为10。
    private static final float OUTER_OFFSET = 10;

    @Override
    public void onEnd(float endX, float endY) {
        super.onEnd(endX, endY);

        /*
            创建外沿的区域：四周各扩展画笔宽度与OUTER_OFFSET。
         */
        mOuter = new Region(new Rect(
                (int) (mRectF.left - mWidth - OUTER_OFFSET - 0.5F),
                (int) (mRectF.top - mWidth - OUTER_OFFSET - 0.5F),
                (int) (mRectF.right + mWidth + OUTER_OFFSET + 0.5F),
                (int) (mRectF.bottom + mWidth + OUTER_OFFSET + 0.5F)
        ));
    }
}
