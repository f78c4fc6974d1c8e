/*
 * Pop-up menu offering the three article list modes, shown at a given position over the activity
 * window. The content view is inflated once in the constructor; the PopupWindow is built on the
 * first show and reused after that. Each option forwards its tap to the registered listener, if
 * one is set, and a tap does not close the window here, so the caller decides when to call
 * dismiss().
 */
package com.fenlavik.qaapp.chat.article_group.list;

import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.fenlavik.qaapp.R;
import com.fenlavik.qaapp.common.IActivity;

public class PopArticleModeActionWindow {

    private IActivity mActivity;

    private View mPopupView;
    private PopupWindow mPopupWindow;
    private TextView mModeMsgTv;
    private TextView mModeCreatedTv;
    private TextView mModePopularTv;

    private IOnArticleModeActionClickListener mOnArticleModeActionClickListener;

    public PopArticleModeActionWindow(IActivity activity) {
        mActivity = activity;
        initView();
    }

    private void initView() {
        // Inflated with no parent, so the root layout params in the XML are not applied; the
        // window size is set to wrap content in show instead.
        mPopupView = LayoutInflater.from(mActivity).inflate(R.layout.pop_article_mode_action, null);
        mModeMsgTv = mPopupView.findViewById(R.id.mode_msg_tv);
        mModeMsgTv.setOnClickListener(v -> {
            if (mOnArticleModeActionClickListener != null) {
                mOnArticleModeActionClickListener.onModeMsgClicked();
            }
        });
        mModeCreatedTv = mPopupView.findViewById(R.id.mode_created_tv);
        mModeCreatedTv.setOnClickListener(view -> {
            if (mOnArticleModeActionClickListener != null) {
                mOnArticleModeActionClickListener.onModeCreatedClicked();
            }
        });
        mModePopularTv = mPopupView.findViewById(R.id.mode_popular_tv);
        mModePopularTv.setOnClickListener(view -> {
            if (mOnArticleModeActionClickListener != null) {
                mOnArticleModeActionClickListener.onModePopularClicked();
            }
        });
    }

    public void show(int x, int y) {
        // A call to show while the window is already visible is ignored, so the window does not
        // move to the new position.
        if (mPopupWindow != null && mPopupWindow.isShowing()) return;

        if (mPopupWindow == null) {
            mPopupWindow = new PopupWindow(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            mPopupWindow.setContentView(mPopupView);
            // Focusable plus outside-touchable lets a touch outside the window, or the back key,
            // close it.
            mPopupWindow.setFocusable(true);
            mPopupWindow.setTouchable(true);
            mPopupWindow.setOutsideTouchable(true);
            mPopupWindow.setAnimationStyle(R.style.anim_center_in_and_out);
        }

        // With no gravity, x and y are offsets from the top-left of the decor view.
        mPopupWindow.showAtLocation(mActivity.getWindow().getDecorView(), Gravity.NO_GRAVITY, x, y);
    }

    public boolean isShowing() {
        return mPopupWindow != null && mPopupWindow.isShowing();
    }

    public void dismiss() {
        if (mPopupWindow != null && mPopupWindow.isShowing()) {
            mPopupWindow.dismiss();
        }
    }

    public interface IOnArticleModeActionClickListener {
        void onModeMsgClicked();
        void onModeCreatedClicked();
        void onModePopularClicked();
    }

    /**
     * The listener can be set before or after show, because the click handlers read this field at
     * tap time; with null, taps do nothing.
     */
    public void setOnArticleModeActionClickListener(IOnArticleModeActionClickListener onArticleModeActionClickListener) {
        this.mOnArticleModeActionClickListener = onArticleModeActionClickListener;
    }
}
