/*
 * Shows a full-screen loading popup with a message and a spinning icon. show and dismiss control
 * the window. startLoading and endLoading toggle the icon, its rotation and a busy flag,
 * separately from whether the window is visible. While busy, taps on the root layout are ignored;
 * otherwise a tap dismisses the popup.
 */
package com.fenlavik.qaapp.common.view.pop;

import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenlavik.qaapp.R;
import com.fenlavik.qaapp.common.IActivity;

public class PopLoadingWindow {
    private IActivity mActivity;

    private PopupWindow mPopupWindow;
    private View mPopupView;

    // loading 进度条旋转动画
    private Animation mRotateAnim;
    private ImageView mLoadingIv;

    // loading 文本
    private TextView mLoadingTv;

    /**
     * True between startLoading and endLoading, and blocks tap-to-dismiss during that time.
     */
    private boolean mLoading;

    private RelativeLayout mRootRl;
    
    public PopLoadingWindow(IActivity iActivity) {
        mActivity = iActivity;
        initView();
    }

    private void initView() {
        mPopupView = LayoutInflater.from(mActivity).inflate(R.layout.pop_loading, null);

        mRootRl = (RelativeLayout)mPopupView.findViewById(R.id.root_rl);
        mRootRl.setOnClickListener(view -> {
            // While loading, the root swallows taps so the popup cannot be closed by touch; once
            // loading ends, a tap closes it.
            if (mLoading) {
                return;
            }
            dismiss();
        });

        mLoadingTv = (TextView)mPopupView.findViewById(R.id.loading_tv);
        mLoadingIv = (ImageView)mPopupView.findViewById(R.id.loading_iv);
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
        }

        mPopupWindow.showAtLocation(mActivity.getWindow().getDecorView(), Gravity.CENTER, 0, 0);
    }

    public void displayLoadingText(String text) {
        mLoadingTv.setText(text);
    }

    /**
     * Can be called before or after show, since it only touches views inflated in the constructor.
     */
    public void startLoading() {
        mLoading = true;
        mLoadingIv.setVisibility(View.VISIBLE);
        startRotate();
    }

    public void endLoading() {
        mLoading = false;
        mLoadingIv.setVisibility(View.INVISIBLE);
        endRotate();
    }

    public void dismiss() {
        if (mPopupWindow != null && mPopupWindow.isShowing()) {
            mPopupWindow.dismiss();
        }
    }

    /**
     * Tracks whether the rotation has started, so repeated startRotate calls do not restart the
     * animation from zero.
     */
    private boolean      mRotating;
    public void startRotate() {
        // 防止重复动画
        if (mRotating) {
            return;
        }

        if (null == mRotateAnim) {
            // Pivots at 0.5 of the icon's own width and height, which is its center. At 1000 ms
            // per turn, with INFINITE repeats and a linear interpolator, the icon makes a steady
            // one revolution per second.
            mRotateAnim = new RotateAnimation(0.0f, 360.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            mRotateAnim.setDuration(1000);
            mRotateAnim.setRepeatCount(Animation.INFINITE);
            mRotateAnim.setInterpolator(new LinearInterpolator());
            mRotateAnim.setFillAfter(true);
        }

        mLoadingIv.startAnimation(mRotateAnim);
        mRotating = true;
    }

    public void endRotate() {
        if (null != mRotateAnim) {
            mRotateAnim.cancel();
        }
        mLoadingIv.clearAnimation();
        mLoadingIv.invalidate();
        // Dropping the animation means the next startRotate builds a new one, starting again at 0
        // degrees.
        mRotateAnim = null;
        mRotating = false;
    }
}
