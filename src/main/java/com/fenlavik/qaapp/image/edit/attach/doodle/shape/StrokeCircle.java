/*
 * Outline circle whose diameter is the segment from the touch start to the current point. onMove
 * puts the center at the midpoint and sets the radius to half the segment's length. A hit test
 * accepts any point inside the disk or up to 10 pixels beyond its edge.
 */
package com.fenlavik.qaapp.image.edit.attach.doodle.shape;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.fenlavik.qaapp.image.edit.attach.doodle.Doodle;
import com.fenlavik.qaapp.image.edit.util.DoodleHelper;

public class StrokeCircle extends Doodle {

    private float mCenterX;
    private float mCenterY;
    private float mRadius;

    public StrokeCircle(float startX, float startY, int color) {
        super(startX, startY, color);
        mCenterX = startX;
        mCenterY = startY;
        mRadius = 0;
    }

    @Override
    protected void drawShape(Canvas canvas, Paint doodlePaint) {
        canvas.drawCircle(mCenterX, mCenterY, mRadius, doodlePaint);
    }

    @Override
    public void onMove(float endX, float endY) {
        recalculateCircle(endX, endY);
    }

    private void recalculateCircle(float endX, float endY) {
        mCenterX = (mStartX + endX) / 2f;
        mCenterY = (mStartY + endY) / 2f;
        // Example: start (0,0) and end (6,8) give center (3,4) and radius 5.
        mRadius = DoodleHelper.calculateDistance(mStartX, mStartY, mCenterX, mCenterY);
    }

    private static final float OUTER_OFFSET = 10;

    @Override
    protected boolean isContained(float x, float y) {
        // Points inside the circle count as hits, not only those near the stroke.
        if (DoodleHelper.calculateDistance(x, y, mCenterX, mCenterY) <= mRadius + OUTER_OFFSET)
            return true;
        else return false;
    }

}
