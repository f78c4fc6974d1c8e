/*
 * Draws one rounded bar whose height moves between 20% and 100% of the view height. Its size and
 * colour come from resource references in XML attributes, and the only animated state is the
 * current height ratio and direction. The motion is a triangle wave with a period of 2 progress
 * units. getCurrentState snapshots where the bar is now and precomputes its turning points.
 * updateState then maps any later progress value onto the wave, so that progress 0 is exactly the
 * snapshot position. startAnimate does the same arithmetic with its own animator, for a bar driven
 * alone.
 */
package com.fenlavik.qaapp.chat.message.audio;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

import com.fenlavik.qaapp.R;

public class AudioBarView extends View {

    /* 高度范围*/
    private static final float MIN_HEIGHT_RATIO = 0.2f;
    /**
     * The width of the range, MAX minus MIN, is 0.8; this is the oneWay distance used by State and
     * startAnimate.
     */
    private static final float MAX_HEIGHT_RATIO = 1.0f;

    /* 高度变化的方向*/
    private static final int DIRECTION_IN = 1;
    /**
     * IN means the ratio is falling toward MIN_HEIGHT_RATIO and OUT means it is rising toward
     * MAX_HEIGHT_RATIO, as updateState assigns them.
     */
    private static final int DIRECTION_OUT = 2;

    private int mWidth;
    private int mHeight;

    private Paint mBarPaint;

    /**
     * These hold resource ids, not values; 0 means the attribute was absent, and the matching
     * lookup is then skipped.
     */
    private int mBarWidthRef;
    private int mBarHeightRef;
    private int mBarColorRef;

    /**
     * The fraction of mHeight that the bar fills, measured up from the bottom; it is read from XML
     * with a default of 1.0.
     */
    private float mCurrentHeightRatio;
    private int mCurrentDirection = DIRECTION_IN;

    /* 动画*/
    private ValueAnimator mValueAnimator;

    public AudioBarView(Context context) {
        super(context);
        init(context);
    }

    public AudioBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyAttrs(context, attrs);
        init(context);
    }

    public AudioBarView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        applyAttrs(context, attrs);
        init(context);
    }

    private void applyAttrs(Context context, AttributeSet attrs) {
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.AudioBarView);

        // Attributes are read by position in the AudioBarView styleable array: index 2 is width, 1
        // is height, 0 is colour and 3 is the starting ratio. These indices depend on the order of
        // attributes in that styleable.
        mBarWidthRef = typedArray.getResourceId(2, 0);
        mBarHeightRef = typedArray.getResourceId(1, 0);
        mBarColorRef = typedArray.getResourceId(0, 0);
        mCurrentHeightRatio = typedArray.getFloat(3, 1.0f);

        typedArray.recycle();
    }

    /**
     * Built with only a Context, the reference fields are still 0 here, so the dimension and
     * colour lookups are skipped.
     */
    private void init(Context context) {
        mWidth = mBarWidthRef != 0 ? context.getResources().getDimensionPixelOffset(mBarWidthRef) : 0;
        mHeight = mBarHeightRef != 0 ? context.getResources().getDimensionPixelOffset(mBarHeightRef) : 0;
        initBarPaint();
    }

    private void initBarPaint() {
        mBarPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        if (mBarColorRef != 0) {
            mBarPaint.setColor(getContext().getResources().getColor(mBarColorRef));
        }
        mBarPaint.setStyle(Paint.Style.FILL);
    }

    public void resetBarColor(int barColorRef) {
        mBarColorRef = barColorRef;
        // Takes a colour resource id, not a colour value; it is resolved here and the bar is
        // redrawn at once.
        mBarPaint.setColor(getContext().getResources().getColor(mBarColorRef));
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Ignores the parent's measure specs: the view is exactly the size of its dimension
        // resources, or 0 by 0 when those are missing.
        setMeasuredDimension(mWidth, mHeight);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The bar grows up from the bottom. With mHeight 40 and ratio 0.5, the top is at 20 and
        // the bottom at 38, two pixels above the view's edge, with corner radii of 2.
        canvas.drawRoundRect(0f, mHeight - (mHeight * mCurrentHeightRatio * 1.0f), mWidth, mHeight - 2, 2f, 2f, mBarPaint);
    }

    /**
     * A snapshot of a bar at animation start plus its precomputed turning points. p1 is the
     * progress at which the bar first reverses, and p2, which is p1 + 1, is the second reversal.
     */
    public static class State {
        /* 高度变化的方向*/
        public int startDirection;
        /* 起始高度比例*/
        public float startSizeRatio;

        public float p1;
        public float p2;

        /**
         * oneWay is the height change over one unit of progress (0.8, the whole range); twoWay is
         * the change over a full cycle of 2 units.
         */
        public float oneWay;
        public float twoWay;
    }

    public State getCurrentState() {
        State state = new State();
        state.startSizeRatio = mCurrentHeightRatio;
        state.startDirection = mCurrentDirection;
        state.oneWay = 0.8f;
        state.twoWay = 2 * state.oneWay;
        // Falling bar: p1 is the progress needed to reach MIN, the distance divided by 0.8, and p2
        // comes one unit later at MAX. For example, a start of 0.6 gives p1 0.5 and p2 1.5.
        if (state.startDirection == DIRECTION_IN) {
            state.p1 = 2 * (state.startSizeRatio - MIN_HEIGHT_RATIO) / state.twoWay;
            state.p2 = 2 * (state.startSizeRatio + (MAX_HEIGHT_RATIO - MIN_HEIGHT_RATIO) - MIN_HEIGHT_RATIO) / state.twoWay;
        } else {
            // Rising bar: p1 is where it reaches MAX and p2 is where it next reaches MIN. For
            // example, a start of 0.6 gives p1 0.5 and p2 1.5.
            state.p1 = 2 * (MAX_HEIGHT_RATIO - state.startSizeRatio) / state.twoWay;
            state.p2 = 2 * (MAX_HEIGHT_RATIO + MAX_HEIGHT_RATIO - state.startSizeRatio - MIN_HEIGHT_RATIO) / state.twoWay;
        }

        return state;
    }

    /* 根据动画进度和起始状态更新当前高度和方向*/
    public void updateState(final State state, final float progress) {
        // Reduces non-negative progress modulo 2 into [0, 2), so 5.3 becomes 1.3, because one full
        // down-and-up cycle spans 2 units.
        float p = progress - ((int) (progress / 2.0f)) * 2.0f;
        if (state.startDirection == DIRECTION_IN) {
            // Three segments: fall from the start ratio to MIN, rise to MAX, then fall back,
            // reaching the start again at p = 2. For a start of 0.6, p = 1.0 lands in the middle
            // segment and gives 0.2 + 1.6 × 0.5 / 2 = 0.6, rising.
            if (p <= state.p1) {
                mCurrentHeightRatio = state.startSizeRatio - state.twoWay * p / 2;
                mCurrentDirection = DIRECTION_IN;
            } else if (p <= state.p2) {
                mCurrentHeightRatio = MIN_HEIGHT_RATIO + state.twoWay * (p - state.p1) / 2;
                mCurrentDirection = DIRECTION_OUT;
            } else {
                mCurrentHeightRatio = MAX_HEIGHT_RATIO - state.twoWay * (p - state.p2) / 2;
                mCurrentDirection = DIRECTION_IN;
            }
        } else {
            // Mirror of the falling case: rise to MAX, fall to MIN, then rise back to the start
            // ratio.
            if (p <= state.p1) {
                mCurrentHeightRatio = state.startSizeRatio + state.twoWay * p / 2;
                mCurrentDirection = DIRECTION_OUT;
            } else if (p <= state.p2) {
                mCurrentHeightRatio = MAX_HEIGHT_RATIO - state.twoWay * (p - state.p1) / 2;
                mCurrentDirection = DIRECTION_IN;
            } else {
                mCurrentHeightRatio = MIN_HEIGHT_RATIO + state.twoWay * (p - state.p2) / 2;
                mCurrentDirection = DIRECTION_OUT;
            }
        }
        // Redraw only; the size from onMeasure does not depend on the ratio, so no layout pass is
        // requested.
        invalidate();
    }

    public void startAnimate() {
        final float start = 0.0f;
        // Progress runs from 0 to 200 over 100 seconds, which is 2 units, or one full cycle, per
        // second. Because 200 is a multiple of 2, the wave stays continuous when each repeat wraps
        // to 0.
        final float end = 100 * 2.0f;
        if (mValueAnimator == null) {
            mValueAnimator = ValueAnimator.ofFloat(start, end);
            mValueAnimator.setInterpolator(new LinearInterpolator());
            mValueAnimator.setRepeatCount(ValueAnimator.INFINITE);
            mValueAnimator.setDuration(100 * 1000);
        }

        // Captured once, so that every frame measures from this starting point; this repeats
        // getCurrentState's arithmetic in local variables.
        final float currentSizeRatio = mCurrentHeightRatio;
        final int currentDirection = mCurrentDirection;

        float p1;
        float p2;

        final float oneWay = 0.8f;
        final float twoWay = 2 * oneWay;

        if (currentDirection == DIRECTION_IN) {
            p1 = 2 * (currentSizeRatio - MIN_HEIGHT_RATIO) / twoWay;
            p2 = 2 * (currentSizeRatio + (MAX_HEIGHT_RATIO - MIN_HEIGHT_RATIO) - MIN_HEIGHT_RATIO) / twoWay;
        } else {
            p1 = 2 * (MAX_HEIGHT_RATIO - currentSizeRatio) / twoWay;
            p2 = 2 * (MAX_HEIGHT_RATIO + MAX_HEIGHT_RATIO - currentSizeRatio - MIN_HEIGHT_RATIO) / twoWay;
        }
        final float effectiveP1 = p1;
        final float effectiveP2 = p2;

        // The same segment mapping as updateState, applied to this view's own animator value.
        mValueAnimator.addUpdateListener(animator -> {
            final float currentPosition = (float) mValueAnimator.getAnimatedValue();
            final float p = currentPosition - ((int) (currentPosition / 2.0f)) * 2.0f;
            if (currentDirection == DIRECTION_IN) {
                if (p <= effectiveP1) {
                    mCurrentHeightRatio = currentSizeRatio - twoWay * p / 2;
                    mCurrentDirection = DIRECTION_IN;
                } else if (p <= effectiveP2) {
                    mCurrentHeightRatio = MIN_HEIGHT_RATIO + twoWay * (p - effectiveP1) / 2;
                    mCurrentDirection = DIRECTION_OUT;
                } else {
                    mCurrentHeightRatio = MAX_HEIGHT_RATIO - twoWay * (p - effectiveP2) / 2;
                    mCurrentDirection = DIRECTION_IN;
                }
            } else {
                if (p <= effectiveP1) {
                    mCurrentHeightRatio = currentSizeRatio + twoWay * p / 2;
                    mCurrentDirection = DIRECTION_OUT;
                } else if (p <= effectiveP2) {
                    mCurrentHeightRatio = MAX_HEIGHT_RATIO - twoWay * (p - effectiveP1) / 2;
                    mCurrentDirection = DIRECTION_IN;
                } else {
                    mCurrentHeightRatio = MIN_HEIGHT_RATIO + twoWay * (p - effectiveP2) / 2;
                    mCurrentDirection = DIRECTION_OUT;
                }
            }
            invalidate();
        });
        mValueAnimator.start();
    }

    public void stopAnimate() {
        if (mValueAnimator != null) {
            // Ends and discards the animator, so the next startAnimate builds a new one from the
            // bar's ratio at that time.
            mValueAnimator.end();
            mValueAnimator = null;
        }
    }

}
