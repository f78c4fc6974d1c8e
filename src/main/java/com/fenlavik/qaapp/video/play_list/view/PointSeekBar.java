/*
 * Draws a horizontal progress bar (track, buffered part, played part, an optional stop dot and a
 * thumb) and turns touches into progress. Every stored progress passes through clamp into [0,
 * mMaxProgress], and progressToX and xToProgress map between values and x positions on a track
 * inset by the dragging thumb radius. A touch sets mTracking, which enlarges the thumb and makes
 * setProgress ignore outside updates until the finger lifts; changes reach the listener through
 * updateProgress with fromUser telling touches from code.
 */
package com.fenlavik.qaapp.video.play_list.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

/**
 * 视频进度条：底轨、缓冲进度、播放进度和拖动圆点，另可在某一进度处标出一个“停止点”
 * （试看结束的位置）。进度单位由调用方决定（播放器用毫秒）。拖动期间忽略外部设置的进度，
 * 以免与手指冲突。
 */
public class PointSeekBar extends View {

    private static final int TRACK_COLOR = 0x55FFFFFF;
    private static final int SECONDARY_COLOR = 0x88FFFFFF;
    private static final int PROGRESS_COLOR = Color.WHITE;

    /**
     * Defaults: a max of 100, with the played and buffered progress both at 0.
     */
    private int mMaxProgress = 100;
    private int mProgress = 0;
    private int mSecondaryProgress = 0;

    /**
     * The stop dot is drawn only while mStopEnabled is true; mStopProgress is kept as given and
     * clamped only when drawn.
     */
    private boolean mStopEnabled = false;
    private int mStopProgress = 0;
    private int mStopColor = Color.YELLOW;

    /**
     * True from ACTION_DOWN until ACTION_UP or ACTION_CANCEL.
     */
    private boolean mTracking = false;

    private final Paint mTrackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mSecondaryPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mProgressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mThumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mStopPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Pixel sizes, converted from dp once in init.
     */
    private float mTrackHeight;
    private float mThumbRadius;
    private float mThumbTrackingRadius;
    private float mStopRadius;

    private IOnPointSeekBarProgressChangeListener mListener;

    public PointSeekBar(Context context) {
        super(context);
        init();
    }

    public PointSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PointSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // E.g. at a display density of 3.0, 2 dp becomes 6 px and the tracking radius of 8 dp
        // becomes 24 px.
        mTrackHeight = dp(2);
        mThumbRadius = dp(5);
        mThumbTrackingRadius = dp(8);
        mStopRadius = dp(3);

        mTrackPaint.setColor(TRACK_COLOR);
        mSecondaryPaint.setColor(SECONDARY_COLOR);
        mProgressPaint.setColor(PROGRESS_COLOR);
        mThumbPaint.setColor(PROGRESS_COLOR);
        // The initial stop colour; enableStop replaces it.
        mStopPaint.setColor(mStopColor);
    }

    private float dp(float value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    public void setOnPointSeekBarProgressChangeListener(IOnPointSeekBarProgressChangeListener listener) {
        mListener = listener;
    }

    public int getMaxProgress() {
        return mMaxProgress;
    }

    /**
     * A maximum of 0 or less is ignored, so the bar never divides by zero.
     */
    public void setMaxProgress(int maxProgress) {
        // Setting the same max again is also skipped, so no redraw happens.
        if (maxProgress <= 0 || maxProgress == mMaxProgress) {
            return;
        }
        mMaxProgress = maxProgress;
        invalidate();
    }

    public int getCurrentProgress() {
        return mProgress;
    }

    /**
     * Ignored while the user drags the thumb; otherwise clamped to [0, max] and reported to the
     * listener with fromUser false.
     */
    public void setProgress(int progress) {
        if (mTracking) {
            return;
        }
        updateProgress(progress, false);
    }

    public void setSecondaryProgress(int secondaryProgress) {
        // Clamped and redrawn, but never reported to the listener, and unlike setProgress it is
        // applied even while dragging.
        mSecondaryProgress = clamp(secondaryProgress);
        invalidate();
    }

    /**
     * Marks a stop point at the given progress in the given colour, e.g. the end of the trial.
     */
    public void enableStop(int stopProgress, int color) {
        // An identical stop point and colour cause no redraw.
        if (mStopEnabled && mStopProgress == stopProgress && mStopColor == color) {
            return;
        }
        mStopEnabled = true;
        mStopProgress = stopProgress;
        mStopColor = color;
        mStopPaint.setColor(color);
        invalidate();
    }

    public void disableStop() {
        if (!mStopEnabled) {
            return;
        }
        mStopEnabled = false;
        invalidate();
    }

    private int clamp(int progress) {
        return Math.max(0, Math.min(progress, mMaxProgress));
    }

    private void updateProgress(int progress, boolean fromUser) {
        int newProgress = clamp(progress);
        // An unchanged value causes no redraw or callback, so e.g. dragging past the right end
        // reports the max only once.
        if (newProgress == mProgress) {
            return;
        }
        mProgress = newProgress;
        invalidate();
        if (mListener != null) {
            mListener.onProgressChanged(this, mProgress, fromUser);
        }
    }

    /**
     * Inset on both sides by the dragging thumb radius so the enlarged thumb stays inside the view
     * at 0 and at max.
     */
    private float getTrackLeft() {
        return getPaddingLeft() + mThumbTrackingRadius;
    }

    private float getTrackRight() {
        return getWidth() - getPaddingRight() - mThumbTrackingRadius;
    }

    private float progressToX(int progress) {
        float left = getTrackLeft();
        float right = getTrackRight();
        // E.g. left 24, right 1024, max 100 and progress 25 give 24 + 1000 * 25 / 100 = 274.
        return left + (right - left) * progress / mMaxProgress;
    }

    private int xToProgress(float x) {
        float left = getTrackLeft();
        float right = getTrackRight();
        // Before layout the width can be 0, leaving no track, so every touch maps to 0.
        if (right <= left) {
            return 0;
        }
        float ratio = (x - left) / (right - left);
        // E.g. with the track above, x 274 gives a ratio of 0.25 and progress 25; a touch left of
        // the track gives a negative ratio that clamp turns into 0.
        return clamp(Math.round(ratio * mMaxProgress));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Tall enough for the enlarged thumb plus vertical padding; resolveSize lets an exact or
        // at-most height spec override this.
        int desiredHeight = (int) (mThumbTrackingRadius * 2 + getPaddingTop() + getPaddingBottom());
        int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        int height = resolveSize(desiredHeight, heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The centre line lies midway between the top and bottom padding.
        float centerY = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        float top = centerY - mTrackHeight / 2;
        float bottom = centerY + mTrackHeight / 2;
        float left = getTrackLeft();

        // Drawn back to front: the full track, then the buffered part, then the played part, so
        // each covers the one before it.
        canvas.drawRect(left, top, getTrackRight(), bottom, mTrackPaint);
        canvas.drawRect(left, top, progressToX(mSecondaryProgress), bottom, mSecondaryPaint);
        float progressX = progressToX(mProgress);
        canvas.drawRect(left, top, progressX, bottom, mProgressPaint);

        if (mStopEnabled) {
            // Clamped at draw time, so a stop point beyond the max sits at the right end.
            canvas.drawCircle(progressToX(clamp(mStopProgress)), centerY, mStopRadius, mStopPaint);
        }

        // The thumb is drawn last so it sits above the stop dot; it is larger while being dragged.
        canvas.drawCircle(progressX, centerY, mTracking ? mThumbTrackingRadius : mThumbRadius, mThumbPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A disabled bar returns false, so the touch is not consumed here.
        if (!isEnabled()) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mTracking = true;
                if (getParent() != null) {
                    // Keeps a scrolling or paging parent from taking over the gesture while the
                    // finger drags horizontally.
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                if (mListener != null) {
                    mListener.onStartTrackingTouch(this);
                }
                // A tap jumps straight to the touched position; invalidate is still needed because
                // the thumb grows even when the progress is unchanged.
                updateProgress(xToProgress(event.getX()), true);
                invalidate();
                return true;
            case MotionEvent.ACTION_MOVE:
                if (mTracking) {
                    updateProgress(xToProgress(event.getX()), true);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mTracking) {
                    // ACTION_UP applies the final position; ACTION_CANCEL keeps the last moved
                    // value.
                    if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                        updateProgress(xToProgress(event.getX()), true);
                    }
                    // Cleared before onStopTrackingTouch runs, so a setProgress call made inside
                    // that callback is applied rather than ignored.
                    mTracking = false;
                    invalidate();
                    if (mListener != null) {
                        mListener.onStopTrackingTouch(this);
                    }
                }
                return true;
            default:
                // Other actions, such as extra pointers, go to the View default.
                return super.onTouchEvent(event);
        }
    }

    public interface IOnPointSeekBarProgressChangeListener {

        void onProgressChanged(PointSeekBar seekBar, int progress, boolean fromUser);

        void onStartTrackingTouch(PointSeekBar seekBar);

        void onStopTrackingTouch(PointSeekBar seekBar);
    }
}
