/*
 * Adds a pull-down gesture to a vertical list. When the list is at its top, a downward, mostly
 * vertical drag moves the whole view down by raising its top margin inside a RelativeLayout. On
 * release it animates either back to zero or to a stop margin. The touch handler and both
 * animators share the drag fields and mCurrentMarginTop, and every margin change goes through
 * setMarginTop, which reports it to the state listener. The gesture stays off until
 * setDisabled(false) is called, and the threshold and rest point come from setStopMarginTop, which
 * is zero until set. An item touch listener separately keeps the raw coordinates of the latest
 * touch for callers.
 */
package com.fenlavik.qaapp.chat.conversation.list;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

public class ConversationRecyclerView extends RecyclerView {
    /**
     * Release threshold and rest position of a pulled-down list, in pixels; zero until
     * setStopMarginTop is called.
     */
    private int mStopMarginTop;
    /**
     * Raw screen coordinates of the previous event, used to judge the direction and dominant axis
     * of the next move.
     */
    private float mLastX, mLastY;
    /**
     * Raw Y where the current drag began; the margin is measured from here.
     */
    private float mStartY;
    private int mCurrentMarginTop;
    /**
     * True from the move that starts a drag until the release animation ends or the finger goes
     * back above the start point.
     */
    private boolean mDragging;
    private boolean mDragEnabled = true;
    /**
     * Starts true, so onTouchEvent behaves as a plain RecyclerView until setDisabled(false).
     */
    private boolean mDisabled = true;
    /**
     * Set when a release settles at the stop margin and consumed by
     * back2OriginalPositionFromStopPosition.
     */
    private boolean mBackFromStop;
    /**
     * Raw coordinates of the latest event seen by the item touch listener, updated even while the
     * pull gesture is disabled.
     */
    private float mRecentStayX, mRecentStayY;
    private IOnStateChangedListener mOnStateChangedListener;

    /**
     * Fraction of finger travel applied to the margin: a 200 px pull gives a 90 px margin.
     */
    private static final float MARGIN_RATIO = 0.45F;

    public ConversationRecyclerView(Context context) {
        super(context);
        init();
    }

    public ConversationRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ConversationRecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setItemAnimator(null);
        setOverScrollMode(View.OVER_SCROLL_NEVER);
        addOnItemTouchListener(new OnItemTouchListener() {
            @Override
            public boolean onInterceptTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {
                // Returning false lets normal scrolling continue; the listener only records where
                // the finger is.
                mRecentStayX = e.getRawX();
                mRecentStayY = e.getRawY();
                return false;
            }

            @Override
            public void onTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {

            }

            @Override
            public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

            }
        });
    }

    public float getRecentStayX() {
        return mRecentStayX;
    }

    public float getRecentStayY() {
        return mRecentStayY;
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        if (mDisabled) {
            return super.onTouchEvent(e);
        }
        float x = e.getRawX();
        float y = e.getRawY();

        switch (e.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mStartY = y;
                mLastX = x;
                mLastY = y;
                break;
            case MotionEvent.ACTION_MOVE:
                if (mDragging) {
                    // The finger moved back above the drag start, so the margin snaps to zero and
                    // the drag ends without animation, and later moves scroll the list again.
                    if (y < mStartY) {
                        mCurrentMarginTop = 0;
                        setMarginTop();
                        mStartY = 0;
                        mLastX = x;
                        mLastY = y;
                        mDragging = false;
                        break;
                    }
                    // The margin follows finger travel scaled by MARGIN_RATIO, so a start of 500
                    // and a y of 700 give (700-500)*0.45 = 90. Returning false without calling
                    // super keeps the list from scrolling under the drag.
                    mCurrentMarginTop = (int) ((y - mStartY) * MARGIN_RATIO);
                    mCurrentMarginTop = Math.max(mCurrentMarginTop, 0);
                    mLastX = x;
                    mLastY = y;
                    setMarginTop();
                    return false;
                }
                // 第一个子条目可见才能触发向下拖拽
                if (mDragEnabled && !canScrollVertically(-1) && y > mLastY && Math.abs(y - mLastY) > Math.abs(x - mLastX)) {
                    mStartY = y;
                    mLastX = x;
                    mLastY = y;
                    mDragging = true;
                    getParent().requestDisallowInterceptTouchEvent(true);
                    return true;
                }
                mLastX = x;
                mLastY = y;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mDragging) {
                    mStartY = 0;
                    mLastX = 0;
                    mLastY = 0;
                    // Below the stop margin the list springs back to zero over 300 ms; at or past
                    // it the list settles on the stop margin over 200 ms. With the default stop
                    // margin of zero, every release takes the second path. mDragging stays true
                    // until the animation ends.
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
        // All other events, including moves that do not start a drag, get normal scrolling.
        return super.onTouchEvent(e);
    }

    /**
     * Requires RelativeLayout.LayoutParams, because the cast throws for any other parent type.
     * Each call re-lays out the view and reports the new margin.
     */
    private void setMarginTop() {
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

    /**
     * 开启或关闭向下拖动
     */
    public void setDragEnabled(boolean enabled) {
        mDragEnabled = enabled;
    }

    public void setStopMarginTop(int stopMarginTop) {
        mStopMarginTop = stopMarginTop;
    }

    /**
     * Interpolates from the release margin to mStopMarginTop, so going from 300 to 200 gives 250
     * at the halfway point. When it ends it clears the drag state, arms mBackFromStop and reports
     * onReleased.
     */
    private void back2StopPosition(int startMarginTop) {
        ValueAnimator animator = ValueAnimator.ofFloat(0, 1);
        animator.setDuration(200);
        animator.addUpdateListener(valueAnimator -> {
            float animatedValue = (float) animator.getAnimatedValue();
            mCurrentMarginTop = (int) (startMarginTop - animatedValue * (startMarginTop - mStopMarginTop));
            setMarginTop();
        });

        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {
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
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
        animator.start();
    }

    /**
     * Shrinks the margin linearly to zero, so starting from 80 gives 60 a quarter of the way
     * through. When it ends it clears the drag state and reports onBack2OriginalPosition.
     */
    private void back2OriginalPosition(int startMarginTop) {
        ValueAnimator animator = ValueAnimator.ofFloat(0, 1);
        animator.setDuration(300);
        animator.addUpdateListener(valueAnimator -> {
            float animatedValue = (float) animator.getAnimatedValue();
            mCurrentMarginTop = (int) (startMarginTop - startMarginTop * animatedValue);
            setMarginTop();
        });

        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {
                mStartY = 0;
                mLastX = 0;
                mLastY = 0;
                mDragging = false;
                if (mOnStateChangedListener != null) {
                    mOnStateChangedListener.onBack2OriginalPosition();
                }
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
        animator.start();
    }

    /**
     * Acts only after a release ended at the stop margin, and clears the flag so a second call
     * does nothing until the next such release.
     */
    public void back2OriginalPositionFromStopPosition() {
        if (mBackFromStop) {
            mBackFromStop = false;
            back2OriginalPosition(mStopMarginTop);
        }
    }

    public void setOnStateChangedListener(IOnStateChangedListener onStateChangedListener) {
        mOnStateChangedListener = onStateChangedListener;
    }

    /**
     * Callbacks for each margin step, for settling at the stop margin, and for returning to zero.
     */
    public interface IOnStateChangedListener {
        void onMarginTopChanged(int marginTop);

        void onReleased();

        void onBack2OriginalPosition();
    }
}
