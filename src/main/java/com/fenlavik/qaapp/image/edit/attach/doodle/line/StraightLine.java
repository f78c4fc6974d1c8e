/*
 * Straight segment from the touch start to the latest move point. The end starts equal to the
 * start, so a line that never moved is zero length. A hit test accepts a point within 40 pixels of
 * the line that lies inside a box around the segment padded by 40.
 */
package com.fenlavik.qaapp.image.edit.attach.doodle.line;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.fenlavik.qaapp.image.edit.attach.doodle.Doodle;
import com.fenlavik.qaapp.image.edit.util.DoodleHelper;

public class StraightLine extends Doodle {

    public StraightLine(float startX, float startY, int color) {
        super(startX, startY, color);
        //default mEndX mEndY.
        mEndX = startX;
        mEndY = startY;
    }

    @Override
    public void onMove(float endX, float endY) {
        mEndX = endX;
        mEndY = endY;
    }

    @Override
    protected void drawShape(Canvas canvas, Paint doodlePaint) {
        canvas.drawLine(mStartX, mStartY, mEndX, mEndY, doodlePaint);
    }

    private static final int DISTANCE_THRESHOLD = 40;

    @Override
    protected boolean isContained(float x, float y) {
        //判断点到直线的距离是否小于阈值。
        if (DoodleHelper.calculatePointLineDistance(x, y, mStartX, mStartY, mEndX, mEndY) > DISTANCE_THRESHOLD)
            return false;

        //判断点是否在线段范围内
        if (x < Math.min(mStartX, mEndX) - DISTANCE_THRESHOLD) return false;
        if (x > Math.max(mStartX, mEndX) + DISTANCE_THRESHOLD) return false;
        if (y < Math.min(mStartY, mEndY) - DISTANCE_THRESHOLD) return false;
        if (y > Math.max(mStartY, mEndY) + DISTANCE_THRESHOLD) return false;

        return true;
    }
}
