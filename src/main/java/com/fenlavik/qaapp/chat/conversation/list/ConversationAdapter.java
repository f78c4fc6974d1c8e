/*
 * Binds the conversation list to a RecyclerView, with each conversation row drawn by
 * ConversationHolder and one CommonFooterHolder as the last position. Data enters through
 * setDataSource (replace) or appendData (next page), and each change is reported to the size
 * listener. Paging is a handshake: startLoad sets mLoading and calls
 * ILoadConversationHandler.loadMore, and the next setDataSource or appendData clears the flag and
 * rebinds the footer. Row clicks and long presses go to IOnConversationClickListener with the
 * row's current adapter position. Stable ids come from conversation ids, so appendData drops
 * duplicates before inserting.
 */
package com.fenlavik.qaapp.chat.conversation.list;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.fenlavik.qaapp.R;
import com.fenlavik.qaapp.chat.conversation.base.Conversation;
import com.fenlavik.qaapp.chat.message.base.Message;
import com.fenlavik.qaapp.common.IActivity;
import com.fenlavik.qaapp.common.view.list.AbstractCacheHolder;
import com.fenlavik.qaapp.common.view.list.CommonFooterHolder;
import com.fenlavik.qaapp.oss.download.impl.UserFaceDownloader;

import java.util.ArrayList;
import java.util.List;

/**
 * One row per conversation plus a trailing footer row, shown only while the list is non-empty.
 * Private chats show the other user, post groups the post, and system conversations a fixed icon
 * per kind. The row background follows the pinned state, as MainConversationFragment restores it
 * after a long press.
 */
public class ConversationAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * The two view types returned by getItemViewType; any type other than FOOTER_TYPE inflates a
     * conversation row.
     */
    protected static final int FOOTER_TYPE = 16;
    protected static final int ITEM_TYPE = 72;

    protected Context mContext;
    protected IActivity mActivity;
    protected RecyclerView mRecyclerView;
    protected List<Conversation> mDataSource = new ArrayList<>();
    /**
     * True from startLoad until the next setDataSource or appendData, so only one page request is
     * outstanding at a time.
     */
    protected boolean mLoading;
    /**
     * No more pages: startLoad does nothing once this is set, whether by setExhausted or by
     * startLoad finding no load handler.
     */
    protected boolean mExhausted;
    /**
     * Handed to the footer on each bind; a change takes effect the next time the footer row is
     * bound.
     */
    protected boolean mEmptyFooted;

    private ILoadConversationHandler mLoadConversationHandler;
    private IOnConversationClickListener mOnConversationClickListener;
    private IOnConversationSizeChangedListener mOnConversationSizeChangedListener;

    public ConversationAdapter(Context context) {
        mContext = context;
        // The context must be an IActivity, or this cast throws ClassCastException; it is passed
        // to UserFaceDownloader for face images.
        mActivity = (IActivity) context;
        // With stable ids, getItemId must give each position a distinct id, which is why
        // appendData filters out conversations already present.
        setHasStableIds(true);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Only the footer type gets the common footer layout; every other type becomes a
        // ConversationHolder.
        if (viewType == FOOTER_TYPE) {
            View view = LayoutInflater.from(mContext).inflate(R.layout.holder_common_footer, parent, false);
            return new CommonFooterHolder(view);
        } else {
            View view = LayoutInflater.from(mContext).inflate(R.layout.holder_conversation, parent, false);
            return new ConversationHolder(view);
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // The footer shows loading, end or empty state from the adapter flags and the current row
        // count.
        if (holder instanceof CommonFooterHolder) {
            CommonFooterHolder footerHolder = (CommonFooterHolder) holder;
            footerHolder.setEmptyFooted(mEmptyFooted);
            footerHolder.bind(mLoading, mExhausted, mDataSource.size());
            return;
        }

        if (!(holder instanceof ConversationHolder)) {
            return;
        }
        ConversationHolder conversationHolder = (ConversationHolder) holder;
        // Safe to index here because the only position past the data, the last one, is always the
        // footer handled above.
        Conversation conversation = mDataSource.get(position);
        // The row's root view carries its conversation as a tag.
        conversationHolder.mRootLl.setTag(conversation);

        // Pinned rows get their own selector so the pressed look still works on top of the pinned
        // color.
        if (conversation.isPinned()) {
            conversationHolder.mRootLl.setBackgroundResource(R.drawable.bg_pinned_conversation_selector);
        } else {
            conversationHolder.mRootLl.setBackgroundResource(R.drawable.bg_notification_selector);
        }

        // The raw touch point of the last press is kept, so the action popup opens where the
        // finger was.
        final float[] touch = new float[2];
        // Returning false lets the event go on to the click and long-click listeners below; the
        // listener only records where the press began.
        conversationHolder.mRootLl.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                touch[0] = event.getRawX();
                touch[1] = event.getRawY();
            }
            return false;
        });
        conversationHolder.mRootLl.setOnClickListener(v -> {
            if (mOnConversationClickListener != null) {
                // The position is read at click time, not captured at bind, because rows above may
                // have been inserted or removed without this row being rebound.
                mOnConversationClickListener.onRootClick(conversation, conversationHolder.getAdapterPosition());
            }
        });
        conversationHolder.mRootLl.setOnLongClickListener(v -> {
            if (mOnConversationClickListener != null) {
                mOnConversationClickListener.onRootLongClick(conversation, conversationHolder.getAdapterPosition(),
                        v, touch[0], touch[1]);
            }
            // Returning true consumes the long press, so a click does not also fire when the
            // finger lifts.
            return true;
        });

        displayFace(conversationHolder, conversation);
        conversationHolder.mNameTv.setText(getDisplayName(conversation));
        conversationHolder.mTimeTv.setText(conversation.getLastMsgTime());
        conversationHolder.mMsgTv.setText(getDisplayMessage(conversation));

        // A muted conversation shows a dot instead of the count, and a blocked one shows no badge.
        int unread = conversation.getUnreadCount();
        // Blocked wins over muted: a blocked conversation with unread messages shows neither badge
        // nor dot, while a muted one shows only the dot.
        if (unread <= 0 || conversation.isBlocked()) {
            conversationHolder.mUnreadTv.setVisibility(View.GONE);
            conversationHolder.mUnreadDotV.setVisibility(View.GONE);
        } else if (!conversation.isRemindPermitted()) {
            conversationHolder.mUnreadTv.setVisibility(View.GONE);
            conversationHolder.mUnreadDotV.setVisibility(View.VISIBLE);
        } else {
            conversationHolder.mUnreadDotV.setVisibility(View.GONE);
            conversationHolder.mUnreadTv.setVisibility(View.VISIBLE);
            // Counts are capped for display: 7 shows "7", 120 shows "99+".
            conversationHolder.mUnreadTv.setText(unread > 99 ? "99+" : String.valueOf(unread));
        }
        // The mute and block icons follow their flags alone, so they show even with no unread
        // messages.
        conversationHolder.mMuteIv.setVisibility(conversation.isRemindPermitted() ? View.GONE : View.VISIBLE);
        conversationHolder.mBlockIv.setVisibility(conversation.isBlocked() ? View.VISIBLE : View.GONE);
    }

    private void displayFace(ConversationHolder holder, Conversation conversation) {
        if (conversation.isSystem()) {
            // Cleared so a recycled holder downloads again if it shows a user later.
            holder.cache("face", null, null);
            // System conversations never download a face; each kind maps to a fixed drawable, and
            // any other type falls back to the notification icon.
            switch (conversation.getConversationType()) {
                case Conversation.TYPE_INTERACTION:
                    holder.mFaceIv.setImageResource(R.drawable.icon_sys_interaction);
                    break;
                case Conversation.TYPE_TRANSACTION:
                    holder.mFaceIv.setImageResource(R.drawable.icon_sys_transaction);
                    break;
                case Conversation.TYPE_BALANCE:
                    holder.mFaceIv.setImageResource(R.drawable.icon_sys_balance);
                    break;
                default:
                    holder.mFaceIv.setImageResource(R.drawable.icon_sys_notification);
                    break;
            }
            return;
        }
        // Post groups show the group's face; every other non-system conversation shows the other
        // user's face.
        String faceUrl = conversation.getConversationType() == Conversation.TYPE_ARTICLE_GROUP
                ? conversation.getGroupFaceUrl() : conversation.getFaceUrl();
        // The download is routed through the holder's "face" cache slot, so the same holder can
        // keep track of which url it last loaded.
        holder.cache("face", faceUrl,
                url -> new UserFaceDownloader(mActivity, url).applyImageIv(holder.mFaceIv).run());
    }

    private String getDisplayName(Conversation conversation) {
        // Private chats are named after the other user; every other type, system ones included,
        // uses the group name.
        if (conversation.getConversationType() == Conversation.TYPE_C2C_PRIVATE) {
            return conversation.getNickname();
        }
        return conversation.getGroupName();
    }

    /**
     * The last message as one line: a red hint first when the user was mentioned or replied to,
     * then the sender's name in post groups, then the content by message type.
     */
    private CharSequence getDisplayMessage(Conversation conversation) {
        SpannableStringBuilder sb = new SpannableStringBuilder();
        // Mention and reply hints appear only while something is unread; once read, only the
        // message itself is shown.
        if (conversation.getUnreadCount() > 0) {
            String hint = null;
            // Only one hint is shown, in this order of priority: mentioned by name, then mentioned
            // through @all, then replied to.
            if (conversation.isWasAt()) {
                hint = "[有人@我]";
            } else if (conversation.isAllAt()) {
                hint = "[@所有人]";
            } else if (conversation.isWasReferred()) {
                hint = "[有人回复我]";
            }
            if (hint != null) {
                sb.append(hint);
                // The span starts at 0 because the builder is still empty here, so it colors
                // exactly the hint and none of the message text appended after it.
                sb.setSpan(new ForegroundColorSpan(mContext.getResources().getColor(R.color.unread_notice)),
                        0, hint.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }

        Message msg = conversation.getLastMsg();
        // With no last message the result is the hint alone, or an empty string when there is
        // none.
        if (msg == null) {
            return sb;
        }
        // A revoked message, whether flagged or of the revoke type, replaces the content entirely
        // and gets no sender prefix.
        if (msg.isRevoked() || msg.getMsgType() == Message.MSG_TYPE_REVOKE) {
            sb.append(msg.isSelf() ? "你撤回了一条消息" : msg.getNickname() + "撤回了一条消息");
            return sb;
        }
        // In post groups each line names its sender, "我" for one's own messages, except event
        // messages, which need no sender.
        if (conversation.getConversationType() == Conversation.TYPE_ARTICLE_GROUP
                && msg.getMsgType() != Message.MSG_TYPE_EVENT) {
            sb.append(msg.isSelf() ? "我" : msg.getNickname()).append("：");
        }
        // Image, audio and order messages are summarized by a bracketed label; every other type
        // shows its text.
        switch (msg.getMsgType()) {
            case Message.MSG_TYPE_IMAGE:
                sb.append("[图片]");
                break;
            case Message.MSG_TYPE_AUDIO:
                sb.append("[语音]");
                break;
            case Message.MSG_TYPE_ORDER:
                sb.append("[订单]");
                break;
            default:
                sb.append(msg.getText());
                break;
        }
        return sb;
    }

    @Override
    public int getItemCount() {
        // With 5 conversations there are 6 positions, the last being the footer; an empty or null
        // list gives 0, so no footer is drawn either.
        return mDataSource != null && mDataSource.size() > 0 ? mDataSource.size() + 1 : 0;
    }

    @Override
    public int getItemViewType(int position) {
        // Only the last position is the footer; all others are conversation rows.
        if (position == getItemCount() - 1) {
            return FOOTER_TYPE;
        } else {
            return ITEM_TYPE;
        }
    }

    @Override
    public long getItemId(int position) {
        if (position == getItemCount() - 1) {
            // The footer's id is fixed at -1, which stays apart from the conversation ids used for
            // the rows.
            return -1;
        }
        return mDataSource.get(position).getConversationID();
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        mRecyclerView = recyclerView;
    }

    public void startLoad() {
        // Ignored while a page is loading or when nothing is left, so repeated scroll events cause
        // only one request.
        if (!mLoading && !mExhausted) {
            if (mLoadConversationHandler != null) {
                mLoading = true;
                // Rebinds the footer so it shows the loading state before the request starts.
                notifyItemChanged(getItemCount() - 1);
                mLoadConversationHandler.loadMore();
            } else {
                // Without a handler nothing can be loaded, so the list is marked finished and the
                // footer is redrawn as the end of the list.
                mExhausted = true;
                notifyItemChanged(getItemCount() - 1);
            }
        }
    }

    /**
     * Stored only; it reaches the footer on its next bind.
     */
    public void setEmptyFooted(boolean emptyFooted) {
        mEmptyFooted = emptyFooted;
    }

    public boolean isExhausted() {
        return mExhausted;
    }

    public void setExhausted(boolean exhausted) {
        mExhausted = exhausted;
    }

    /**
     * Replaces the whole list and ends any pending load. The new list is copied, so the caller may
     * keep changing its own.
     */
    public void setDataSource(List<Conversation> data, boolean sizeChanged) {
        // Any pending load is over once a full list arrives, so the next startLoad can request
        // again.
        mLoading = false;
        // Copying before clearing also covers the case where the list passed in is this adapter's
        // own list from getDataSource: clearing first would empty both.
        List<Conversation> copy = new ArrayList<>(data);
        mDataSource.clear();
        mDataSource.addAll(copy);
        notifyDataSetChanged();
        // The size listener fires only when the caller says the size changed, so a refresh of the
        // same rows stays quiet.
        if (sizeChanged && mOnConversationSizeChangedListener != null) {
            mOnConversationSizeChangedListener.onSizeChanged(mDataSource.size());
        }
    }

    public void appendData(List<Conversation> data) {
        // A conversation already shown is dropped from the page, so stable ids stay unique.
        for (int i = data.size() - 1; i >= 0; i--) {
            for (Conversation old : mDataSource) {
                if (old.getConversationID() == data.get(i).getConversationID()) {
                    data.remove(i);
                    break;
                }
            }
        }
        int startPosition = mDataSource.size();
        mDataSource.addAll(data);
        mLoading = false;
        // The footer appears together with the first rows: from an empty list, appending 5 inserts
        // 6 positions (0 to 5); on a non-empty list, appending 5 after 10 inserts positions 10 to
        // 14 ahead of the footer.
        notifyItemRangeInserted(startPosition, data.size() + (startPosition == 0 && !data.isEmpty() ? 1 : 0));
        // Rebinds the footer now that mLoading is false and the count has changed.
        notifyItemChanged(getItemCount() - 1);
        if (mOnConversationSizeChangedListener != null) {
            mOnConversationSizeChangedListener.onSizeChanged(mDataSource.size());
        }
    }

    public void updateItem(int index) {
        // Out-of-range indexes, the footer's among them, are ignored.
        if (index < 0 || index >= mDataSource.size()) {
            return;
        }
        notifyItemChanged(index);
    }

    /**
     * Removes the row at this position; the rows below are rebound since their positions moved.
     */
    public void removeItem(int position) {
        // Only conversation positions can be removed; the footer position and anything beyond are
        // ignored.
        if (position < 0 || position >= mDataSource.size()) {
            return;
        }
        mDataSource.remove(position);
        if (mDataSource.size() == 0) {
            // The footer goes away together with the last row.
            notifyDataSetChanged();
        } else {
            notifyItemRemoved(position);
            // Example: with 5 rows, removing position 2 leaves 4 rows and 5 items, so positions 2
            // to 4 are rebound, two moved rows and the footer.
            notifyItemRangeChanged(position, getItemCount() - position);
        }
        if (mOnConversationSizeChangedListener != null) {
            mOnConversationSizeChangedListener.onSizeChanged(mDataSource.size());
        }
    }

    public void removeItem(long conversationID) {
        // Removes only the first conversation with this id and does nothing when none matches.
        for (int i = 0; i < mDataSource.size(); i++) {
            if (mDataSource.get(i).getConversationID() == conversationID) {
                removeItem(i);
                return;
            }
        }
    }

    /**
     * This is the adapter's own list, not a copy; a change made through it must be followed by a
     * notify call such as updateItem.
     */
    public List<Conversation> getDataSource() {
        return mDataSource;
    }

    public void setLoadConversationHandler(ILoadConversationHandler loadConversationHandler) {
        mLoadConversationHandler = loadConversationHandler;
    }

    public void setOnConversationClickListener(IOnConversationClickListener onConversationClickListener) {
        mOnConversationClickListener = onConversationClickListener;
    }

    public void setOnConversationSizeChangedListener(IOnConversationSizeChangedListener onConversationSizeChangedListener) {
        mOnConversationSizeChangedListener = onConversationSizeChangedListener;
    }

    public interface ILoadConversationHandler {
        void loadMore();
    }

    public interface IOnConversationSizeChangedListener {
        void onSizeChanged(int size);
    }

    public interface IOnConversationClickListener {
        void onRootClick(Conversation conversation, int position);

        void onRootLongClick(Conversation conversation, int position, View view, float touchX, float touchY);
    }

    /**
     * Looks up the views of holder_conversation once, so binding only sets values on the stored
     * references.
     */
    public static class ConversationHolder extends AbstractCacheHolder {
        public LinearLayout mRootLl;
        public ImageView mFaceIv;
        public TextView mNameTv;
        public TextView mTimeTv;
        public TextView mMsgTv;
        public TextView mUnreadTv;
        public View mUnreadDotV;
        public ImageView mMuteIv;
        public ImageView mBlockIv;

        public ConversationHolder(View itemView) {
            super(itemView);
            mRootLl = itemView.findViewById(R.id.root_ll);
            mFaceIv = itemView.findViewById(R.id.face_iv);
            mNameTv = itemView.findViewById(R.id.name_tv);
            mTimeTv = itemView.findViewById(R.id.time_tv);
            mMsgTv = itemView.findViewById(R.id.msg_tv);
            mUnreadTv = itemView.findViewById(R.id.unread_tv);
            mUnreadDotV = itemView.findViewById(R.id.unread_dot_v);
            mMuteIv = itemView.findViewById(R.id.mute_iv);
            mBlockIv = itemView.findViewById(R.id.block_iv);
        }
    }
}
