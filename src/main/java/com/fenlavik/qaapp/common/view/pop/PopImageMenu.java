/*
 * Offers a full-screen popup with three choices: take a photo, pick from the album, or cancel.
 * Photo and album close the popup and then hand off to the activity's startCapture or
 * startSelectAlbum. Cancel closes it and then notifies an optional listener set through
 * setOnImageMenuCancelListener. The view is inflated once, and the PopupWindow is created on the
 * first show and reused.
 */
package com.fenlavik.qaapp.common.view.pop;

import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.fenlavik.qaapp.R;
import com.fenlavik.qaapp.common.IActivity;

public class PopImageMenu {
    private IActivity mActivity;

    private PopupWindow mPopupWindow;
    private View mPopupView;

    private Button mPhotoBtn;
    private Button mAlbumBtn;
    private Button mCancelBtn;
    private RelativeLayout mRootRl;

    public interface IOnImageMenuCancelListener {
        void onImageMenuCanceled();
    }

    /**
     * Kept across showings because nothing here clears it; pass null to
     * setOnImageMenuCancelListener to stop notifications.
     */
    private IOnImageMenuCancelListener mOnImageMenuCancelListener;

    public PopImageMenu(IActivity iActivity) {
        mActivity = iActivity;
        initView();
    }

    private void initView() {
        mPopupView = LayoutInflater.from(mActivity).inflate(R.layout.menu_image_method, null);
        // 半透明背景
        mRootRl = (RelativeLayout)mPopupView.findViewById(R.id.root_rl);
        // An alpha of 120 out of 255 leaves the background roughly 47% opaque.
        mRootRl.getBackground().setAlpha(120);

        mPhotoBtn = (Button)mPopupView.findViewById(R.id.photo_btn);
        mPhotoBtn.setOnClickListener(view -> {
            if (mPopupWindow != null) {
                mPopupWindow.dismiss();
            }
            // 启动拍照
            startCapture();
        });

        mAlbumBtn = (Button)mPopupView.findViewById(R.id.album_btn);
        mAlbumBtn.setOnClickListener(view -> {
            if (mPopupWindow != null) {
                mPopupWindow.dismiss();
            }
            // 启动相册选择
            startSelectAlbum();
        });

        mCancelBtn = (Button)mPopupView.findViewById(R.id.cancel_btn);
        mCancelBtn.setOnClickListener(view -> {
            // No null check is needed here, because the button can only be tapped while the window
            // is showing, so mPopupWindow is already set.
            mPopupWindow.dismiss();
            if (mOnImageMenuCancelListener != null) {
                mOnImageMenuCancelListener.onImageMenuCanceled();
            }
        });
    }

    public void show() {
        // A second show while the popup is visible is ignored.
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

        // Anchored to the activity's decor view and centered with no offset.
        mPopupWindow.showAtLocation(mActivity.getWindow().getDecorView(), Gravity.CENTER, 0, 0);
    }

    public void dismiss() {
        if (mPopupWindow != null && mPopupWindow.isShowing()) {
            mPopupWindow.dismiss();
        }
    }

    private void startCapture() {
        // Both helpers only forward to the activity; the popup itself handles no camera or gallery
        // result.
        mActivity.startCapture();
    }

    private void startSelectAlbum() {
        mActivity.startSelectAlbum();
    }

    public void setOnImageMenuCancelListener(IOnImageMenuCancelListener listener) {
        mOnImageMenuCancelListener = listener;
    }
}
