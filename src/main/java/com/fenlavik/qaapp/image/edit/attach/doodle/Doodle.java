/*
 * Common base for shapes drawn by a touch gesture. A subclass is built at the start point with a
 * color, then onMove updates it as the finger moves, and onEnd records the final point. draw takes
 * the doodle paint from the singleton PaintStore, sets this shape's color on it, and hands off to
 * drawShape between a canvas save and restore. contains hands off to isContained, which each shape
 * implements with its own hit area.
 */
package com.fenlavik.qaapp.image.edit.attach.doodle;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.fenlavik.qaapp.image.edit.attach.Attachment;
import com.fenlavik.qaapp.image.edit.common.PaintStore;

public abstract class Doodle extends Attachment {

    public static final int CURVE_TYPE = 111;
    public static final int STRAIGHT_LINE_TYPE = 222;
    public static final int ARROW_TYPE = 333;
    public static final int STROKE_RECT_TYPE = 444;
    public static final int STROKE_CIRCLE_TYPE = 555;

    /*
        绘制在画布的起点和终点。
     */
    protected float mStartX;
    protected float mStartY;
    protected float mEndX;
    protected float mEndY;

    /*
        构造器中初始化。
     */
    protected PaintStore mPaintStore = PaintStore.getInstance();
    //------------可修改的数据------------
    protected int mColor;
    /**
     * Field initializers run in the order they are written, so mPaintStore must stay above this
     * line. The width is read once, when the object is created, and only setWidth changes it
     * afterwards.
     */
    protected int mWidth = mPaintStore.getDoodleWidth();

    public Doodle(float startX, float startY, int color) {
        mStartX = startX;
        mStartY = startY;
        mColor = color;
    }

    public void onStart(float startX, float startY) {

    }

    public abstract void onMove(float endX, float endY);

    public void onEnd(float endX, float endY) {
        mEndX = endX;
        mEndY = endY;
    }

    public void draw(Canvas canvas) {
        Paint doodlePaint = mPaintStore.getDoodlePaint();
        // The paint belongs to the store, not to this object, so the color is set again on every
        // draw before the shape uses it.
        doodlePaint.setColor(mColor);

        // The save and restore pair stops any canvas state that drawShape changes from carrying
        // over to later drawing.
        canvas.save();
        drawShape(canvas, doodlePaint);
        canvas.restore();
    }

    protected abstract void drawShape(Canvas canvas, Paint doodlePaint);

    @Override
    public void drawOnSelected(Canvas canvas) {

    }

    public boolean contains(float x, float y) {
        return isContained(x, y);
    }

    protected abstract boolean isContained(float x, float y);

    public int getWidth() {
        return mWidth;
    }

    public void setWidth(int width) {
        mWidth = width;
    }
}
