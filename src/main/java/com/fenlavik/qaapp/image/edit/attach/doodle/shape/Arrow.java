/*
 * Closed arrow outline, rebuilt on every move from the start point to the current point. Four
 * control points lie on perpendiculars to the shaft. Points 0 and 3 sit 84% of the way along, and
 * points 1 and 2 sit 76% of the way along and farther out, forming the head. The path runs start,
 * 0, 1, tip, 2, 3 and then closes. A hit test checks two triangles: start with 0 and 3, and the
 * end with 1 and 2.
 */
package com.fenlavik.qaapp.image.edit.attach.doodle.shape;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

import com.fenlavik.qaapp.image.edit.attach.doodle.Doodle;
import com.fenlavik.qaapp.image.edit.util.DoodleHelper;

public class Arrow extends Doodle {

    private Path mSpine;
    private float mX0, mY0, mX1, mY1, mX2, mY2, mX3, mY3;
    private static final float ARROW_BIG_HEIGHT_PERCENT = 0.24F;
    private static final float ARROW_BIG_WIDTH_HEIGHT_PERCENT = 0.7F;
    private static final float ARROW_SMALL_HEIGHT_PERCENT = 0.16F;
    private static final float ARROW_SMALL_WIDTH_HEIGHT_PERCENT = 0.3F;

    public Arrow(float startX, float startY, int color) {
        super(startX, startY, color);
        mSpine = new Path();
        mSpine.moveTo(startX, startY);
    }

    @Override
    protected void drawShape(Canvas canvas, Paint doodlePaint) {
        canvas.drawPath(mSpine, doodlePaint);
    }

    /**
     * 判断点是否在箭头内，控点mX0, mY0, mX1, mY1, mX2, mY2, mX3, mY3随移动而变换。
     */
    @Override
    protected boolean isContained(float x, float y) {
        // This uses mEndX and mEndY, which only onEnd sets, together with the control points from
        // the last onMove.
        return inTriangle(x, y, mStartX, mStartY, mX0, mY0, mX3, mY3) ||
                inTriangle(x, y, mEndX, mEndY, mX1, mY1, mX2, mY2);
    }

    @Override
    public void onMove(float endX, float endY) {
        float length = DoodleHelper.calculateDistance(mStartX, mStartY, endX, endY);
        // A zero-length drag would divide by zero when computing sin and cos, so the previous path
        // and control points are kept.
        if (length == 0) return;
        float width0 = length * ARROW_BIG_HEIGHT_PERCENT * ARROW_BIG_WIDTH_HEIGHT_PERCENT;
        float width1 = length * ARROW_SMALL_HEIGHT_PERCENT * ARROW_SMALL_WIDTH_HEIGHT_PERCENT;
        float left0 = mStartX * ARROW_BIG_HEIGHT_PERCENT + endX * (1 - ARROW_BIG_HEIGHT_PERCENT);
        float top0 = mStartY * ARROW_BIG_HEIGHT_PERCENT + endY * (1 - ARROW_BIG_HEIGHT_PERCENT);
        float left1 = mStartX * ARROW_SMALL_HEIGHT_PERCENT + endX * (1 - ARROW_SMALL_HEIGHT_PERCENT);
        float top1 = mStartY * ARROW_SMALL_HEIGHT_PERCENT + endY * (1 - ARROW_SMALL_HEIGHT_PERCENT);
        float sin = (endY - mStartY) / length;
        float cos = (endX - mStartX) / length;
        // Example: start (0,0) and end (100,0) give width0 16.8, width1 4.8, sin 0 and cos 1. That
        // yields point 0 at (84,4.8), point 1 at (76,16.8), point 2 at (76,-16.8) and point 3 at
        // (84,-4.8).
        mX0 = left1 - width1 * sin;
        mY0 = top1 + width1 * cos;
        mX1 = left0 - width0 * sin;
        mY1 = top0 + width0 * cos;
        mX2 = left0 + width0 * sin;
        mY2 = top0 - width0 * cos;
        mX3 = left1 + width1 * sin;
        mY3 = top1 - width1 * cos;
        // A new Path replaces the old outline on each move instead of adding to it.
        mSpine = new Path();
        mSpine.moveTo(mStartX, mStartY);
        mSpine.lineTo(mX0, mY0);
        mSpine.lineTo(mX1, mY1);
        mSpine.lineTo(endX, endY);
        mSpine.lineTo(mX2, mY2);
        mSpine.lineTo(mX3, mY3);
        mSpine.close();
    }

    /**
     * 判断点(x, y)在线段(startX, startY)和(endX, endY)的哪边。
     * 1：线段上方。0：在线段。-1：线段下方。
     */
    private static final int ON_LINE = 0;
    private static final int ABOVE_LINE = 1;
    private static final int BELOW_LINE = -1;

    /**
     * Compares y with the line's y at x, or compares x when the line is vertical. For example, on
     * the line from (0,0) to (10,10), the point (2,5) is above because 5 > 2. inTriangle uses only
     * the sign.
     */
    private int getPositionToLine(float x, float y, float startX, float startY, float endX, float endY) {
        if (startX == endX) {
            if (x < startX) return ABOVE_LINE;
            if (x > startX) return BELOW_LINE;
            else return ON_LINE;
        }

        float compareY = startY + (x - startX) * (endY - startY) / (endX - startX);
        if (y > compareY) return ABOVE_LINE;
        if (y < compareY) return BELOW_LINE;
        else return ON_LINE;
    }

    /**
     * 判断点是否在三角形内。其实就是各边都在同一边时，证明在三角形内。
     */
    private boolean inTriangle(float x, float y, float x0, float y0, float x1, float y1, float x2, float y2) {
        // Each edge rejects the point when it and the opposite vertex fall on opposite sides. A
        // point lying on an edge gives a product of 0 and passes.
        if (getPositionToLine(x, y, x1, y1, x2, y2) * getPositionToLine(x0, y0, x1, y1, x2, y2) < 0)
            return false;
        if (getPositionToLine(x, y, x2, y2, x0, y0) * getPositionToLine(x1, y1, x2, y2, x0, y0) < 0)
            return false;
        if (getPositionToLine(x, y, x0, y0, x1, y1) * getPositionToLine(x2, y2, x0, y0, x1, y1) < 0)
            return false;
        return true;
    }
}
