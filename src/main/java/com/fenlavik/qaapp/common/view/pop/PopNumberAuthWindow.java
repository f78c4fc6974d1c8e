/*
 * Shows a full-screen translucent popup holding a CollideLoadingView and animates the view while
 * the popup is up. The animation starts on each show. A dismiss listener, registered once when the
 * window is built, stops and resets the view, so each showing begins from a reset view.
 */
package com.fenlavik.qaapp.common.view.pop;

import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.fenlavik.qaapp.R;
import com.fenlavik.qaapp.common.IActivity;
import com.fenlavik.qaapp.common.view.load.CollideLoadingView;

public class PopNumberAuthWindow {
    private IActivity mActivity;

    private PopupWindow mPopupWindow;
    private View mPopupView;

    private RelativeLayout mRootRl;
    private CollideLoadingView mLoadingView;
    
    public PopNumberAuthWindow(IActivity iActivity) {
        mActivity = iActivity;
        initView();
    }

    private void initView() {
        mPopupView = LayoutInflater.from(mActivity).inflate(R.layout.pop_number_auth, null);
        // 半透明背景
        mRootRl = (RelativeLayout)mPopupView.findViewById(R.id.root_rl);
        // An alpha of 120 out of 255 gives a background about 47% opaque.
        mRootRl.getBackground().setAlpha(120);

        mLoadingView = (CollideLoadingView)mPopupView.findViewById(R.id.loading_view);
    }

    public void show() {
        if (mPopupWindow != null && mPopupWindow.isShowing()) {
            return;
        }

        if (mPopupWindow == null) {
            mPopupWindow = new PopupWindow(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            mPopupWindow.setContentView(mPopupView);
            mPopupWindow.setAnimationStyle(R.style.anim_center_in_and_out);
            mPopupWindow.setClippingEnabled(false);
            mPopupWindow.setFocusable(true);
            mPopupWindow.setTouchable(true);
            mPopupWindow.setOutsideTouchable(true);
            // Fires on each dismissal, whether from dismiss() or from the window closing itself.
            mPopupWindow.setOnDismissListener(() -> {
                mLoadingView.stopAnimate();
                mLoadingView.reset();
            });
        }
        // Started before showAtLocation; the early return above means a second show while the
        // popup is visible does not restart it.
        mLoadingView.startAnimate();
        mPopupWindow.showAtLocation(mActivity.getWindow().getDecorView(), Gravity.CENTER, 0, 0);
    }

    public void dismiss() {
        if (mPopupWindow != null && mPopupWindow.isShowing()) {
            mPopupWindow.dismiss();
        }
    }
}
