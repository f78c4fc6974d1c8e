/*
 * Draws a circular progress indicator: a filled background disc with a pie wedge over it whose
 * angle grows with the progress fraction. init loads the default size and both colours from
 * resources, onMeasure forces a square and sizes the oval that onDraw sweeps, and setProgress
 * stores the fraction and asks for a redraw.
 */
package com.fenlavik.qaapp.oss.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.fenlavik.qaapp.R;
import com.fenlavik.qaapp.utils.MeasureUtil;

public class ArcProgressView extends View {

    //默认宽高，单位px
    private int mDefaultWidthDp, mDefaultHeightDp;
    //实际宽高，单位px
    private int mWidth, mHeight;

    private int mBackColor, mForeColor;
    private Paint mBackPaint, mForePaint;

    /**
     * Bounds of the wedge, set to the whole square in onMeasure, so the wedge and the background
     * disc share one centre and radius.
     */
    private RectF mOval;

    private float mProgress;

    public ArcProgressView(Context context) {
        super(context);
        init();
    }

    public ArcProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ArcProgressView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        mDefaultWidthDp = mDefaultHeightDp = getContext().getResources().getDimensionPixelOffset(R.dimen.h_arc_progress_default_size);
        mBackColor = getContext().getResources().getColor(R.color.arc_progress_back);
        mForeColor = getContext().getResources().getColor(R.color.arc_progress_fore);

        mOval = new RectF();

        setAlpha(0.8f);

        initBackPaint();
        initForePaint();
    }

    private void initBackPaint() {
        mBackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mBackPaint.setColor(mBackColor);
        mBackPaint.setStyle(Paint.Style.FILL);
    }

    private void initForePaint() {
        mForePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mForePaint.setColor(mForeColor);
        mForePaint.setStyle(Paint.Style.FILL);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        mWidth = MeasureUtil.getViewSize(mDefaultWidthDp, widthMeasureSpec);
        mHeight = MeasureUtil.getViewSize(mDefaultHeightDp, heightMeasureSpec);

        // Uses the smaller side for both, so the disc fits: for 200 by 120 the view becomes 120 by
        // 120.
        mWidth = mHeight = Math.min(mWidth, mHeight);

        mOval.top = 0.0f;
        mOval.left = 0.0f;
        mOval.right = mWidth;
        mOval.bottom = mHeight;

        setMeasuredDimension(mWidth, mHeight);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        canvas.drawCircle(mWidth / 2.0f, mHeight / 2.0f, mWidth / 2.0f, mBackPaint);

        // A progress of 0.25 gives a 90 degree sweep. Starting at -90 degrees, the wedge runs
        // clockwise from twelve to three o'clock, and useCenter true closes it into a pie slice.
        float sweep = mProgress * 360.0f;
        canvas.drawArc(mOval, -90.0f, sweep, true, mForePaint);
    }

    public void setProgress(float progress) {
        // Values above 1.0 are capped so the wedge never passes a full circle. invalidate
        // schedules onDraw with the new value.
        mProgress = Math.min(progress, 1.0f);
        invalidate();
    }
}
