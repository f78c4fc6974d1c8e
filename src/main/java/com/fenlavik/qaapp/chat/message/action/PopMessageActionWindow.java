/*
 * Shows a horizontal popup of message actions above or below a message's on-screen bounds and
 * forwards the chosen action to one listener. The popup view and its seven action cells are looked
 * up once at construction, and the PopupWindow is created on the first show and reused. Each show
 * call runs displayMessageActions, which sets every cell's visibility, icon, label and click
 * handler for that message and returns how many cells are visible; show sizes the popup from that
 * count and then places it. The count and the visibility rules must change together, or the popup
 * is sized for the wrong number of cells.
 */
package com.fenlavik.qaapp.chat.message.action;

import android.graphics.Rect;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.fenlavik.qaapp.R;
import com.fenlavik.qaapp.chat.message.base.Message;
import com.fenlavik.qaapp.common.IActivity;
import com.fenlavik.qaapp.utils.MeasureHelper;

public class PopMessageActionWindow {
    private IActivity mActivity;
    private View mPopupView;
    private PopupWindow mPopupWindow;
    private MessageActionLayout mCopyLayout;
    private MessageActionLayout mRefLayout;
    private MessageActionLayout mAtLayout;
    private MessageActionLayout mRevokeLayout;
    private MessageActionLayout mReportLayout;
    private MessageActionLayout mMuteLayout;
    private MessageActionLayout mImageEditLayout;

    private Message mMessage;
    private IOnMessageActionClickListener mOnMessageActionClickListener;

    public PopMessageActionWindow(IActivity activity) {
        mActivity = activity;

        initView();
    }

    private void initView() {
        mPopupView = LayoutInflater.from(mActivity).inflate(R.layout.pop_message_action, null);

        mCopyLayout = (MessageActionLayout) mPopupView.findViewById(R.id.copy_layout);
        mRefLayout = (MessageActionLayout) mPopupView.findViewById(R.id.ref_layout);
        mAtLayout = (MessageActionLayout) mPopupView.findViewById(R.id.at_layout);
        mRevokeLayout = (MessageActionLayout) mPopupView.findViewById(R.id.revoke_layout);
        mReportLayout = (MessageActionLayout) mPopupView.findViewById(R.id.report_layout);
        mMuteLayout = (MessageActionLayout) mPopupView.findViewById(R.id.mute_layout);
        mImageEditLayout = (MessageActionLayout) mPopupView.findViewById(R.id.image_edit_layout);
    }

    /**
     * Returns without changes while the popup is open, so the cells keep the handlers bound to the
     * message on screen. The message must be non-null, because its type and flags are read
     * directly.
     */
    public void show(Message message, int position, Rect viewRect) {
        if (mPopupWindow != null) {
            if (mPopupWindow.isShowing()) {
                return;
            }
        }

        if (mPopupWindow == null) {
            mPopupWindow = new PopupWindow(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            mPopupWindow.setContentView(mPopupView);
            mPopupWindow.setTouchable(true);
            mPopupWindow.setOutsideTouchable(true);
            mPopupWindow.setAnimationStyle(R.style.anim_center_in_and_out);
        }

        mMessage = message;

        int actionNum = displayMessageActions(message, position);

        // Cells and gaps alternate, with a gap at each end: 5 actions, 120px cells and 10px gaps
        // give 5*120 + 6*10 = 660px.
        int popupWidth = mActivity.getResources().getDimensionPixelOffset(R.dimen.w_message_action_width) * actionNum
                + mActivity.getResources().getDimensionPixelOffset(R.dimen.w_pop_message_action_gap_hor) * (actionNum + 1);
        // Top and bottom padding plus the icon plus one line of label text, with the 12-size text
        // dimension used as that line's height.
        int popupHeight = mActivity.getResources().getDimensionPixelOffset(R.dimen.h_pop_message_action_padding_ver) * 2
                + mActivity.getResources().getDimensionPixelOffset(R.dimen.h_message_action_icon_size)
                + mActivity.getResources().getDimensionPixelOffset(R.dimen.text_size_12);

        // center the popup over the message, kept 50px inside the screen edges
        int pointX = Math.max(50, ((viewRect.left + viewRect.right) - popupWidth) / 2);
        // With a 1080px screen, a 660px popup and a message spanning x 100 to 300, the centred
        // value (400 - 660) / 2 = -130 is raised to 50, and the right bound 1080 - 50 - 660 = 370
        // leaves it at 50; the right bound is applied last, so it wins when both bounds cannot
        // hold.
        pointX = Math.min(MeasureHelper.getInstance().getScreenWidth() - 50 - popupWidth, pointX);
        int pointY = 0;

        // Above the message when its top is more than 250px down, with a 15px gap (top 800 and
        // height 200 give pointY 585); otherwise 15px below its bottom.
        if (viewRect.top > 250) {
            pointY = viewRect.top - popupHeight - 15;
        }
        else {
            pointY = viewRect.bottom + 15;
        }

        mPopupWindow.showAtLocation(mActivity.getWindow().getDecorView(), Gravity.NO_GRAVITY, pointX, pointY);
    }

    /**
     * Rebinds every cell on each call, and each handler captures this call's message and position,
     * so clicks report the message the popup was last shown for. When called on its own, the popup
     * is not resized, since sizing happens only in show.
     */
    public int displayMessageActions(Message message, int position) {
        if (message.getMsgType() == 1) {
            mCopyLayout.setVisibility(View.VISIBLE);
            mCopyLayout.getIconIv().setBackgroundResource(R.drawable.msg_copy);
            mCopyLayout.getNameTv().setTextColor(mActivity.getResources().getColor(R.color.white));
            mCopyLayout.getNameTv().setText("复制");
            mCopyLayout.setOnMessageActionClickListener(() -> {
                if (mOnMessageActionClickListener != null) {
                    mOnMessageActionClickListener.onActionCopyClick(message, position);
                }
            });
        }
        else {
            mCopyLayout.setVisibility(View.GONE);
        }

        // Type 1 shows copy and type 2 shows image edit; a message has one type, so at most one of
        // these two cells is visible.
        if (message.getMsgType() == 2) {
            mImageEditLayout.setVisibility(View.VISIBLE);
            mImageEditLayout.getIconIv().setBackgroundResource(R.drawable.chat_ic_image_edit);
            mImageEditLayout.getNameTv().setTextColor(mActivity.getResources().getColor(R.color.white));
            mImageEditLayout.getNameTv().setText("编辑");
            mImageEditLayout.setOnMessageActionClickListener(() -> {
                if (mOnMessageActionClickListener != null) {
                    mOnMessageActionClickListener.onActionImageEdit(message, position);
                }
            });
        }
        else {
            mImageEditLayout.setVisibility(View.GONE);
        }

        // The at and reply cells share the isReferEnabled flag, so they appear and hide together,
        // which is why the count below subtracts 2 for it.
        if (message.isReferEnabled()) {
            mAtLayout.setVisibility(View.VISIBLE);
            mAtLayout.getIconIv().setBackgroundResource(R.drawable.msg_at_1);
            mAtLayout.getNameTv().setTextColor(mActivity.getResources().getColor(R.color.white));
            mAtLayout.getNameTv().setText("提醒");
            mAtLayout.setOnMessageActionClickListener(() -> {
                if (mOnMessageActionClickListener != null) {
                    mOnMessageActionClickListener.onActionAtClick(message, position);
                }
            });
        }
        else {
            mAtLayout.setVisibility(View.GONE);
        }

        if (message.isReferEnabled()) {
            mRefLayout.setVisibility(View.VISIBLE);
            mRefLayout.getIconIv().setBackgroundResource(R.drawable.msg_refer);
            mRefLayout.getNameTv().setTextColor(mActivity.getResources().getColor(R.color.white));
            mRefLayout.getNameTv().setText("回复");
            mRefLayout.setOnMessageActionClickListener(() -> {
                if (mOnMessageActionClickListener != null) {
                    mOnMessageActionClickListener.onActionRefClick(message, position);
                }
            });
        }
        else {
            mRefLayout.setVisibility(View.GONE);
        }

        if (message.isRevokeEnabled()) {
            mRevokeLayout.setVisibility(View.VISIBLE);
            mRevokeLayout.getIconIv().setBackgroundResource(R.drawable.msg_revoke);
            mRevokeLayout.getNameTv().setTextColor(mActivity.getResources().getColor(R.color.white));
            mRevokeLayout.getNameTv().setText("撤回");
            mRevokeLayout.setVisibility(View.VISIBLE);
            mRevokeLayout.setOnMessageActionClickListener(() -> {
                if (mOnMessageActionClickListener != null) {
                    mOnMessageActionClickListener.onActionRevokeClick(message, position);
                }
            });
        }
        else {
            mRevokeLayout.setVisibility(View.GONE);
        }

        // Report has no condition and is visible for every message.
        mReportLayout.getIconIv().setBackgroundResource(R.drawable.msg_report);
        mReportLayout.getNameTv().setTextColor(mActivity.getResources().getColor(R.color.white));
        mReportLayout.getNameTv().setText("举报");
        mReportLayout.setVisibility(View.VISIBLE);
        mReportLayout.setOnMessageActionClickListener(() -> {
            if (mOnMessageActionClickListener != null) {
                mOnMessageActionClickListener.onActionReportClick(message, position);
            }
        });

        if (message.isMuteEnabled()) {
            mMuteLayout.setVisibility(View.VISIBLE);
            mMuteLayout.getIconIv().setBackgroundResource(R.drawable.msg_mute);
            mMuteLayout.getNameTv().setTextColor(mActivity.getResources().getColor(R.color.white));
            mMuteLayout.getNameTv().setText("禁言");
            mMuteLayout.setVisibility(View.VISIBLE);
            mMuteLayout.setOnMessageActionClickListener(() -> {
                if (mOnMessageActionClickListener != null) {
                    mOnMessageActionClickListener.onActionMuteClick(message, position);
                }
            });
        }
        else {
            mMuteLayout.setVisibility(View.GONE);
        }

        // number of visible actions, used to size the popup
        int showActionNum = 6;

        if (message.getMsgType() != 1 && message.getMsgType() != 2) {
            showActionNum -= 1;
        }

        if (!message.isReferEnabled()) {
            showActionNum -= 2;
        }

        if (!message.isRevokeEnabled()) {
            showActionNum -= 1;
        }


        if (!message.isMuteEnabled()) {
            showActionNum -= 1;
        }

        return showActionNum;
    }

    /**
     * False before the first show, because the window is not created until then.
     */
    public boolean isShowing() {
        return mPopupWindow != null && mPopupWindow.isShowing();
    }

    /**
     * Does nothing before the first show or once the popup is closed.
     */
    public void dismiss() {
        if (mPopupWindow != null) {
            if (mPopupWindow.isShowing()) {
                mPopupWindow.dismiss();
            }
        }
    }

    /**
     * Each cell's handler reads this field at click time, so it may be set before or after show;
     * with null, clicks do nothing.
     */
    public void setOnMessageActionClickListener(IOnMessageActionClickListener listener) {
        mOnMessageActionClickListener = listener;
    }

    /**
     * Each method receives the message and position given to the latest displayMessageActions
     * call; a click does not close the popup here.
     */
    public interface IOnMessageActionClickListener {
        void onActionCopyClick(Message message, int position);

        void onActionRefClick(Message message, int position);

        void onActionAtClick(Message message, int position);

        void onActionReportClick(Message message, int position);

        void onActionRevokeClick(Message message, int position);

        void onActionMuteClick(Message message, int position);

        void onActionImageEdit(Message message, int position);
    }
}
