/*
 * Turns a vertical list into a pull-down panel. When the list is already at its top and the finger
 * moves mostly downward, move events stop scrolling the list and instead push it down by changing
 * its top margin. On release, the margin animates either back to zero or to a set stop margin,
 * depending on how far it was pulled. The listener hears every margin change and the end of each
 * animation. Touch handling stays with the plain list until setDisabled(false) is called.
 */
package com.fenlavik.qaapp.chat.sys;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

public class SystemMessageRecyclerView extends RecyclerView {

    /**
     * Fraction of finger travel that becomes margin, so the list moves slower than the finger: a
     * 100 px pull gives a 45 px margin.
     */
    private static final float MARGIN_RATIO = 0.45f;

    private int mCurrentMarginTop;
    /**
     * A release at or beyond this margin parks the list here instead of returning it to zero.
     */
    private int mStopMarginTop;

    private boolean mDragging;
    /**
     * Raw screen coordinates are used because the view itself moves as its margin changes.
     */
    private float mStartY;
    private float mLastX;
    private float mLastY;

    private boolean mDragEnabled = true;
    private boolean mDisabled = true;

    /**
     * Set when the stop animation ends and cleared when the return from the stop margin starts, so
     * that return runs once per stop.
     */
    private boolean mBackFromStop;

    private IOnStateChangedListener mOnStateChangedListener;

    public interface IOnStateChangedListener {
        void onMarginTopChanged(int marginTop);
        void onReleased();
        void onBack2OriginalPosition();
    }

    public SystemMessageRecyclerView(@NonNull Context context) {
        super(context);
        init();
    }

    public SystemMessageRecyclerView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SystemMessageRecyclerView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        // The edge glow is switched off so only the margin change shows a pull past the top.
        setItemAnimator(null);
        setOverScrollMode(View.OVER_SCROLL_NEVER);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mDisabled) {
            return super.onTouchEvent(event);
        }

        float newX = event.getRawX();
        float newY = event.getRawY();

        switch (event.getAction()) {

            case MotionEvent.ACTION_DOWN: {
                mStartY = newY;
                mLastX = newX;
                mLastY = newY;

                break;
            }

            case MotionEvent.ACTION_MOVE: {

                if (mDragging) {
                    if (newY >= mStartY) {
                        // The margin grows from where dragging began: with mStartY at 300 and the
                        // finger at 500, it is 200 × 0.45 = 90.
                        mCurrentMarginTop = (int) ((newY - mStartY) * MARGIN_RATIO);
                        mCurrentMarginTop = Math.max(mCurrentMarginTop, 0);

                        mLastX = newX;
                        mLastY = newY;

                        setMarginTop();
                        // Returning without calling the superclass keeps the list from scrolling
                        // while it is pulled.
                        return false;
                    } else {
                        // Moving above the drag start ends the drag and snaps the margin to zero;
                        // control falls through so the superclass scrolls the list normally.
                        mStartY = 0;
                        mLastX = newX;
                        mLastY = newY;

                        mDragging = false;

                        mCurrentMarginTop = 0;
                        setMarginTop();
                    }
                } else {
                    // A drag starts only when it is enabled, the list cannot scroll further up,
                    // and the move goes down more than sideways. The starting event is consumed
                    // and becomes the margin origin, so the margin begins at 0.
                    if (mDragEnabled &&
                            !canScrollVertically(-1) &&
                            newY > mLastY &&
                            Math.abs(newY - mLastY) > Math.abs(newX - mLastX)) {

                        mStartY = newY;
                        mLastX = newX;
                        mLastY = newY;

                        mDragging = true;
                        // Keeps ancestors from intercepting the rest of the gesture; this is
                        // undone on finger up or cancel.
                        getParent().requestDisallowInterceptTouchEvent(true);

                        return true;
                    }
                }

                mLastX = newX;
                mLastY = newY;

                break;
            }

            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP: {

                if (mDragging) {
                    mStartY = 0;
                    mLastX = 0;
                    mLastY = 0;

                    // With a stop margin of 200, a release at 150 returns to 0, while a release at
                    // 260 settles at 200.
                    if (mCurrentMarginTop < mStopMarginTop) {
                        back2OriginalPosition(mCurrentMarginTop);
                    } else {
                        back2StopPosition(mCurrentMarginTop);
                    }

                    getParent().requestDisallowInterceptTouchEvent(false);

                    return true;
                } else {
                    mStartY = 0;
                    mLastX = 0;
                    mLastY = 0;
                }

                break;
            }
        }

        return super.onTouchEvent(event);
    }

    private void setMarginTop() {
        // The cast requires the view to sit in a RelativeLayout; setting the params again applies
        // the new margin.
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) getLayoutParams();
        layoutParams.topMargin = mCurrentMarginTop;
        setLayoutParams(layoutParams);

        if (mOnStateChangedListener != null) {
            mOnStateChangedListener.onMarginTopChanged(mCurrentMarginTop);
        }
    }

    public void setDisabled(boolean disabled) {
        mDisabled = disabled;
    }

    public void setDragEnabled(boolean dragEnabled) {
        mDragEnabled = dragEnabled;
    }

    public void setStopMarginTop(int stopMarginTop) {
        mStopMarginTop = stopMarginTop;
    }

    private void back2StopPosition(int startMarginTop) {
        ValueAnimator animator = ValueAnimator.ofFloat(0, 1);
        animator.setDuration(200);
        animator.addUpdateListener(animation -> {
            float ratio = (float) animator.getAnimatedValue();
            // Interpolates from the release margin to the stop margin: going from 260 toward 200,
            // the margin is 230 halfway through.
            mCurrentMarginTop = (int) (startMarginTop - (startMarginTop - mStopMarginTop) * ratio);

            setMarginTop();
        });
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                mStartY = 0;
                mLastX = 0;
                mLastY = 0;

                mDragging = false;
                mBackFromStop = true;

                if (mOnStateChangedListener != null) {
                    mOnStateChangedListener.onReleased();
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        animator.start();
    }

    private void back2OriginalPosition(int startMarginTop) {
        ValueAnimator animator = ValueAnimator.ofFloat(0, 1);
        animator.setDuration(300);
        animator.addUpdateListener(animation -> {
            float ratio = (float) animator.getAnimatedValue();
            // Shrinks linearly to zero: from 150, the margin is 75 halfway and 0 at the end.
            mCurrentMarginTop = (int) (startMarginTop - startMarginTop * ratio);

            setMarginTop();
        });
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                mStartY = 0;
                mLastX = 0;
                mLastY = 0;

                // mDragging stays true for the whole animation and is cleared only here.
                mDragging = false;

                if (mOnStateChangedListener != null) {
                    mOnStateChangedListener.onBack2OriginalPosition();
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        animator.start();
    }

    public void back2OriginalPositionFromStopPosition() {
        // Acts only after a stop animation has finished. It animates from the stop margin to 0,
        // ending with onBack2OriginalPosition.
        if (mBackFromStop) {
            mBackFromStop = false;
            back2OriginalPosition(mStopMarginTop);
        }
    }

    public void setOnStateChangedListener(IOnStateChangedListener listener) {
        mOnStateChangedListener = listener;
    }
}
