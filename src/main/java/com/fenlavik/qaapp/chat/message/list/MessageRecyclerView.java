/*
 * Message list that tracks finger direction in onTouchEvent. When scrolling settles, it asks the
 * adapter to load older items if the top was reached, or newer items if the bottom was reached.
 * The scroll callbacks also keep a flag for whether the last item is fully visible, and pass the
 * first and last fully visible positions to optional listeners. The adapter must be set through
 * setAdapter(MessageAdapter), because the scroll callbacks read that field directly.
 */
package com.fenlavik.qaapp.chat.message.list;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.fenlavik.qaapp.common.view.list.CustomLinearLayoutManager;

public class MessageRecyclerView extends RecyclerView {
    public static final int DATA_CHANGE_TYPE_ADD_OLD = 1;
    public static final int DATA_CHANGE_TYPE_ADD_NEW = 2;
    public static final int DATA_CHANGE_TYPE_UPDATE = 3;

    private CustomLinearLayoutManager mLayoutManager;
    private MessageAdapter mAdapter;
    /**
     * Direction of the latest finger move. "Up" means the finger moved down the screen, bringing
     * earlier items into view. The flags keep their values after the finger lifts, so the idle
     * check after a fling still sees them.
     */
    private boolean mScrollingUp;
    private boolean mScrollingDown;
    private IOnScrollListener mOnScrollListener;
    private IOnScrollStopListener mOnScrollStopListener;
    /**
     * Last raw touch sample; -1 means no touch is in progress.
     */
    private float mTouchRawX = -1;
    private float mTouchRawY = -1;
    /**
     * True when the last item is fully visible. It is updated on every scroll and also set right
     * away by the scroll-to-end methods.
     */
    private boolean mCurrentScrolledToEnd;

    public MessageRecyclerView(Context context) {
        super(context);

        init();
    }

    public MessageRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);

        init();
    }

    public MessageRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        init();
    }

    private void init() {
        // With no item animator, inserts and updates appear at once.
        setItemAnimator(null);

        mLayoutManager = new CustomLinearLayoutManager(getContext());
        setLayoutManager(mLayoutManager);

        addOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    int firstCompletelyVisibleItemPosition = mLayoutManager.findFirstCompletelyVisibleItemPosition();
                    int lastCompletelyVisibleItemPosition = mLayoutManager.findLastCompletelyVisibleItemPosition();

                    // Example: after an upward drag, 30 items with positions 0 to 7 fully visible
                    // gives 8 < 30, so a backward load starts. With 5 items all visible, 5 < 5
                    // fails and nothing loads, because the list already fits.
                    if (mScrollingUp && firstCompletelyVisibleItemPosition == 0
                            && lastCompletelyVisibleItemPosition - firstCompletelyVisibleItemPosition + 1 < mAdapter.getItemCount()) {
                        mAdapter.startBackwardLoad();
                    }
                    // Newer items load when the last item is fully visible after a downward drag.
                    if (mScrollingDown && lastCompletelyVisibleItemPosition == mAdapter.getItemCount() - 1
                            && lastCompletelyVisibleItemPosition - firstCompletelyVisibleItemPosition + 1 <= mAdapter.getItemCount())
                    {
                        mAdapter.startForwardLoad();
                    }

                    // Called on every idle, after any load request.
                    if (mOnScrollStopListener != null) {
                        mOnScrollStopListener.onScrollStop(firstCompletelyVisibleItemPosition, lastCompletelyVisibleItemPosition);
                    }
                }
            }

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                int firstCompletelyVisibleItemPosition = mLayoutManager.findFirstCompletelyVisibleItemPosition();
                int lastCompletelyVisibleItemPosition = mLayoutManager.findLastCompletelyVisibleItemPosition();

                // Recomputed on every scroll frame, so once real scrolling happens it replaces the
                // value set early by scrollToEnd or smoothScrollToEnd.
                mCurrentScrolledToEnd = lastCompletelyVisibleItemPosition >= mAdapter.getItemCount() - 1;

                if (mOnScrollListener != null) {
                    mOnScrollListener.onScroll(firstCompletelyVisibleItemPosition, lastCompletelyVisibleItemPosition);
                }
            }
        });

        // Turns off the edge glow at both ends of the list.
        setOverScrollMode(View.OVER_SCROLL_NEVER);
    }

    @Override
    public CustomLinearLayoutManager getLayoutManager() {
        return mLayoutManager;
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        switch (e.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mTouchRawX = e.getRawX();
                mTouchRawY = e.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:
                // Compared with the previous sample, not the down point, and then the sample is
                // replaced, so the direction follows each step of the drag.
                mScrollingUp = e.getRawY() > mTouchRawY;
                mScrollingDown = e.getRawY() < mTouchRawY;

                mTouchRawX = e.getRawX();
                mTouchRawY = e.getRawY();
                break;
            case MotionEvent.ACTION_UP:
                // Reset to -1 on lift or cancel; the direction flags keep their values for the
                // idle check.
                mTouchRawX = -1;
                mTouchRawY = -1;
                break;
            case MotionEvent.ACTION_CANCEL:
                mTouchRawX = -1;
                mTouchRawY = -1;
                break;
            default:
                break;
        }

        // Always passes the event on to RecyclerView, so normal dragging and flinging still work.
        return super.onTouchEvent(e);
    }

    public int findFirstCompletelyVisibleItemPosition() {
        // Falls back to 0 when no layout manager is set.
        if (mLayoutManager == null) {
            return 0;
        }

        return mLayoutManager.findFirstCompletelyVisibleItemPosition();
    }

    public boolean isCurrentScrolledToEnd() {
        return mCurrentScrolledToEnd;
    }

    public void scrollToEnd() {
        if (getAdapter() != null) {
            scrollToPosition(getAdapter().getItemCount() - 1);
            // Set right away instead of waiting for onScrolled.
            mCurrentScrolledToEnd = true;
        }
    }

    public void smoothScrollToEnd() {
        if (getAdapter() != null) {
            smoothScrollToPosition(getAdapter().getItemCount() - 1);
            mCurrentScrolledToEnd = true;
        }
    }

    public void scrollToPositionWithOffset(int position) {
        if (mLayoutManager != null) {
            mLayoutManager.scrollToPositionWithOffset(position, 0);
        }
    }

    public void setAdapter(MessageAdapter messageAdapter) {
        super.setAdapter(messageAdapter);
        // Keeps the typed reference that the scroll callbacks use for item counts and load
        // requests.
        mAdapter = messageAdapter;
    }

    public void setOnScrollListener(IOnScrollListener onScrollListener) {
        mOnScrollListener = onScrollListener;
    }

    public void setOnScrollStopListener(IOnScrollStopListener onScrollStopListener) {
        mOnScrollStopListener = onScrollStopListener;
    }

    public interface IOnScrollListener {
        void onScroll(int firstCompletelyVisibleItemPosition, int lastCompletelyVisibleItemPosition);
    }

    public interface IOnScrollStopListener {
        void onScrollStop(int firstCompletelyVisibleItemPosition, int lastCompletelyVisibleItemPosition);
    }
}
