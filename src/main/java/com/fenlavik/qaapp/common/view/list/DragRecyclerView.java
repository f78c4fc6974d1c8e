/*
 * RecyclerView that can be pulled down from its top: it moves itself by changing its top margin
 * and springs back on release. onTouchEvent starts a drag only when the list is at its top and the
 * finger moves mostly downward. It tracks the margin during the move, and on release it animates
 * back to zero or to a stop margin, depending on how far the list was pulled. Dragging stays off
 * until setDisabled(false) is called, and the layout params must be RelativeLayout.LayoutParams.
 * Listeners hear each margin change, the end of each return animation, and short taps.
 */
package com.fenlavik.qaapp.common.view.list;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;

public class DragRecyclerView extends RecyclerView {

    /**
     * The margin grows at 0.45 of the finger's travel, so a 200-pixel pull gives a 90-pixel
     * margin.
     */
    private static final float MARGIN_RATIO = 0.45f;
    private float mStartY;
    private float mLastX;
    private float mLastY;
    private boolean mDragging;
    private boolean mDragEnabled = true;
    private int mCurrentMarginTop;
    /**
     * Starts true, so touch handling stays plain RecyclerView behaviour until setDisabled(false).
     */
    private boolean mDisabled = true;
    private IOnSimpleClickedListener mOnSimpleClickedListener;
    private IOnStateChangedListener mOnStateChangedListener;
    private int mStopMarginTop;
    /**
     * Set when the stop-position animation ends; back2OriginalPositionFromStopPosition acts only
     * while it is set.
     */
    private boolean mBackFromStop = false;
    /**
     * Time of the last ACTION_DOWN, used to treat a release within 200 ms as a simple click.
     */
    private long mLastDownTime = -1;

    public DragRecyclerView(Context context) {
        super(context);
        init();
    }

    public DragRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public DragRecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setItemAnimator(null);
        setOverScrollMode(View.OVER_SCROLL_NEVER);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        if(mDisabled) {
            return super.onTouchEvent(e);
        }
        // Raw screen coordinates are used because the view moves as its margin changes, which
        // would shift view-relative coordinates under the finger.
        float x=e.getRawX();
        float y=e.getRawY();
        switch (e.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mStartY = y;
                mLastX = x;
                mLastY = y;
                mLastDownTime = System.currentTimeMillis();
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                if (mDragging) {
                    mStartY = 0;
                    mLastX = 0;
                    mLastY = 0;
                    // Releasing below the stop margin returns the list to 0; releasing at or past
                    // it settles at mStopMarginTop. E.g. with a stop of 150, a release at 120
                    // springs back to 0 and one at 180 moves back to 150.
                    if (mCurrentMarginTop < mStopMarginTop) {
                        back2OriginalPosition(mCurrentMarginTop);
                    } else {
                        back2StopPosition(mCurrentMarginTop);
                    }
                    // Hands touch interception back to the parent, undoing the request made when
                    // the drag started.
                    getParent().requestDisallowInterceptTouchEvent(false);
                    return true;
                } else {
                    mStartY = 0;
                    mLastX = 0;
                    mLastY = 0;
                    // A gesture that never became a drag counts as a click if it is released
                    // within 200 ms of its down.
                    if (System.currentTimeMillis() - mLastDownTime < 200) {
                        if (mOnSimpleClickedListener != null) {
                            mOnSimpleClickedListener.onRecyclerClicked();
                        }
                    }
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if(mDragging) {
                    // Moving above the drag's start point ends the drag. The margin snaps to 0
                    // with no animation, and the event falls through to normal scrolling.
                    if (y < mStartY) {
                        mCurrentMarginTop = 0;
                        setMarginTop();
                        mStartY = 0;
                        mLastX = x;
                        mLastY = y;
                        mDragging = false;
                    } else {
                        // The margin follows the total travel from the drag's start, not the last
                        // step; e.g. start 300 and finger at 500 give (500-300)*0.45 = 90.
                        mCurrentMarginTop = (int) ((y - mStartY) * MARGIN_RATIO);
                        mCurrentMarginTop = Math.max(mCurrentMarginTop, 0);
                        mLastX = x;
                        mLastY = y;
                        setMarginTop();
                        // Returning false without calling super keeps the list from scrolling
                        // while it is being pulled.
                        return false;
                    }
                } else {
                    // A drag starts only if dragging is enabled, the list cannot scroll further
                    // up, and this step moves down with more vertical than horizontal travel. The
                    // start point is reset here, so the margin is measured from this point on.
                    if (mDragEnabled && (!canScrollVertically(-1)) && (y > mLastY) && (Math.abs(y - mLastY) > Math.abs(x - mLastX))) {
                        mStartY = y;
                        mLastX = x;
                        mLastY = y;
                        mDragging = true;
                        getParent().requestDisallowInterceptTouchEvent(true);
                        return true;
                    }
                }
                mLastX = x;
                mLastY = y;
                break;
            default:
                break;
        }
        return super.onTouchEvent(e);
    }

    private void setMarginTop () {
        // The cast fails unless the parent supplies RelativeLayout params.
        RelativeLayout.LayoutParams mLayoutParam = (RelativeLayout.LayoutParams) getLayoutParams();
        mLayoutParam.topMargin = mCurrentMarginTop;
        setLayoutParams(mLayoutParam);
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

    private void back2StopPosition(int marginTop) {
        ValueAnimator mBackAnimator = ValueAnimator.ofFloat(0, 1);
        mBackAnimator.setDuration(200);
        mBackAnimator.addUpdateListener(animation -> {
                float value = (Float) mBackAnimator.getAnimatedValue();
                // Moves linearly from the release margin to the stop margin; e.g. released at 180
                // with a stop of 150, value 0.5 gives 165.
                mCurrentMarginTop = (int) (marginTop - value*(marginTop -mStopMarginTop));
                setMarginTop();
            }
        );
        mBackAnimator.addListener(new ValueAnimator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                mStartY = 0;
                mLastX = 0;
                mLastY = 0;
                mDragging = false;
                // Records that the list rests at the stop margin, so a later call can return it to
                // 0.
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
        mBackAnimator.start();
    }

    private void back2OriginalPosition(int marginTop) {
        ValueAnimator mBackAnimator = ValueAnimator.ofFloat(0, 1);
        mBackAnimator.setDuration(300);
        mBackAnimator.addUpdateListener(animation -> {
            float value = (Float) mBackAnimator.getAnimatedValue();
            // Moves linearly to 0 over 300 ms; e.g. from 90, value 0.5 gives 45.
            mCurrentMarginTop = (int) (marginTop - value*marginTop);
            setMarginTop();
                }
        );
        mBackAnimator.addListener(new ValueAnimator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                mStartY = 0;
                mLastX = 0;
                mLastY = 0;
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
        mBackAnimator.start();
    }

    public void back2OriginalPositionFromStopPosition() {
        // Acts only after the stop animation has ended. Clearing the flag first means repeated
        // calls start only one return animation.
        if (mBackFromStop) {
            mBackFromStop = false;
            back2OriginalPosition(mStopMarginTop);
        }
    }

    public void setOnStateChangedListener(IOnStateChangedListener onStateChangedListener) {
        mOnStateChangedListener = onStateChangedListener;
    }

    public void setOnSimpleClickedListener(IOnSimpleClickedListener onSimpleClickedListener) {
        mOnSimpleClickedListener = onSimpleClickedListener;
    }

    public interface IOnStateChangedListener{
        void onMarginTopChanged(int marginTop);
        void onReleased();
        void onBack2OriginalPosition();
    }

    public interface IOnSimpleClickedListener{
        void onRecyclerClicked();
    }
}
