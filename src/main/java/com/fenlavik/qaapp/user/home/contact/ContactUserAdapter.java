/*
 * Shows a paged list of contacts (User.Info) followed by one footer row for the loading, exhausted
 * or empty state. The footer exists only while at least one contact is listed, so positions 0..n-1
 * are contacts and position n is the footer. startLoad sets the loading flag and asks the handler
 * for more, and the handler answers through setDataSource or appendData, both of which clear the
 * flag. Inserts, appends and removals match contacts by userID and report the new size to the size
 * listener.
 */
package com.fenlavik.qaapp.user.home.contact;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.fenlavik.qaapp.R;
import com.fenlavik.qaapp.common.IActivity;
import com.fenlavik.qaapp.common.view.list.AbstractCacheHolder;
import com.fenlavik.qaapp.common.view.list.CommonFooterHolder;
import com.fenlavik.qaapp.oss.download.impl.UserFaceDownloader;
import com.fenlavik.qaapp.user.base.User;

import java.util.ArrayList;
import java.util.List;

public class ContactUserAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * View type values; only the last position gets FOOTER_TYPE.
     */
    public static final int FOOTER_TYPE = 16;
    public static final int ITEM_TYPE = 72;

    protected List<User.Info> mDataSource = new ArrayList<>();
    protected RecyclerView mRecyclerView;
    protected Context mContext;
    protected IActivity mActivity;

    /**
     * mLoading is set by startLoad and cleared by setDataSource and appendData. mExhausted is set
     * by startLoad when no handler exists, or by setExhausted. All three flags are passed to the
     * footer when it is bound.
     */
    protected boolean mLoading;
    protected boolean mExhausted;
    protected boolean mEmptyFooted;

    private ILoadContactUserHandler mLoadContactUserHandler;
    private IOnContactUserClickListener mOnContactUserClickListener;
    protected IOnContactUserSizeChangedListener mOnContactUserSizeChangedListener;

    public ContactUserAdapter(Context context) {
        super();
        this.mContext = context;
        // The context must implement IActivity; it is also handed to UserFaceDownloader for face
        // images.
        this.mActivity = (IActivity) context;
        setHasStableIds(true);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == FOOTER_TYPE) {
            View view = LayoutInflater.from(mContext).inflate(R.layout.holder_common_footer, parent, false);
            return new CommonFooterHolder(view);
        } else {
            View view = LayoutInflater.from(mContext).inflate(R.layout.holder_contact_user, parent, false);
            return new ContactUserHolder(view);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        // The footer gets the flags and the contact count on each bind, so notifying its position
        // is enough to refresh it.
        if (holder instanceof CommonFooterHolder) {
            CommonFooterHolder footerHolder = (CommonFooterHolder) holder;
            footerHolder.setEmptyFooted(mEmptyFooted);
            footerHolder.bind(mLoading, mExhausted, mDataSource.size());
        } else if (holder instanceof ContactUserHolder) {
            final ContactUserHolder itemViewHolder = (ContactUserHolder) holder;
            final User.Info item = mDataSource.get(position);

            itemViewHolder.mRootRl.setTag(item);
            itemViewHolder.mRootRl.setOnClickListener(view -> {
                if (mOnContactUserClickListener != null) {
                    mOnContactUserClickListener.onContactUserClick(item);
                }
            });
            // face
            itemViewHolder.cache("face", item.faceUrl,
                    url -> new UserFaceDownloader(mActivity, url).applyImageIv(itemViewHolder.mFaceIv).run());
            // name
            itemViewHolder.mNameTv.setText(item.nickname);
        }
    }

    @Override
    public int getItemCount() {
        // Example: 3 contacts give 4 rows, the last being the footer; 0 contacts give 0 rows, so
        // an empty list shows no footer.
        return mDataSource == null || mDataSource.size() <= 0 ? 0 : mDataSource.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        if (position == getItemCount() - 1) {
            return FOOTER_TYPE;
        } else {
            return ITEM_TYPE;
        }
    }

    @Override
    public long getItemId(int position) {
        if (position == getItemCount() - 1) {
            // The footer's id is -1 and contacts use userID, so userIDs must be unique for stable
            // ids to hold.
            return -1;
        } else {
            return mDataSource.get(position).userID;
        }
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        this.mRecyclerView = recyclerView;
    }

    /**
     * Does nothing while a load is running or after exhaustion, so repeated calls start at most
     * one load. Without a handler the list is marked exhausted at once. In both cases the footer
     * is redrawn to show the new state.
     */
    public void startLoad() {
        if (!mLoading && !mExhausted) {
            if (mLoadContactUserHandler != null) {
                mLoading = true;
                notifyItemChanged(getItemCount() - 1);
                mLoadContactUserHandler.loadMore();
            } else {
                mExhausted = true;
                notifyItemChanged(getItemCount() - 1);
            }
        }
    }

    public void setEmptyFooted(boolean flag) {
        // Only stored; it takes effect when the footer is next bound.
        this.mEmptyFooted = flag;
    }

    public boolean isExhausted() {
        return mExhausted;
    }

    public void setExhausted(boolean exhausted) {
        // No notification is sent; the footer shows the new value after it is rebound.
        this.mExhausted = exhausted;
    }

    public int getPositionFromIndex(int index) {
        return index;
    }

    /**
     * Replaces the whole list and ends any pending load. The size listener is called only when
     * changed is true.
     */
    public void setDataSource(List<User.Info> list, boolean changed) {
        mLoading = false;
        mDataSource.clear();
        mDataSource.addAll(list);
        notifyDataSetChanged();
        if (changed && mOnContactUserSizeChangedListener != null) {
            mOnContactUserSizeChangedListener.onSizeChanged(mDataSource.size());
        }
    }

    public void appendData(List<User.Info> list) {
        // Walks the incoming list backwards so a removal does not shift the indices still to
        // visit. Any user already listed by userID is dropped from the caller's list in place.
        for (int x = list.size() - 1; x >= 0; x--) {
            for (User.Info temp : mDataSource) {
                if (temp.userID == list.get(x).userID) {
                    list.remove(x); break;
                }
            }
        }
        int srcLen = mDataSource.size();
        mDataSource.addAll(srcLen, list);
        mLoading = false;

        int positionStart = getPositionFromIndex(srcLen);
        // When the list was empty there was no footer, so the footer is inserted too. Example:
        // empty list plus 3 users inserts 4 rows at 0. With 5 existing and 2 new, 2 rows are
        // inserted at 5, then rows 5 to 7 are redrawn (item count 8 minus 5).
        notifyItemRangeInserted(positionStart, list.size() + (srcLen == 0 && !list.isEmpty() ? 1 : 0));
        notifyItemRangeChanged(positionStart, getItemCount() - srcLen);
        // Redraws the footer so it leaves the loading state.
        notifyItemChanged(getItemCount() - 1);

        if (null != mOnContactUserSizeChangedListener) {
            mOnContactUserSizeChangedListener.onSizeChanged(mDataSource.size());
        }
    }

    /**
     * Ignored when a user with the same userID is already listed. Otherwise the user is added at
     * the top, with the footer also inserted if this is the first contact, and the list scrolls to
     * the top. onAttachedToRecyclerView must have run first, since mRecyclerView is used.
     */
    public void insertItem(User.Info item) {
        for (User.Info temp : mDataSource) {
            if (temp.userID == item.userID) {
                return;
            }
        }
        mDataSource.add(0, item);
        int positionStart = getPositionFromIndex(0);
        notifyItemRangeInserted(positionStart, mDataSource.size() == 1 ? 2 : 1);
        notifyItemRangeChanged(positionStart, mDataSource.size());
        mRecyclerView.scrollToPosition(positionStart);
        if (null != mOnContactUserSizeChangedListener) {
            mOnContactUserSizeChangedListener.onSizeChanged(mDataSource.size());
        }
    }

    /**
     * This overload does not look for an existing userID before adding.
     */
    public void insertItem(User.Info item, boolean head) {
        if (head) {
            mDataSource.add(0, item);
            int positionStart = getPositionFromIndex(0);
            notifyItemRangeInserted(positionStart, mDataSource.size() == 1 ? 2 : 1);
            notifyItemRangeChanged(positionStart, mDataSource.size());
            mRecyclerView.scrollToPosition(positionStart);
            if (null != mOnContactUserSizeChangedListener) {
                mOnContactUserSizeChangedListener.onSizeChanged(mDataSource.size());
            }
        } else {
            mDataSource.add(item);
            int positionStart = getPositionFromIndex(mDataSource.size() - 1);
            notifyItemRangeInserted(positionStart, mDataSource.size() == 1 ? 2 : 1);
            // Redraws the new row and the footer after it; scrolling to positionStart + 1 brings
            // the footer into view.
            notifyItemRangeChanged(positionStart, 2);
            mRecyclerView.scrollToPosition(positionStart + 1);
            if (null != mOnContactUserSizeChangedListener) {
                mOnContactUserSizeChangedListener.onSizeChanged(mDataSource.size());
            }
        }
    }

    public void updateItem(int index) {
        notifyItemChanged(getPositionFromIndex(index));
    }

    /**
     * Removes only the first contact with this userID. If that was the last contact, the footer
     * goes too, so two rows are removed. Example: 4 contacts, removing index 1 removes one row at
     * 1 and redraws rows 1 and 2 (size 3 minus 1).
     */
    public void removeItem(long userID) {
        for (int x = 0; x < mDataSource.size(); x++) {
            if (mDataSource.get(x).userID == userID) {
                mDataSource.remove(x);
                int positionStart = getPositionFromIndex(x);
                notifyItemRangeRemoved(positionStart, mDataSource.isEmpty() ? 2 : 1);
                notifyItemRangeChanged(positionStart, mDataSource.size() - x);
                if (null != mOnContactUserSizeChangedListener) {
                    mOnContactUserSizeChangedListener.onSizeChanged(mDataSource.size());
                }
                break;
            }
        }
    }

    public List<User.Info> getDataSource() {
        return mDataSource;
    }

    //----------------------------------------------------------------------------------------------

    public static class ContactUserHolder extends AbstractCacheHolder {

        /**
         * Root of a contact row, which carries the contact as its tag and takes the click.
         */
        public RelativeLayout mRootRl;
        public ImageView mFaceIv;
        public TextView mNameTv;

        public ContactUserHolder(View itemView) {
            super(itemView);
            this.mRootRl = (RelativeLayout) itemView.findViewById(R.id.root_rl);
            this.mFaceIv = (ImageView) itemView.findViewById(R.id.face_iv);
            this.mNameTv = (TextView) itemView.findViewById(R.id.name_tv);
        }
    }

    //----------------------------------------------------------------------------------------------

    public void setOnContactUserSizeChangedListener(IOnContactUserSizeChangedListener listener) {
        mOnContactUserSizeChangedListener = listener;
    }

    /**
     * Receives the contact count after appendData, a successful insertItem or removeItem, and
     * setDataSource when changed is true.
     */
    public interface IOnContactUserSizeChangedListener {
        void onSizeChanged(int size);
    }

    public void setLoadContactUserHandler(ILoadContactUserHandler handler) {
        mLoadContactUserHandler = handler;
    }

    /**
     * Called by startLoad for the next page. The implementation must answer with setDataSource or
     * appendData, or mLoading stays set and later startLoad calls do nothing.
     */
    public interface ILoadContactUserHandler {
        void loadMore();
    }

    public void setOnContactUserClickListener(IOnContactUserClickListener listener) {
        mOnContactUserClickListener = listener;
    }

    /**
     * Receives the contact whose row was tapped; the listener is read at tap time.
     */
    public interface IOnContactUserClickListener {
        void onContactUserClick(User.Info contact);
    }
}
