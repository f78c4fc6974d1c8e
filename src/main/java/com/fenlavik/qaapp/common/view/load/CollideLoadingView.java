/*
 * Draws two filled balls on one horizontal line that repeatedly touch in the middle, fly apart to
 * opposite edges and come back, swapping colours on each return. The constructors read resource
 * ids from attributes, and init turns them into pixel sizes, paints and a fixed view size.
 * startAnimate drives a ValueAnimator whose updates write mCurrentRound and mCurrentDist, which
 * onDraw reads. Without attributes both sizes are 0, so the view measures 0 by 0.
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

/**
 * Description:碰撞动画
 */
public class CollideLoadingView extends View {

    /**
     * Half of one round in animator units; a full round of 600 units takes the balls from
     * touching, out to the edges and back.
     */
    private static final int TOTAL_DURATION = 300;

    /**
     * 左边颜色
     **/
    private int mLeftColorRef;

    /**
     * 右边颜色
     **/
    private int mRightColorRef;

    private Paint mLeftBallPaint;

    private Paint mRightBallPaint;

    /**
     * 球半径
     **/
    private int mBallRadius;
    /**
     * Dimension resource id read from attribute 0, or 0 when none was given; the Ref fields are
     * only read in init.
     */
    private int mBallRadiusRef;

    /**
     * 运动轨迹
     **/
    private int mTrackLength;
    private int mTrackLengthRef;

    /**
     * 运动速度系数
     **/
    private float mVelocityCoeF;

    /**
     * Count of completed rounds; its parity decides which paint is drawn on which side.
     */
    private int mCurrentRound;

    /**
     * Pixels each ball centre sits in from its own edge: mTrackLength means the balls touch in the
     * middle, 0 means each ball touches its edge.
     */
    private int mCurrentDist;

    private int mViewWidth;

    private int mViewHeight;

    private ValueAnimator mValueAnimator;

    public CollideLoadingView(Context context) {
        super(context);
        init(context);
    }

    public CollideLoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyAttrs(context, attrs);
        init(context);
    }

    public CollideLoadingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        applyAttrs(context, attrs);
        init(context);
    }

    private void applyAttrs(Context context, AttributeSet attrs) {
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.CollideLoadingView);
        mLeftColorRef = typedArray.getResourceId(1, 0);
        mRightColorRef = typedArray.getResourceId(2, 0);
        mBallRadiusRef = typedArray.getResourceId(0, 0);
        mTrackLengthRef = typedArray.getResourceId(3, 0);
        typedArray.recycle();
    }

    private void init(Context context) {
        initBallPaint(context);
        mBallRadius = mBallRadiusRef != 0 ? context.getResources().getDimensionPixelOffset(mBallRadiusRef) : 0;
        mTrackLength = mTrackLengthRef != 0 ? context.getResources().getDimensionPixelOffset(mTrackLengthRef) : 0;
        // Room for two tracks and two diameters: with track 30 and radius 5 the view is 80 wide,
        // and at mCurrentDist 30 the centres sit at 35 and 45, exactly touching.
        mViewWidth = 2 * mTrackLength + 4 * mBallRadius;
        mViewHeight = 2 * mBallRadius;
        mCurrentRound = 0;
        mCurrentDist = mTrackLength;
        // Chosen so that this coefficient times 300 squared equals mTrackLength, making the
        // distance fall from the full track to 0 at mid-round.
        mVelocityCoeF = 1.0f * mTrackLength / (150 * 600);
    }

    private void initBallPaint(Context context) {
        mLeftBallPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        if (mLeftColorRef != 0) {
            mLeftBallPaint.setColor(context.getResources().getColor(mLeftColorRef));
        }
        mLeftBallPaint.setStyle(Paint.Style.FILL);
        mRightBallPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        if (mRightColorRef != 0) {
            mRightBallPaint.setColor(context.getResources().getColor(mRightColorRef));
        }
        mRightBallPaint.setStyle(Paint.Style.FILL);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The measure specs are ignored; the size is always the one computed in init.
        setMeasuredDimension(mViewWidth, mViewHeight);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // On odd rounds the paints are swapped, so the colours trade sides each time the balls
        // meet.
        if (mCurrentRound % 2 == 0) {
            canvas.drawCircle(mBallRadius + mCurrentDist, mBallRadius,
                    mBallRadius, mLeftBallPaint);
            canvas.drawCircle(mViewWidth - mBallRadius - mCurrentDist, mBallRadius,
                    mBallRadius, mRightBallPaint);
        } else {
            canvas.drawCircle(mBallRadius + mCurrentDist, mBallRadius,
                    mBallRadius, mRightBallPaint);
            canvas.drawCircle(mViewWidth - mBallRadius - mCurrentDist, mBallRadius,
                    mBallRadius, mLeftBallPaint);
        }
    }

    public void startAnimate() {
        if (mValueAnimator == null) {
            // The animated value serves as a clock in the same units as the duration, advancing
            // one unit per millisecond, so one pass holds 100 rounds.
            mValueAnimator = ValueAnimator.ofFloat(0, TOTAL_DURATION * 200);
            mValueAnimator.setInterpolator(new LinearInterpolator());
            mValueAnimator.setRepeatCount(ValueAnimator.INFINITE);
            mValueAnimator.setDuration(TOTAL_DURATION * 200);
        }
        mValueAnimator.addUpdateListener(animation -> {
            float cycleCount = (float) mValueAnimator.getAnimatedValue();
            mCurrentRound = (int) (cycleCount / (TOTAL_DURATION * 2));
            float roundInnerCount = cycleCount - mCurrentRound * (2 * TOTAL_DURATION);
            // Quadratic in the offset from mid-round, so the balls slow near the edges and speed
            // up toward the middle; with track 30, an inner count of 150 gives 30/90000 × 22500 =
            // 7.5, truncated to 7.
            mCurrentDist = (int) Math.abs(mVelocityCoeF * (TOTAL_DURATION - roundInnerCount) *
                    (TOTAL_DURATION - roundInnerCount));
            invalidate();
        });
        mValueAnimator.start();
    }

    public void stopAnimate() {
        if (mValueAnimator != null) {
            // Dropping the animator means a later startAnimate builds a fresh one.
            mValueAnimator.end();
            mValueAnimator = null;
        }
        // Puts the balls back, touching in the middle.
        mCurrentDist = mTrackLength;
        invalidate();
    }

    public void reset() {
        mCurrentDist = mTrackLength;
        invalidate();
    }
}
