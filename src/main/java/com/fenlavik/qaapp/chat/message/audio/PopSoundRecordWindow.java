/*
 * Presents the sound recording panel in a full-screen popup that enters from the bottom of the
 * activity. The panel view is inflated once in the constructor. The PopupWindow is created on the
 * first show and reused afterwards. Both the panel's quit handler and a tap on the root dismiss
 * it, and record status callbacks are passed straight to the embedded SoundRecordLayout.
 */
package com.fenlavik.qaapp.chat.message.audio;

import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.fenlavik.qaapp.R;
import com.fenlavik.qaapp.common.IActivity;

public class PopSoundRecordWindow {
    private IActivity mActivity;
    private PopupWindow mPopupWindow;

    private View mPopupView;
    private RelativeLayout mRootRl;

    private SoundRecordLayout mSoundRecordLayout;

    public PopSoundRecordWindow(IActivity activity) {
        mActivity = activity;
        initView();
    }

    private void initView() {
        mPopupView = LayoutInflater.from(mActivity).inflate(R.layout.pop_sound_record, null);

        mSoundRecordLayout = mPopupView.findViewById(R.id.sound_record_layout);
        // The panel's quit callback closes the popup.
        mSoundRecordLayout.setQuitRecordHandler(() -> {
            dismiss();
        });

        mRootRl = mPopupView.findViewById(R.id.root_rl);
        // Any tap that reaches the root layout also dismisses.
        mRootRl.setOnClickListener(v -> {
            dismiss();
        });
    }

    public void show() {
        // Ignored while the popup is already showing.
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
            mPopupWindow.setAnimationStyle(R.style.anim_bottom_in_and_out);
        }
        // Bottom gravity over the decor view with no offset, matching the bottom-in animation
        // style set above.
        mPopupWindow.showAtLocation(mActivity.getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);
    }

    public void dismiss() {
        if(mPopupWindow != null && mPopupWindow.isShowing()) {
            mPopupWindow.dismiss();
        }
    }

    public void setOnRecordStatusChangeListener(SoundRecordLayout.IOnRecordStatusChangeListener listener) {
        // Can be called before show, because the panel exists from construction.
        mSoundRecordLayout.setOnRecordStatusChangeListener(listener);
    }

}
