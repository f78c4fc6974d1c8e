/*
 * Bottom next-step button that can swap its label for a loading animation. A tap is ignored while
 * the hosting activity's network-loading flag is set. Otherwise it goes to onClickAccept when
 * next-step is enabled and to onClickRefuse when it is not. startLoading and endLoading set that
 * flag and switch between the label and one of two loading layouts, chosen by useUncommon.
 */
package com.fenlavik.qaapp.user.account.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenlavik.qaapp.R;
import com.fenlavik.qaapp.common.IActivity;
import com.fenlavik.qaapp.common.view.load.CommonLoadingLayout;
import com.fenlavik.qaapp.common.view.load.UncommonLoadingLayout;

/**
 * 底部有包含加载动画的“下一步”这样的布局类
 * */
public class NextMoveLayout extends RelativeLayout {

    private RelativeLayout mNextRl;
    private TextView mNextTv;
    private CommonLoadingLayout mCommonLoadingLayout;
    private UncommonLoadingLayout mUncommonLoadingLayout;
    /**
     * The hosting context must implement IActivity, or the cast in init throws ClassCastException.
     * The loading flag lives on that activity, so other views asking the same activity see it too.
     */
    private IActivity mActivity;

    private boolean mUseUncommon = false;
    /**
     * Starts false, so taps reach onClickRefuse until enableNextMove is called. This is separate
     * from the View enabled state, so the button still takes taps.
     */
    private boolean mEnabled = false;

    private IOnNextMoveClickListener mOnNextMoveClickListener;

    public NextMoveLayout(Context context) {
        super(context);
        init();
    }

    public NextMoveLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public NextMoveLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        inflate(getContext(), R.layout.layout_next_move, this);
        mActivity = (IActivity) getContext();
        mNextRl = findViewById(R.id.next_rl);
        mNextRl.setOnClickListener((view) -> {
            if (mActivity.isNetworkLoading()) {
                return;
            }
            // With no listener set, a tap does nothing, whether enabled or not.
            if (mOnNextMoveClickListener != null) {
                if (mEnabled) {
                    mOnNextMoveClickListener.onClickAccept();
                }
                else {
                    mOnNextMoveClickListener.onClickRefuse();
                }
            }
        });
        mNextTv = findViewById(R.id.next_tv);
        mCommonLoadingLayout = findViewById(R.id.common_loading_layout);
        mUncommonLoadingLayout = findViewById(R.id.uncommon_loading_layout);
    }

    /**
     * Takes a color value, not a color resource id.
     */
    public void setNavTextColor(int color) {
        mNextTv.setTextColor(color);
    }

    public void setNavBackground(int resId) {
        mNextRl.setBackgroundResource(resId);
    }

    /**
     * 改用 UncommonLoadingLayout 作为加载动画
     * */
    public void useUncommon() {
        // Call before startLoading and leave unchanged until endLoading, since both pick the
        // layout from this flag. Changing it in between would hide one layout while the other
        // keeps animating.
        mUseUncommon = true;
    }

    public void enableNextMove() {
        mEnabled = true;
    }

    public void disableNextMove() {
        mEnabled = false;
    }

    public void startLoading() {
        // From here until endLoading, taps on this button are dropped by the flag check in init.
        mActivity.setNetworkLoading(true);
        mNextTv.setVisibility(GONE);
        if (mUseUncommon) {
            mUncommonLoadingLayout.setVisibility(VISIBLE);
            mUncommonLoadingLayout.startAnimate();
        }
        else {
            mCommonLoadingLayout.setVisibility(VISIBLE);
            mCommonLoadingLayout.startAnimate();
        }
    }

    public void endLoading() {
        // Clears the flag so taps are handled again.
        mActivity.setNetworkLoading(false);
        mNextTv.setVisibility(VISIBLE);
        if (mUseUncommon) {
            mUncommonLoadingLayout.setVisibility(GONE);
            mUncommonLoadingLayout.endAnimate();
        }
        else {
            mCommonLoadingLayout.setVisibility(GONE);
            mCommonLoadingLayout.endAnimate();
        }
    }

    public void setNextMoveText(String text) {
        mNextTv.setText(text);
    }

    public void setOnNextMoveClickListener(IOnNextMoveClickListener onNextMoveClickListener) {
        this.mOnNextMoveClickListener = onNextMoveClickListener;
    }

    public interface IOnNextMoveClickListener {
        void onClickAccept();
        void onClickRefuse();
    }

}
