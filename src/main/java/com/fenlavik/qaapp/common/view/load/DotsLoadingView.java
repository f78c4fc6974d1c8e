/*
 * Draws one filled circle centred in a square view and, while animated, shrinks it to a quarter of
 * full size and grows it back once per second, starting from the ratio and direction it currently
 * holds. Attributes supply the colour and the starting ratio, and onMeasure fixes the square size
 * once. startAnimate turns each animator tick into mCurrentSizeRatio and mCurrentDirection, which
 * onDraw and any later startAnimate call read.
 */
package com.fenlavik.qaapp.common.view.load;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

import com.fenlavik.qaapp.R;
import com.fenlavik.qaapp.utils.MeasureUtil;

public class DotsLoadingView extends View {

    /**
     * Which way the size is moving: IN while shrinking, OUT while growing.
     */
    private static final int DIRECTION_IN = 1;
    private static final int DIRECTION_OUT = 2;

    private static final int DEFAULT_SIZE_DP = 40;

    /**
     * Size ratio limits; their span of 0.75 is covered in exactly one animator unit at the rate of
     * 1.5/2 per unit.
     */
    private static final float MAX_SIZE_RATIO = 1.0f;
    private static final float MIN_SIZE_RATIO = 0.25f;

    /**
     * 内部圆的尺寸比例（相对于外部圆的半径）
     */
    private static final float INNER_CIRCLE_RATIO = 0.8f;

    private int mInnerColorRef;

    private Paint mInnerCirclePaint;

    /**
     * Side of the square in pixels, set on the first measure and used for both the centre and the
     * radius.
     */
    private int mMaxSize;

    private int mWidth;

    private int mHeight;

    private int mCurrentDirection = DIRECTION_IN;

    private float mCurrentSizeRatio = 1.0f;

    private ValueAnimator mValueAnimator;

    public DotsLoadingView(Context context) {
        super(context);
        init();
    }

    public DotsLoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyAttrs(context, attrs);
        init();
    }

    public DotsLoadingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        applyAttrs(context, attrs);
        init();
    }

    private void applyAttrs(Context context, AttributeSet attrs) {
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.DotsLoadingView);
        mInnerColorRef = typedArray.getResourceId(0, 0);
        // Attribute 0 is a colour resource id; attribute 2 is read as a plain float starting
        // ratio, defaulting to 1.0.
        mCurrentSizeRatio = typedArray.getFloat(2, MAX_SIZE_RATIO);
        typedArray.recycle();
    }

    private void init() {
        initInnerCirclePaint();
    }

    private void initInnerCirclePaint() {
        mInnerCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        if (mInnerColorRef != 0) {
            mInnerCirclePaint.setColor(getContext().getResources().getColor(mInnerColorRef));
        }
        mInnerCirclePaint.setStyle(Paint.Style.FILL);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The size is computed only once; once both values are nonzero, later measure passes reuse
        // them and ignore new specs.
        if (mWidth == 0 || mHeight == 0) {
            int defaultSizePx = MeasureUtil.dp2px(getContext(), DEFAULT_SIZE_DP);
            mWidth = MeasureUtil.getViewSize(defaultSizePx, widthMeasureSpec);
            mHeight = MeasureUtil.getViewSize(defaultSizePx, heightMeasureSpec);
            // The smaller side wins, so the view is always square.
            mMaxSize = Math.min(mWidth, mHeight);
            mWidth = mMaxSize;
            mHeight = mMaxSize;
        }
        setMeasuredDimension(mWidth, mHeight);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float centerX = mMaxSize / 1.0f / 2;
        float centerY = mMaxSize / 1.0f / 2;
        // For a 40 px square the radius runs from 16 px at ratio 1.0 down to 4 px at 0.25.
        float radius = mMaxSize * mCurrentSizeRatio * INNER_CIRCLE_RATIO / 2;
        canvas.drawCircle(centerX, centerY, radius, mInnerCirclePaint);
    }

    public void startAnimate() {
        if (mValueAnimator == null) {
            // Values 0 to 200 over 100 seconds, so 2 units, one shrink and one grow, take one
            // second.
            mValueAnimator = ValueAnimator.ofFloat(0, 100 * 2f);
            mValueAnimator.setInterpolator(new LinearInterpolator());
            mValueAnimator.setRepeatCount(ValueAnimator.INFINITE);
            mValueAnimator.setDuration(100 * 1000);
        }
        // Captured once, so the thresholds and branches for this listener stay fixed even though
        // the fields change on every tick.
        final float startRatio = mCurrentSizeRatio;
        final int startDirection = mCurrentDirection;
        // 按起始方向和比例计算缩小、放大阶段的分界点
        final float threshold1;
        final float threshold2;
        if (startDirection == DIRECTION_IN) {
            // threshold1 is where shrinking reaches 0.25, and threshold2 is one unit later, where
            // growing reaches 1.0. From 0.625 they are 0.5 and 1.5; from 1.0 they are 1 and 2, so
            // the last branch never runs.
            threshold2 = (MAX_SIZE_RATIO + startRatio - 0.5f) * 2 / 1.5f;
            threshold1 = (startRatio - MIN_SIZE_RATIO) * 2 / 1.5f;
        } else {
            // threshold1 is where growing reaches 1.0, and threshold2 is one unit later, where
            // shrinking reaches 0.25; from 0.4 they are 0.8 and 1.8.
            threshold1 = (MAX_SIZE_RATIO - startRatio) * 2 / 1.5f;
            threshold2 = (2 - startRatio - MIN_SIZE_RATIO) * 2 / 1.5f;
        }
        mValueAnimator.addUpdateListener(animation -> {
            float cycleCount = (float) mValueAnimator.getAnimatedValue();
            //记录已经进行了多少圈
            int cycle = (int) (cycleCount / 2);
            // Position within the current 2-unit cycle, in the range 0 to just under 2.
            float value = cycleCount - cycle * 2f;
            if (startDirection == DIRECTION_IN) {
                if (value <= threshold1) {
                    mCurrentSizeRatio = startRatio - value * 1.5f / 2;
                    mCurrentDirection = DIRECTION_IN;
                } else if (value <= threshold2) {
                    mCurrentSizeRatio = (value - threshold1) * 1.5f / 2 + MIN_SIZE_RATIO;
                    mCurrentDirection = DIRECTION_OUT;
                } else {
                    // At value 2 this returns exactly to startRatio, so the next cycle begins
                    // without a jump.
                    mCurrentSizeRatio = MAX_SIZE_RATIO - (value - threshold2) * 1.5f / 2;
                    mCurrentDirection = DIRECTION_IN;
                }
            } else {
                if (value <= threshold1) {
                    mCurrentSizeRatio = startRatio + value * 1.5f / 2;
                    mCurrentDirection = DIRECTION_OUT;
                } else if (value <= threshold2) {
                    mCurrentSizeRatio = MAX_SIZE_RATIO - (value - threshold1) * 1.5f / 2;
                    mCurrentDirection = DIRECTION_IN;
                } else {
                    // Mirror of the shrinking branch above: at value 2 the ratio is back at
                    // startRatio.
                    mCurrentSizeRatio = (value - threshold2) * 1.5f / 2 + MIN_SIZE_RATIO;
                    mCurrentDirection = DIRECTION_OUT;
                }
            }
            invalidate();
        });
        mValueAnimator.start();
    }

    /**
     * Ratio and direction are left as they are, so the next startAnimate resumes from them and
     * computes new thresholds.
     */
    public void stopAnimate() {
        if (mValueAnimator != null) {
            mValueAnimator.end();
            mValueAnimator = null;
        }
    }
}
