/*
 * Shows messages that matched a search keyword in a RecyclerView, one row per message with avatar,
 * nickname, send time and text in which each occurrence of the keyword is tinted. After the
 * message rows comes a single footer row, whose look depends on the mLoading, mExhausted and
 * mEmptyFooted flags. startLoad asks the load handler for more, and the results come back through
 * appendData or setDataSource, both of which clear mLoading. Every mutator keeps conversation IDs
 * unique, notifies the RecyclerView of the exact range touched, and most report the new message
 * count to the size listener.
 */
package com.fenlavik.qaapp.chat.message.search;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.fenlavik.qaapp.R;
import com.fenlavik.qaapp.chat.message.base.Message;
import com.fenlavik.qaapp.common.IActivity;
import com.fenlavik.qaapp.common.view.list.AbstractCacheHolder;
import com.fenlavik.qaapp.common.view.list.CommonFooterHolder;
import com.fenlavik.qaapp.oss.download.impl.UserFaceDownloader;

import java.util.ArrayList;
import java.util.List;

public class KeywordMessageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * View types returned by getItemViewType: the last adapter position is FOOTER_TYPE and every
     * other position is ITEM_TYPE.
     */
    public static final int ITEM_TYPE = 0x48;
    public static final int FOOTER_TYPE = 0x10;

    protected List<Message> mDataSource = new ArrayList<>();

    protected IActivity mActivity;
    protected Context mContext;

    protected RecyclerView mRecyclerView;

    protected boolean mEmptyFooted;
    protected boolean mLoading;
    protected boolean mExhausted;

    protected String mKeyword;

    private ILoadKeywordMessageHandler mLoadKeywordMessageHandler;
    private IOnKeywordMessageClickListener mOnKeywordMessageClickListener;

    protected IOnKeywordMessageSizeChangedListener mOnKeywordMessageSizeChangedListener;

    public KeywordMessageAdapter(@NonNull Context eContext) {
        this.mContext = eContext;
        // The context must implement IActivity or this cast throws ClassCastException.
        mActivity = (IActivity) eContext;

        // getItemId returns each message's conversation ID, so those IDs must stay unique; the
        // duplicate checks in appendData and insertItem keep that rule.
        setHasStableIds(true);
    }

    public void setKeyword(String keyword) {
        mKeyword = keyword;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == FOOTER_TYPE) {
            View view = LayoutInflater.from(mContext).inflate(R.layout.holder_common_footer, parent, false);
            return new CommonFooterHolder(view);
        } else {
            View view = LayoutInflater.from(mContext).inflate(R.layout.holder_keyword_message, parent,
                    false);
            return new KeywordMessageHolder(view);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof CommonFooterHolder) {
            ((CommonFooterHolder) holder).setEmptyFooted(mEmptyFooted);
            ((CommonFooterHolder) holder).bind(mLoading, mExhausted, mDataSource.size());
        } else if (holder instanceof KeywordMessageHolder) {
            KeywordMessageHolder myHolder = ((KeywordMessageHolder) holder);

            final Message message = mDataSource.get(position);

            myHolder.mRootLl.setTag(message);
            // The lambda captures the position at bind time; mutators rebind the rows after a
            // change so that later clicks report the current position.
            myHolder.mRootLl.setOnClickListener(view -> {
                if (mOnKeywordMessageClickListener != null) {
                    mOnKeywordMessageClickListener.onRootClick(message, position);
                }
            });

            myHolder.mNameTv.setText(message.getNickname());
            // The face URL is handed to the holder's cache under the "face" key, and the callback
            // runs a UserFaceDownloader that fills mFaceIv.
            myHolder.cache("face", message.getFaceUrl(), ext -> {
                new UserFaceDownloader(mActivity, ext).applyImageIv(myHolder.mFaceIv).run();
            });

            myHolder.mTimeTv.setText(message.getSendTime());

            final String content = message.getText();

            final SpannableString spannableString = new SpannableString(content);

            // Marks every match, including overlapping ones, because idx moves on by one rather
            // than by the keyword length: "abab" with "ab" gets spans 0-2 and 2-4, and "aaa" with
            // "aa" gets 0-2 and 1-3. setKeyword must have been given a non-null keyword before
            // binding, since String.indexOf throws on null.
            int idx = 0;
            while (idx < content.length()) {
                idx = content.indexOf(mKeyword, idx);
                if (idx >= 0) {
                    spannableString.setSpan(new ForegroundColorSpan(mActivity.getResources().getColor(R.color.keyword_msg)),
                            idx,
                            idx + mKeyword.length(),
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    ++idx;
                } else {
                    // No further match, so jump to the end to stop the loop.
                    idx = content.length();
                }
            }

            myHolder.mMsgTv.setText(spannableString);
        }
    }

    @Override
    public int getItemCount() {
        // An empty list shows no rows at all, not even the footer; otherwise the footer adds one,
        // so 3 messages give 4 rows.
        return mDataSource == null || mDataSource.size() <= 0 ? 0 : mDataSource.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        // With 3 messages the count is 4, so position 3 is the footer and positions 0 to 2 are
        // messages.
        return position == getItemCount() - 1 ? FOOTER_TYPE : ITEM_TYPE;
    }

    @Override
    public long getItemId(int position) {
        // The footer has no message behind it, so it gets the fixed ID -1.
        return position == getItemCount() - 1 ? -1 : mDataSource.get(position).getConversationID();
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);

        // Kept so insertItem can scroll; insertItem depends on the adapter having been attached
        // first.
        mRecyclerView = recyclerView;
    }

    /**
     * The flag check stops a second request while one is in flight or after the end is reached.
     * Without a handler the list is marked exhausted at once, so the footer shows the end state
     * instead of a spinner.
     */
    public void startLoad() {
        if (!mLoading && !mExhausted) {
            if (mLoadKeywordMessageHandler != null) {
                mLoading = true;
                notifyItemChanged(getItemCount() - 1);

                mLoadKeywordMessageHandler.loadMore();
            } else {
                mExhausted = true;
                notifyItemChanged(getItemCount() - 1);
            }
        }
    }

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
     * Replaces the whole list and redraws everything; the size listener fires only when
     * makeSizeChanged is true.
     */
    public void setDataSource(List<Message> items, boolean makeSizeChanged) {
        mLoading = false;

        mDataSource.clear();
        mDataSource.addAll(items);

        notifyDataSetChanged();

        if (makeSizeChanged) {
            if (mOnKeywordMessageSizeChangedListener != null) {
                mOnKeywordMessageSizeChangedListener.onSizeChanged(mDataSource.size());
            }
        }
    }

    /**
     * Removes from the caller's list every message whose conversation ID is already shown, so
     * items must be mutable. Walking backwards keeps index-based removal from shifting entries
     * that are still to be checked.
     */
    public void appendData(List<Message> items) {
        for (int i = items.size() - 1; i >= 0; --i) {
            for (Message item : mDataSource) {
                if (item.getConversationID() == items.get(i).getConversationID()) {
                    items.remove(i);

                    break;
                }
            }
        }

        int fromIndex = mDataSource.size();

        mDataSource.addAll(fromIndex, items);
        mLoading = false;

        int fromPos = getPositionFromIndex(fromIndex);

        // When the list was empty the footer appears as well, so one extra row is inserted:
        // appending 5 messages to an empty list inserts 6 rows at 0.
        notifyItemRangeInserted(fromPos, items.size() + (fromIndex == 0 && !items.isEmpty() ? 1 : 0));
        // Rebinds from the first new row through the footer.
        notifyItemRangeChanged(fromPos, getItemCount() - fromIndex);
        // Rebinds the footer so it drops its loading state.
        notifyItemChanged(getItemCount() - 1);

        if (mOnKeywordMessageSizeChangedListener != null) {
            mOnKeywordMessageSizeChangedListener.onSizeChanged(mDataSource.size());
        }
    }

    /**
     * Prepends unless the conversation is already listed. When it becomes the only message the
     * footer appears too, so two rows are inserted; every message row is rebound because all their
     * positions moved by one.
     */
    public void insertItem(Message item){
        for (Message message : mDataSource) {
            if (message.getConversationID() == item.getConversationID()) {
                return;
            }
        }

        mDataSource.add(0, item);

        int fromPos = getPositionFromIndex(0);

        notifyItemRangeInserted(fromPos, mDataSource.size() == 1 ? 2 : 1);
        notifyItemRangeChanged(fromPos, mDataSource.size());
        // Scrolls to the new top row.
        mRecyclerView.scrollToPosition(fromPos);

        if (mOnKeywordMessageSizeChangedListener != null) {
            mOnKeywordMessageSizeChangedListener.onSizeChanged(mDataSource.size());
        }
    }

    /**
     * head chooses between prepending and appending. The tail branch rebinds the new row and the
     * footer (count 2), then scrolls one past the new row, onto the footer.
     */
    public void insertItem(Message item, boolean head){
        for (Message message : mDataSource) {
            if (message.getConversationID() == item.getConversationID()) {
                return;
            }
        }

        if (head) {
            mDataSource.add(0, item);
            int fromPos = getPositionFromIndex(0);

            notifyItemRangeInserted(fromPos, mDataSource.size() == 1 ? 2 : 1);
            notifyItemRangeChanged(fromPos, mDataSource.size());
            mRecyclerView.scrollToPosition(fromPos);

            if (mOnKeywordMessageSizeChangedListener != null) {
                mOnKeywordMessageSizeChangedListener.onSizeChanged(mDataSource.size());
            }
        } else {
            mDataSource.add(item);

            int fromPos = getPositionFromIndex(mDataSource.size() - 1);

            notifyItemRangeInserted(fromPos, mDataSource.size() == 1 ? 2 : 1);
            notifyItemRangeChanged(fromPos, 2);
            mRecyclerView.scrollToPosition(fromPos + 1);

            if (mOnKeywordMessageSizeChangedListener != null) {
                mOnKeywordMessageSizeChangedListener.onSizeChanged(mDataSource.size());
            }
        }
    }

    public void updateItem(int index){
        // Turns a data index into an adapter position before notifying.
        int fromPos = getPositionFromIndex(index);
        notifyItemChanged(fromPos);
    }

    /**
     * Removes only the first message with this conversation ID. If the list becomes empty the
     * footer goes too, so two rows are removed; the rows that follow are rebound with their new
     * positions.
     */
    public void removeItem(long conversationId) {
        for (int i = 0; i < mDataSource.size(); ++i) {
            if (mDataSource.get(i).getConversationID() == conversationId) {
                mDataSource.remove(i);

                int fromPos = getPositionFromIndex(i);

                notifyItemRangeRemoved(fromPos, mDataSource.isEmpty() ? 2 : 1);
                notifyItemRangeChanged(fromPos, mDataSource.size() - i);

                if (mOnKeywordMessageSizeChangedListener != null) {
                    mOnKeywordMessageSizeChangedListener.onSizeChanged(mDataSource.size());
                }

                break;
            }
        }
    }

    /**
     * Uses the index directly as the adapter position; an out-of-range index throws from
     * List.remove.
     */
    public void removeItem(int index) {
        mDataSource.remove(index);

        notifyItemRangeRemoved(index, mDataSource.isEmpty() ? 2 : 1);
        notifyItemRangeChanged(index, mDataSource.size() - index);

        if (mOnKeywordMessageSizeChangedListener != null) {
            mOnKeywordMessageSizeChangedListener.onSizeChanged(mDataSource.size());
        }
    }

    /**
     * Returns the live list, so changes made through it send no notifications.
     */
    public List<Message> getDataSource(){
        return mDataSource;
    }

    public void setOnKeywordMessageSizeChangedListener(IOnKeywordMessageSizeChangedListener listener) {
        this.mOnKeywordMessageSizeChangedListener = listener;
    }

    public void setLoadKeywordMessageHandler(ILoadKeywordMessageHandler loadKeywordMessageHandler) {
        this.mLoadKeywordMessageHandler = loadKeywordMessageHandler;
    }

    public void setOnKeywordMessageClickListener(IOnKeywordMessageClickListener onKeywordMessageClickListener) {
        this.mOnKeywordMessageClickListener = onKeywordMessageClickListener;
    }

    /**
     * Identity mapping, because the only extra row, the footer, comes after every message row.
     */
    public int getPositionFromIndex(int index) {
        return index;
    }

    /**
     * Looks up the row's child views once, when the holder is created.
     */
    public static class KeywordMessageHolder extends AbstractCacheHolder {
        public LinearLayout mRootLl;

        public ImageView mFaceIv;
        public TextView mNameTv;
        public TextView mTimeTv;
        public TextView mMsgTv;

        public KeywordMessageHolder(@NonNull View itemView) {
            super(itemView);

            mRootLl = itemView.findViewById(R.id.root_ll);

            mFaceIv = itemView.findViewById(R.id.face_iv);
            mNameTv = itemView.findViewById(R.id.name_tv);
            mTimeTv = itemView.findViewById(R.id.time_tv);
            mMsgTv = itemView.findViewById(R.id.msg_tv);
        }
    }

    public interface IOnKeywordMessageSizeChangedListener {
        /**
         * count is the number of messages, not counting the footer.
         */
        void onSizeChanged(int count);
    }

    public interface IOnKeywordMessageClickListener {
        /**
         * position is the adapter position captured when the row was last bound.
         */
        void onRootClick(Message message, int position);
    }

    public interface ILoadKeywordMessageHandler {
        /**
         * Called by startLoad at most once until appendData or setDataSource clears mLoading.
         */
        void loadMore();
    }
}
