/*
 * Shows a full-screen popup with a version title, update notes and one confirm button. The content
 * view is inflated once in the constructor, and every later show call reuses it. show creates the
 * PopupWindow on its first call, then fills in the texts, stores the caller's listener and centers
 * the popup on the activity's decor view. click2Install, click2Download and startDownload change
 * the label, color and clickability of that same button while the popup is open. The stored
 * listener is cleared whenever the popup is dismissed.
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

public class PopVersionDialog {
    private View mPopupView;
    private PopupWindow mPopupWindow;
    private RelativeLayout mRootRl;
    private TextView mTitleHintTv;
    private TextView mUpdateInfoTv;
    private Button mConfirmBtn;

    private IOnConfirmClickListener mOnConfirmClickListener;

    private IActivity mActivity;

    public PopVersionDialog(IActivity activity) {
        this.mActivity = activity;

        initView();
    }

    private void initView() {
        // Inflated with no parent; the PopupWindow created in show gives the view its full-screen
        // size.
        mPopupView = LayoutInflater.from(mActivity).inflate(R.layout.pop_version_dialog, null);

        mRootRl = mPopupView.findViewById(R.id.root_rl);
        // Alpha runs from 0 to 255, so 100 leaves the root background partly see-through.
        mRootRl.getBackground().setAlpha(100);

        mTitleHintTv = mPopupView.findViewById(R.id.title_hint_tv);
        mUpdateInfoTv = mPopupView.findViewById(R.id.update_info_tv);

        mConfirmBtn = mPopupView.findViewById(R.id.confirm_btn);
        // Calls whichever listener the latest show stored; after a dismiss it is null, so taps do
        // nothing until show runs again.
        mConfirmBtn.setOnClickListener(view -> {
            if (mOnConfirmClickListener != null)
                mOnConfirmClickListener.onConfirmClick();
        });
    }

    public void show(String version, String updateInfo, boolean isForce, IOnConfirmClickListener onConfirmClickListener) {
        // A call while the popup is visible returns at once, keeping the current texts, listener
        // and isForce setting.
        if (mPopupWindow != null && mPopupWindow.isShowing())
            return;

        if (mPopupWindow == null) {
            mPopupWindow = new PopupWindow(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            mPopupWindow.setContentView(mPopupView);
            mPopupWindow.setClippingEnabled(false);
            mPopupWindow.setFocusable(true);
            mPopupWindow.setTouchable(true);
            mPopupWindow.setOutsideTouchable(true);
            mPopupWindow.setAnimationStyle(R.style.anim_center_in_and_out);
            // Dropping the listener on dismiss stops a callback from an earlier show firing for a
            // tap on a later one.
            mPopupWindow.setOnDismissListener(() -> mOnConfirmClickListener = null);
        }

        mTitleHintTv.setText(version);
        mUpdateInfoTv.setText(updateInfo);

        mOnConfirmClickListener = onConfirmClickListener;
        // isForce is captured for this call only: when true, tapping the backdrop does nothing;
        // when false, it dismisses the popup.
        mRootRl.setOnClickListener(view -> {
            if (!isForce) {
                dismiss();
            }
        });

        mPopupWindow.showAtLocation(mActivity.getWindow().getDecorView(), Gravity.CENTER, 0, 0);
    }

    public void dismiss() {
        if (mPopupWindow != null && mPopupWindow.isShowing())
            mPopupWindow.dismiss();
    }

    public void click2Install() {
        mConfirmBtn.setText("立即安装");
        mConfirmBtn.setTextColor(mActivity.getResources().getColor(R.color.theme_2));
        mConfirmBtn.setClickable(true);
    }

    public void click2Download() {
        mConfirmBtn.setText("立即下载");
        mConfirmBtn.setTextColor(mActivity.getResources().getColor(R.color.theme_2));
        mConfirmBtn.setClickable(true);
    }

    public void startDownload() {
        mConfirmBtn.setText("正在下载，可在通知栏查看进度");
        mConfirmBtn.setTextColor(mActivity.getResources().getColor(R.color.theme_2));
        // The button ignores taps until click2Install or click2Download makes it clickable again.
        mConfirmBtn.setClickable(false);
    }

    public interface IOnConfirmClickListener {
        void onConfirmClick();
    }

}
