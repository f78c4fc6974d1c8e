/*
 * Wraps a full-screen PopupWindow around the share layout, which is inflated once in the
 * constructor; the window itself is created on the first show() and reused after. Each tap target
 * closes the menu first, and only the two share targets then call the listener, if one is set.
 */
package com.fenlavik.qaapp.chat.answer_expert.view;

import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.fenlavik.qaapp.R;
import com.fenlavik.qaapp.common.IActivity;

/**
 * Full-screen menu for choosing where to share: WeChat friends or the WeChat timeline. The choice
 * is passed to the listener, which does the sharing; the window only closes itself.
 */
public class PopShareWindow {
    private IActivity mActivity;

    private PopupWindow mPopupWindow;
    private View mPopupView;

    private RelativeLayout mRootRl;
    private LinearLayout mFriendsLl;
    private LinearLayout mTimelineLl;
    private Button mCancelBtn;

    public interface IOnShareMethodSelectedListener {
        void onFriendsSelected();

        void onTimelineSelected();
    }

    private IOnShareMethodSelectedListener mOnShareMethodSelectedListener;

    public PopShareWindow(IActivity activity) {
        mActivity = activity;
        initView();
    }

    private void initView() {
        // Inflated without a parent; the PopupWindow becomes its container on first show.
        mPopupView = LayoutInflater.from(mActivity).inflate(R.layout.pop_share, null);
        // 半透明背景; a tap on it outside the panel closes the window.
        mRootRl = (RelativeLayout) mPopupView.findViewById(R.id.root_rl);
        // setAlpha takes 0 to 255, so 120 leaves the backdrop a little under half opaque.
        mRootRl.getBackground().setAlpha(120);
        mRootRl.setOnClickListener(view -> dismiss());

        mFriendsLl = (LinearLayout) mPopupView.findViewById(R.id.friends_ll);
        mFriendsLl.setOnClickListener(view -> {
            // The menu closes before the callback, so it is gone whatever the listener does next.
            dismiss();
            if (mOnShareMethodSelectedListener != null) {
                mOnShareMethodSelectedListener.onFriendsSelected();
            }
        });

        mTimelineLl = (LinearLayout) mPopupView.findViewById(R.id.timeline_ll);
        mTimelineLl.setOnClickListener(view -> {
            dismiss();
            if (mOnShareMethodSelectedListener != null) {
                mOnShareMethodSelectedListener.onTimelineSelected();
            }
        });

        mCancelBtn = (Button) mPopupView.findViewById(R.id.cancel_btn);
        mCancelBtn.setOnClickListener(view -> dismiss());
    }

    public void show() {
        // A second show() while visible is ignored.
        if (mPopupWindow != null && mPopupWindow.isShowing()) {
            return;
        }

        if (mPopupWindow == null) {
            // Built once; these settings carry over to every later show.
            mPopupWindow = new PopupWindow(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            mPopupWindow.setContentView(mPopupView);
            mPopupWindow.setAnimationStyle(R.style.anim_center_in_and_out);
            mPopupWindow.setClippingEnabled(false);
            // A focusable window receives key events, so back closes it as well.
            mPopupWindow.setFocusable(true);
            mPopupWindow.setTouchable(true);
            mPopupWindow.setOutsideTouchable(true);
        }

        // Shown over the activity's decor view, centred with no offset.
        mPopupWindow.showAtLocation(mActivity.getWindow().getDecorView(), Gravity.CENTER, 0, 0);
    }

    public void dismiss() {
        if (mPopupWindow != null && mPopupWindow.isShowing()) {
            mPopupWindow.dismiss();
        }
    }

    public boolean isShowing() {
        return mPopupWindow != null && mPopupWindow.isShowing();
    }

    public void setOnShareMethodSelectedListener(IOnShareMethodSelectedListener listener) {
        mOnShareMethodSelectedListener = listener;
    }
}
