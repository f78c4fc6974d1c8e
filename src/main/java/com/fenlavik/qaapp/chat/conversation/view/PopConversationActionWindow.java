/*
 * Shows a popup menu of conversation actions next to a touch point and reports the chosen action,
 * or the popup closing, to listeners. The menu view is inflated once in the constructor, while the
 * PopupWindow itself is built on the first show call and reused after that. Each accepted show
 * call stores the conversation, position and item view in fields, picks which rows are visible and
 * what they say from the conversation's state, sizes the popup from the number of rows, and places
 * it. Row clicks and the dismiss callback read those fields when they fire, so they report the
 * conversation from the latest accepted show.
 */
package com.fenlavik.qaapp.chat.conversation.view;

import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.fenlavik.qaapp.R;
import com.fenlavik.qaapp.chat.conversation.base.Conversation;
import com.fenlavik.qaapp.common.IActivity;
import com.fenlavik.qaapp.utils.MeasureHelper;

public class PopConversationActionWindow {
    /**
     * Used as the context for inflation and resource lookups, and its window's decor view anchors
     * the popup.
     */
    private IActivity mActivity;
    private View mPopupView;
    private PopupWindow mPopupWindow;
    private TextView mPinTv;
    private TextView mMarkAsUnreadTv;
    private TextView mNotifyMsgTv;
    private TextView mRemindUnreadTv;
    private TextView mBlockTv;
    private TextView mReportTv;
    private TextView mDeleteTv;
    private View mPinSep;
    private View mMarkAsUnreadSep;
    private View mNotifyMsgSep;
    private View mRemindUnreadSep;
    private View mBlockSep;
    private View mReportSep;
    private IOnConversationActionClickListener mOnConversationActionClickListener;
    private IOnConversationActionDismissListener mOnConversationActionDismissListener;

    /**
     * Set only by an accepted show call and read by the row click handlers and the dismiss
     * callback; null until the first show.
     */
    private Conversation mConversation;
    private int mPosition;
    private View mItemView;

    public PopConversationActionWindow(IActivity activity) {
        mActivity = activity;

        initView();
    }

    /**
     * Looks up every row and separator once and wires each row to its listener method. The
     * handlers check the listener at click time, so a listener set after construction still
     * receives clicks, and with no listener clicks do nothing.
     */
    private void initView() {
        mPopupView = LayoutInflater.from(mActivity).inflate(R.layout.pop_conversation_action, null);

        mPinTv = (TextView) mPopupView.findViewById(R.id.pin_tv);
        mPinTv.setOnClickListener(view -> {
            if (mOnConversationActionClickListener != null) {
                mOnConversationActionClickListener.onActionPin(mConversation, mPosition);
            }
        });

        mMarkAsUnreadTv = (TextView) mPopupView.findViewById(R.id.mark_as_unread_tv);
        mMarkAsUnreadTv.setText("标为未读");
        mMarkAsUnreadTv.setOnClickListener(view -> {
            if (mOnConversationActionClickListener != null) {
                mOnConversationActionClickListener.onActionMarkAsUnread(mConversation, mPosition);
            }
        });

        mNotifyMsgTv = (TextView) mPopupView.findViewById(R.id.notify_msg_tv);
        mNotifyMsgTv.setOnClickListener(view -> {
            if (mOnConversationActionClickListener != null) {
                mOnConversationActionClickListener.onActionNotifyMsg(mConversation, mPosition);
            }
        });

        mRemindUnreadTv = (TextView) mPopupView.findViewById(R.id.remind_unread_tv);
        mRemindUnreadTv.setOnClickListener(view -> {
            if (mOnConversationActionClickListener != null) {
                mOnConversationActionClickListener.onActionRemindUnread(mConversation, mPosition);
            }
        });

        mBlockTv = (TextView) mPopupView.findViewById(R.id.block_tv);
        mBlockTv.setOnClickListener(view -> {
            if (mOnConversationActionClickListener != null) {
                mOnConversationActionClickListener.onActionBlock(mConversation, mPosition);
            }
        });

        mReportTv = (TextView) mPopupView.findViewById(R.id.report_tv);
        mReportTv.setOnClickListener(view -> {
            if (mOnConversationActionClickListener != null) {
                mOnConversationActionClickListener.onActionReport(mConversation, mPosition);
            }
        });

        mDeleteTv = (TextView) mPopupView.findViewById(R.id.delete_tv);
        mDeleteTv.setText("删除会话");
        mDeleteTv.setOnClickListener(view -> {
            if (mOnConversationActionClickListener != null) {
                mOnConversationActionClickListener.onActionDelete(mConversation, mPosition);
            }
        });

        // Separators have no click handling; show toggles each one together with its row, and the
        // delete row has no separator.
        mPinSep = mPopupView.findViewById(R.id.pin_sep);
        mMarkAsUnreadSep = mPopupView.findViewById(R.id.mark_as_unread_sep);
        mNotifyMsgSep = mPopupView.findViewById(R.id.notify_msg_sep);
        mRemindUnreadSep = mPopupView.findViewById(R.id.remind_unread_sep);
        mBlockSep = mPopupView.findViewById(R.id.block_sep);
        mReportSep = mPopupView.findViewById(R.id.report_sep);
    }

    /**
     * Does nothing for a null conversation, or while the popup is already showing, so the open
     * popup's actions and dismiss callback keep reporting the conversation it shows.
     */
    public void show(Conversation conversation, int position, View itemView, int eventX, int eventY) {
        if (conversation == null) {
            return;
        }

        if (mPopupWindow != null) {
            if (mPopupWindow.isShowing()) {
                return;
            }
        }
        // Stored only after both guards pass, so a rejected call leaves the fields describing the
        // popup that is open.
        mConversation = conversation;
        mPosition = position;
        mItemView = itemView;

        // The window is created once and reused; the dismiss callback registered here reads the
        // fields instead of this call's arguments, so later shows report their own conversation.
        if (mPopupWindow == null) {
            mPopupWindow = new PopupWindow(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            mPopupWindow.setContentView(mPopupView);
            mPopupWindow.setFocusable(true);
            mPopupWindow.setTouchable(true);
            mPopupWindow.setOutsideTouchable(true);
            mPopupWindow.setAnimationStyle(R.style.anim_center_in_and_out);

            mPopupWindow.setOnDismissListener(() -> {
                if (mOnConversationActionDismissListener != null) {
                    mOnConversationActionDismissListener.onDismissed(mConversation, mPosition, mItemView);
                }
            });
        }

        // The height dimension is one row, multiplied below by the number of visible rows; with a
        // 48px row, a system conversation gets 144px and types 1 and 4 get 336px.
        int popupWidth = mActivity.getResources().getDimensionPixelOffset(R.dimen.w_conversation_action_width);
        int popupHeight = mActivity.getResources().getDimensionPixelOffset(R.dimen.h_conversation_action_height);

        // The system check comes first, so a system conversation gets this row set whatever its
        // type value.
        if (conversation.isSystem()) {
            mPinTv.setVisibility(View.VISIBLE);
            mPinSep.setVisibility(View.VISIBLE);
            mMarkAsUnreadTv.setVisibility(View.VISIBLE);
            mMarkAsUnreadSep.setVisibility(View.VISIBLE);
            mNotifyMsgTv.setVisibility(View.GONE);
            mNotifyMsgSep.setVisibility(View.GONE);
            mRemindUnreadTv.setVisibility(View.VISIBLE);
            mRemindUnreadSep.setVisibility(View.VISIBLE);
            mBlockTv.setVisibility(View.GONE);
            mBlockSep.setVisibility(View.GONE);
            mReportTv.setVisibility(View.GONE);
            mReportSep.setVisibility(View.GONE);
            mDeleteTv.setVisibility(View.GONE);

            if (conversation.isPinned()) {
                mPinTv.setText("取消置顶");
            }
            else {
                mPinTv.setText("置顶");
            }

            if (conversation.isRemindPermitted()) {
                mRemindUnreadTv.setText("关闭未读提醒");
            }
            else {
                mRemindUnreadTv.setText("打开未读提醒");
            }

            // Three visible rows: pin, mark as unread and remind unread.
            popupHeight *= 3;
        }
        else if (conversation.getConversationType() == 1 || conversation.getConversationType() == 4) {
            mPinTv.setVisibility(View.VISIBLE);
            mPinSep.setVisibility(View.VISIBLE);
            mMarkAsUnreadTv.setVisibility(View.VISIBLE);
            mMarkAsUnreadSep.setVisibility(View.VISIBLE);
            mNotifyMsgTv.setVisibility(View.VISIBLE);
            mNotifyMsgSep.setVisibility(View.VISIBLE);
            mRemindUnreadTv.setVisibility(View.VISIBLE);
            mRemindUnreadSep.setVisibility(View.VISIBLE);
            mBlockTv.setVisibility(View.VISIBLE);
            mBlockSep.setVisibility(View.VISIBLE);
            mReportTv.setVisibility(View.VISIBLE);
            mReportSep.setVisibility(View.VISIBLE);
            mDeleteTv.setVisibility(View.VISIBLE);

            if (conversation.isPinned()) {
                mPinTv.setText("取消置顶");
            }
            else {
                mPinTv.setText("置顶");
            }

            if (conversation.isNotifyPermitted()) {
                mNotifyMsgTv.setText("关闭消息通知");
            }
            else {
                mNotifyMsgTv.setText("打开消息通知");
            }

            if (conversation.isRemindPermitted()) {
                mRemindUnreadTv.setText("关闭未读提醒");
            }
            else {
                mRemindUnreadTv.setText("打开未读提醒");
            }

            if (conversation.isBlocked()) {
                mBlockTv.setText("接收消息");
            }
            else {
                mBlockTv.setText("屏蔽消息");
            }

            if (conversation.getConversationType() == 1) {
                mReportTv.setText("举报");
            }
            else {
                mReportTv.setText("举报");
            }

            popupHeight *= 7;
        }
        else {
            mPinTv.setVisibility(View.GONE);
            mPinSep.setVisibility(View.GONE);
            mMarkAsUnreadTv.setVisibility(View.GONE);
            mMarkAsUnreadSep.setVisibility(View.GONE);
            mNotifyMsgTv.setVisibility(View.GONE);
            mNotifyMsgSep.setVisibility(View.GONE);
            mRemindUnreadTv.setVisibility(View.GONE);
            mRemindUnreadSep.setVisibility(View.GONE);
            mBlockTv.setVisibility(View.GONE);
            mBlockSep.setVisibility(View.GONE);
            mReportTv.setVisibility(View.GONE);
            mReportSep.setVisibility(View.GONE);
            mDeleteTv.setVisibility(View.VISIBLE);
        }

        // place the popup beside the touch point, flipping when it would not fit on screen
        int pointX = 0;
        // With a 300px popup, a touch at x=500 passes 500 >= 400 and gives pointX 180, so the
        // popup ends 20px left of the finger; a touch at x=350 fails and gives pointX 370, 20px to
        // its right.
        if (eventX >= popupWidth + 100) {
            pointX = eventX - popupWidth - 20;
        }
        else {
            pointX = eventX + 20;
        }

        int pointY = 0;

        // Below the touch only when the popup plus a 200px margin fits: with a 1920px screen and a
        // 336px popup, a touch at y=1500 gives 2036, so pointY becomes 1500 - 336 - 20 = 1144.
        if (eventY + popupHeight + 200 < MeasureHelper.getInstance().getScreenHeight()) {
            pointY = eventY + 20;
        }
        else {
            pointY = eventY - popupHeight - 20;
        }

        // With the decor view as parent and NO_GRAVITY, the x and y values are offsets from the
        // top-left of the activity window.
        mPopupWindow.showAtLocation(mActivity.getWindow().getDecorView(), Gravity.NO_GRAVITY, pointX, pointY);
    }

    /**
     * False before the first show, because the window is not created until then.
     */
    public boolean isShowing() {
        return mPopupWindow != null && mPopupWindow.isShowing();
    }

    /**
     * Does nothing before the first show or once the popup is closed; closing an open popup runs
     * the dismiss callback with the stored conversation.
     */
    public void dismiss() {
        if (mPopupWindow != null) {
            if (mPopupWindow.isShowing()) {
                mPopupWindow.dismiss();
            }
        }
    }

    /**
     * Can be replaced at any time, since the row handlers read this field on each click.
     */
    public void setOnConversationActionClickListener(IOnConversationActionClickListener listener) {
        mOnConversationActionClickListener = listener;
    }

    public void setOnConversationActionDismissListener(IOnConversationActionDismissListener listener) {
        mOnConversationActionDismissListener = listener;
    }

    /**
     * Each method receives the conversation and position from the latest accepted show; a click
     * does not close the popup here, so the listener must call dismiss if it should close.
     */
    public interface IOnConversationActionClickListener {
        void onActionPin(Conversation conversation, int position);

        void onActionMarkAsUnread(Conversation conversation, int position);

        void onActionNotifyMsg(Conversation conversation, int position);

        void onActionRemindUnread(Conversation conversation, int position);

        void onActionBlock(Conversation conversation, int position);

        void onActionReport(Conversation conversation, int position);

        void onActionDelete(Conversation conversation, int position);
    }

    /**
     * Called each time the window closes, with the conversation, position and item view stored by
     * the latest accepted show.
     */
    public interface IOnConversationActionDismissListener {
        void onDismissed(Conversation conversation, int position, View itemView);
    }
}
