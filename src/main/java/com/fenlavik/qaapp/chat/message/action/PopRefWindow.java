/*
 * Shows the message quoted by a chat message in a full-screen popup centred over the activity, and
 * closes it on a tap on the root layout or the text. The popup view is inflated once in the
 * constructor. The PopupWindow is created on the first show call that passes its checks and is
 * reused after that. Each show rewrites the single TextView before displaying, and dismiss does
 * nothing when no popup is showing.
 */
package com.fenlavik.qaapp.chat.message.action;

import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenlavik.qaapp.R;
import com.fenlavik.qaapp.chat.message.base.Message;
import com.fenlavik.qaapp.common.IActivity;

public class PopRefWindow {
    private IActivity mActivity;
    /**
     * Stays null until show first reaches the creation step; both dismiss and the is-showing check
     * allow for null.
     */
    private PopupWindow mPopupWindow;
    private IOnImageMenuCancelListener mOnImageMenuCancelListener;

    private View mPopupView;
    private RelativeLayout mRootRl;
    private TextView mRevTv;


    public PopRefWindow(IActivity activity) {
        mActivity = activity;
        initView();
    }

    private void initView() {
        mPopupView = LayoutInflater.from(mActivity).inflate(R.layout.pop_ref, null);
        mRootRl = mPopupView.findViewById(R.id.root_rl);
        // The popup is MATCH_PARENT both ways, so a tap on this root anywhere on screen dismisses.
        mRootRl.setOnClickListener(v -> {
            dismiss();
        });

        mRevTv = mPopupView.findViewById(R.id.ref_tv);
        // Taps on the text itself also close the popup.
        mRevTv.setOnClickListener(v -> dismiss());
    }

    public void show(Message message) {
        // Returns without showing anything when the message quotes nothing.
        Message refMsg = message.getRefMsg();
        if (refMsg == null) {
            return;
        }
        // only text messages are shown
        if (refMsg.getMsgType() != 1) {
            return;
        }
        // A second call while the popup is open is ignored and the earlier text stays in place.
        if (mPopupWindow != null && mPopupWindow.isShowing()) {
            return;
        }
        if (mPopupWindow == null) {
            // Full-screen and unclipped so the root covers the whole decor view; focusable and
            // touchable so the popup takes input while open.
            mPopupWindow = new PopupWindow(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            mPopupWindow.setContentView(mPopupView);
            mPopupWindow.setAnimationStyle(R.style.anim_center_in_and_out);
            mPopupWindow.setClippingEnabled(false);
            mPopupWindow.setFocusable(true);
            mPopupWindow.setTouchable(true);
            mPopupWindow.setOutsideTouchable(true);
        }
        // The fixed mention prefix is tinted with the neg_red colour resource; the span covers the
        // prefix only, not the space or the quoted text after it.
        if (refMsg.isAtAll()) {
            SpannableString s = new SpannableString("@全体成员 " + refMsg.getText());
            s.setSpan(new ForegroundColorSpan(mActivity.getResources().getColor(R.color.neg_red)), 0, "@全体成员".length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            mRevTv.setText(s);
        } else if (refMsg.getAtUserID() > 0 && !TextUtils.isEmpty(refMsg.getAtUserNickname())) {
            SpannableString s = new SpannableString("@" + refMsg.getAtUserNickname() + " " + refMsg.getText());
            // The end index is the nickname length plus one for the leading @. With nickname "Ann"
            // the text is "@Ann hi", and the span covers indices 0 to 4, which is "@Ann".
            s.setSpan(new ForegroundColorSpan(mActivity.getResources().getColor(R.color.neg_red)), 0, refMsg.getAtUserNickname().length() + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            mRevTv.setText(s);
        } else {
            mRevTv.setText(refMsg.getText());
        }

        // Anchored to the activity's decor view with no offset.
        mPopupWindow.showAtLocation(mActivity.getWindow().getDecorView(), Gravity.CENTER, 0, 0);
    }

    public void dismiss() {
        if (mPopupWindow != null && mPopupWindow.isShowing()) {
            mPopupWindow.dismiss();
        }
    }

    private void startCapture() {
        mActivity.startCapture();
    }

    private void startSelectAlbum() {
        mActivity.startSelectAlbum();
    }

    public void setOnImageMenuCancelListener(IOnImageMenuCancelListener l) {
        mOnImageMenuCancelListener = l;
    }

    public interface IOnImageMenuCancelListener {
        public void onImageMenuCanceled();
    }
}
