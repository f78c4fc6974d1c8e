/*
 * Shows a full-screen popup holding only a loading animation, over the activity's decor view,
 * until dismiss is called. The popup is created on the first show and reused after that. Each show
 * starts the animation, and the dismiss listener stops and resets it.
 */
package com.fenlavik.qaapp.commerce.order;

import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.fenlavik.qaapp.R;
import com.fenlavik.qaapp.common.IActivity;
import com.fenlavik.qaapp.common.view.load.CollideLoadingView;

public class PopCreateOrderWindow {

    private IActivity mActivity;

    private View mPopupView;
    private PopupWindow mPopupWindow;

    private RelativeLayout mRootRl;
    private CollideLoadingView mLoadingView;

    public PopCreateOrderWindow(IActivity activity){

        mActivity = activity;
        initView();

    }

    private void initView(){

        mPopupView = LayoutInflater.from(mActivity).inflate(R.layout.pop_create_order, null);

        mRootRl = mPopupView.findViewById(R.id.root_rl);

        mLoadingView = mPopupView.findViewById(R.id.loading_view);

    }

    public void show(){

        // A show call while the popup is visible does nothing, so the animation is not restarted.
        if(mPopupWindow != null && mPopupWindow.isShowing()) return;

        // The popup is built once and reused. Outside touches can close it, which also runs the
        // dismiss listener.
        if(mPopupWindow == null){

            mPopupWindow = new PopupWindow(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
            mPopupWindow.setContentView(mPopupView);
            mPopupWindow.setAnimationStyle(R.style.anim_center_in_and_out);

            mPopupWindow.setClippingEnabled(false);
            mPopupWindow.setFocusable(true);
            mPopupWindow.setTouchable(true);
            mPopupWindow.setOutsideTouchable(true);
            // Runs for every way the popup closes, so the animation never keeps running after it
            // is hidden.
            mPopupWindow.setOnDismissListener(() -> {

                mLoadingView.stopAnimate();
                mLoadingView.reset();

            });

        }

        // Started before showing so the animation is already running when the popup appears.
        mLoadingView.startAnimate();

        mPopupWindow.showAtLocation(mActivity.getWindow().getDecorView(), Gravity.CENTER, 0, 0);

    }

    public void dismiss(){

        if(mPopupWindow != null && mPopupWindow.isShowing()){
            mPopupWindow.dismiss();
        }

    }

}
