/*
 * Shows a full-screen confirm/cancel popup centered over the activity, with a title and a confirm
 * button whose text and color the caller picks. The content view is inflated once in the
 * constructor, and the PopupWindow is built on the first show and then reused. A show call while
 * the popup is visible returns without changing anything. Both button handlers call the stored
 * callback and then dismiss, and each dismissal clears the callbacks, so a later show starts
 * without old ones.
 */
package com.fenlavik.qaapp.common.view.pop;

import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenlavik.qaapp.R;
import com.fenlavik.qaapp.common.IActivity;

public class PopActionDialog {
    /**
     * Used as the Context for inflating the layout and as the source of the window whose decor
     * view anchors the popup.
     */
    private IActivity mActivity;

    private PopupWindow mPopupWindow;
    private View mPopupView;

    // 控件
    private TextView mTitleHintTv;
    private Button mCancelBtn;
    private Button mConfirmBtn;
    private RelativeLayout mRootRl;


    // 通知接口
    public interface IOnConfirmClickListener {
        void onConfirmClick();
    }
    /**
     * Set by either show overload and reset to null on each dismissal.
     */
    private IOnConfirmClickListener mOnConfirmClickListener;

    public interface IOnCancelClickListener {
        void onCancelClick();
    }
    /**
     * Only the five-argument show sets this, and dismissal resets it to null, so a popup opened
     * with the four-argument overload has no cancel callback.
     */
    private IOnCancelClickListener mOnCancelClickListener;

    public PopActionDialog(IActivity iActivity) {
        mActivity = iActivity;
        initView();
    }

    private void initView() {
        mPopupView = LayoutInflater.from(mActivity).inflate(R.layout.pop_action_dialog, null);
        // 半透明背景
        mRootRl = (RelativeLayout)mPopupView.findViewById(R.id.root_rl);
        // Drawable alpha runs from 0 to 255, so 100 leaves the background about 39% opaque.
        mRootRl.getBackground().setAlpha(100);

        mTitleHintTv = (TextView)mPopupView.findViewById(R.id.title_hint_tv);

        mCancelBtn = (Button)mPopupView.findViewById(R.id.cancel_btn);
        mCancelBtn.setOnClickListener(view -> {
            // The callback runs before dismiss() because dismiss() nulls both listeners; in the
            // reverse order the callback would never fire.
            if (mOnCancelClickListener != null) {
                mOnCancelClickListener.onCancelClick();
            }
            dismiss();
        });

        mConfirmBtn = (Button)mPopupView.findViewById(R.id.confirm_btn);
        mConfirmBtn.setOnClickListener(view -> {
            if (mOnConfirmClickListener != null) {
                mOnConfirmClickListener.onConfirmClick();
            }
            dismiss();
        });
    }

    public void show(String titleText, String confirmText, int textColor, IOnConfirmClickListener confirmListener) {
        // Returning here keeps the current title and listener in place when show is called again
        // while the popup is visible.
        if (mPopupWindow != null && mPopupWindow.isShowing()) {
            return;
        }

        if (mPopupWindow == null) {
            // MATCH_PARENT on both axes sizes the window to the full screen. With clipping
            // disabled it is not held inside the screen bounds, and because it is focusable it
            // receives key presses such as back.
            mPopupWindow = new PopupWindow(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            mPopupWindow.setContentView(mPopupView);
            mPopupWindow.setClippingEnabled(false);
            mPopupWindow.setFocusable(true);
            mPopupWindow.setTouchable(true);
            mPopupWindow.setOutsideTouchable(true);
            mPopupWindow.setAnimationStyle(R.style.anim_center_in_and_out);
            mPopupWindow.setOnDismissListener(() -> {
                mOnConfirmClickListener = null;
                mOnCancelClickListener = null;
            });
        }

        // set content
        mTitleHintTv.setText(titleText);
        mConfirmBtn.setText(confirmText);
        mConfirmBtn.setTextColor(textColor);
        mOnConfirmClickListener = confirmListener;

        // The decor view supplies the window token, and Gravity.CENTER with zero offsets places
        // the popup at the screen center.
        mPopupWindow.showAtLocation(mActivity.getWindow().getDecorView(), Gravity.CENTER, 0, 0);
    }

    /**
     * If this overload creates the window first, the dismiss callback clears both listeners, as
     * dismiss() below does.
     */
    public void show(String titleText, String confirmText, int textColor, IOnConfirmClickListener confirmListener, IOnCancelClickListener cancelListener) {
        if (mPopupWindow != null && mPopupWindow.isShowing()) {
            return;
        }
        if (mPopupWindow == null) {
            mPopupWindow = new PopupWindow(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            mPopupWindow.setContentView(mPopupView);
            mPopupWindow.setClippingEnabled(false);
            mPopupWindow.setFocusable(true);
            mPopupWindow.setTouchable(true);
            mPopupWindow.setOutsideTouchable(true);
            mPopupWindow.setAnimationStyle(R.style.anim_center_in_and_out);
            mPopupWindow.setOnDismissListener(() -> {
                mOnConfirmClickListener = null;
                mOnCancelClickListener = null;
            });
        }

        // set content
        mTitleHintTv.setText(titleText);
        mConfirmBtn.setText(confirmText);
        mConfirmBtn.setTextColor(textColor);
        mOnConfirmClickListener = confirmListener;
        mOnCancelClickListener = cancelListener;

        mPopupWindow.showAtLocation(mActivity.getWindow().getDecorView(), Gravity.CENTER, 0, 0);
    }

    public void dismiss() {
        if (mPopupWindow != null && mPopupWindow.isShowing()) {
            mPopupWindow.dismiss();
        }
        mOnConfirmClickListener = null;
        mOnCancelClickListener = null;
    }
}
