/*
 * Drives a paged list of followed users with one footer row after the last user, and the footer
 * exists only while the list is non-empty. The footer is bound with the loading and exhausted
 * flags. startLoad sets the loading flag and asks the ILoadFollowUserHandler for more, and results
 * return through setDataSource or appendData, which clear that flag. The insert, append and remove
 * methods edit the list in place. They issue fine-grained notifications that account for the
 * footer appearing or disappearing, and they report the new user count to the size listener.
 * Clicks on a user row go to the click listener along with that row's position.
 */
package com.fenlavik.qaapp.user.home.info;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.fenlavik.qaapp.R;
import com.fenlavik.qaapp.common.IActivity;
import com.fenlavik.qaapp.common.view.list.AbstractCacheHolder;
import com.fenlavik.qaapp.common.view.list.CommonFooterHolder;
import com.fenlavik.qaapp.oss.download.impl.UserFaceDownloader;

import java.util.ArrayList;
import java.util.List;

public class FollowUserAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * FollowUserHolder number.
     */
    public static final int ITEM_TYPE = 0x48;

    /**
     * Footer view number.
     */
    public static final int FOOTER_TYPE = 0x10;

    protected Context mContext;

    protected IActivity mActivity;

    /**
     * This is set when no more pages can be loaded, and startLoad then returns early; setExhausted
     * sets it, and so does startLoad when no handler is present.
     */
    protected boolean mExhausted;

    /**
     * This stays true from startLoad until setDataSource or appendData delivers results, which
     * prevents overlapping loads.
     */
    protected boolean mLoading;

    /**
     * Whether to add a blank Footer placeholder.
     */
    protected boolean mEmptyFooted;

    /**
     * This is assigned only in onAttachedToRecyclerView, and the insertItem methods scroll through
     * it, so they require the adapter to be attached.
     */
    protected RecyclerView mRecyclerView;

    protected List<FollowUser> mDataSource = new ArrayList<>();

    protected IOnFollowUserSizeChangedListener mOnFollowSizeChangedListener;

    private ILoadFollowUserHandler mLoadFollowUserHandler;

    private IOnFollowUserClickListener mOnFollowUserClickListener;

    public FollowUserAdapter(Context context) {
        this.mContext = context;
        this.mActivity = (IActivity) mContext;
        setHasStableIds(true);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v;
        // Any view type other than FOOTER_TYPE becomes a user row, so ITEM_TYPE and FOOTER_TYPE
        // only need to differ.
        if (viewType == FOOTER_TYPE) {
            v = LayoutInflater.from(mContext).inflate(R.layout.holder_common_footer, parent, false);
            return new CommonFooterHolder(v);
        } else {
            v = LayoutInflater.from(mContext).inflate(R.layout.holder_follow_user, parent, false);
            return new FollowUserHolder(v);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

        if (holder instanceof CommonFooterHolder) {
            CommonFooterHolder commonFooterHolder = (CommonFooterHolder) holder;
            commonFooterHolder.setEmptyFooted(mEmptyFooted);
            // The footer receives the current loading and exhausted flags and the user count.
            commonFooterHolder.bind(mLoading, mExhausted, mDataSource.size());

        } else if (holder instanceof FollowUserHolder) {
            FollowUserHolder followUserHolder = (FollowUserHolder) holder;
            FollowUser followUser = mDataSource.get(position);

            followUserHolder.mRootLl.setTag(followUser);
            // The listener captures position at bind time, so the edit methods rebind every row
            // whose position shifts.
            followUserHolder.mRootLl.setOnClickListener(v -> {
                if (this.mOnFollowUserClickListener != null) {
                    this.mOnFollowUserClickListener.onFollowUserClick(followUser, position);
                }
            });
            followUserHolder.cache("face", followUser.getFaceUrl(), url ->
                    new UserFaceDownloader(mActivity, url)
                            .applyImageIv(followUserHolder.mFaceIv)
                            .run());
            followUserHolder.mNameTv.setText(followUser.getNickname());
            followUserHolder.mActiveTimeTv.setText(followUser.getLastActiveTime());
        }
    }

    @Override
    public int getItemCount() {
        // The count is the users plus one footer, and an empty list has no footer; for example, 3
        // users give 4 rows and 0 users give 0.
        return mDataSource != null && mDataSource.size() > 0 ? mDataSource.size() + 1 : 0;
    }

    @Override
    public int getItemViewType(int position) {
        // The footer is always the last position, for example position 3 when there are 3 users.
        if (position == getItemCount() - 1) {
            return FOOTER_TYPE;
        } else {
            return ITEM_TYPE;
        }
    }

    @Override
    public long getItemId(int position) {
        if (position == getItemCount() - 1) {
            // The footer's stable ID is fixed at -1, and user rows use their user IDs.
            return -1;
        } else {
            return mDataSource.get(position).getUserID();
        }
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        this.mRecyclerView = recyclerView;
    }

    public void startLoad() {
        // A call made while a load is running or after the list is exhausted does nothing.
        if (mLoading || mExhausted) {
            return;
        }
        if (mLoadFollowUserHandler != null) {
            // The loading flag is set before loadMore, so a handler that delivers results
            // synchronously still clears it afterwards.
            mLoading = true;
            notifyItemChanged(getItemCount() - 1);
            mLoadFollowUserHandler.loadMore();
        } else {
            // Without a handler there is nothing to load, so the list is marked exhausted and
            // later calls return early.
            mExhausted = true;
            notifyItemChanged(getItemCount() - 1);
        }
    }

    public void setEmptyFooted(boolean emptyFooted) {
        this.mEmptyFooted = emptyFooted;
    }

    public boolean isExhausted() {
        return mExhausted;
    }

    public void setExhausted(boolean exhausted) {
        this.mExhausted = exhausted;
    }

    public void setDataSource(List<FollowUser> data, boolean needNotifyListener) {
        // Clearing the loading flag here lets a completed reload open the way for the next
        // startLoad.
        this.mLoading = false;
        this.mDataSource.clear();
        this.mDataSource.addAll(data);
        notifyDataSetChanged();
        // The size listener is called only when needNotifyListener is true.
        if (needNotifyListener && mOnFollowSizeChangedListener != null) {
            mOnFollowSizeChangedListener.onSizeChanged(mDataSource.size());
        }
    }

    /**
     * Appends the users that are not yet in the list.
     *
     * @param data
     */
    public void appendData(List<FollowUser> data) {
        // Users already listed are removed from the passed list itself, and walking backwards
        // keeps the unchecked indices valid after each removal.
        for (int i = data.size() - 1; i >= 0; i--) {
            for (FollowUser t : mDataSource) {
                if (t.getUserID() == data.get(i).getUserID()) {
                    data.remove(i);
                    break;
                }
            }
        }
        int initSize = mDataSource.size();
        mDataSource.addAll(initSize, data);
        mLoading = false;
        // For example, 10 existing and 3 new users insert positions 10 to 12, then rebind from 10
        // through the footer.
        // When the list was empty the footer appears too, so it counts as inserted.
        int footerInserted = initSize == 0 && !data.isEmpty() ? 1 : 0;
        notifyItemRangeInserted(getPositionFromIndex(initSize), data.size() + footerInserted);
        notifyItemRangeChanged(getPositionFromIndex(initSize), getItemCount() - initSize);
        notifyItemChanged(getItemCount() - 1);
        if (mOnFollowSizeChangedListener != null) {
            mOnFollowSizeChangedListener.onSizeChanged(mDataSource.size());
        }
    }

    public void insertItem(FollowUser followUser) {
        // A user whose ID is already listed is ignored, and no notification or callback fires.
        for (FollowUser existed : mDataSource) {
            if (existed.getUserID() == followUser.getUserID()) {
                return;
            }
        }
        // add
        mDataSource.add(0, followUser);
        // If this is the only user, the footer appears too, so two rows count as inserted. Every
        // user row is rebound because its position moved down by one.
        notifyItemRangeInserted(getPositionFromIndex(0), mDataSource.size() == 1 ? 2 : 1);
        notifyItemRangeChanged(getPositionFromIndex(0), mDataSource.size());
        mRecyclerView.scrollToPosition(getPositionFromIndex(0));
        // callback
        if (mOnFollowSizeChangedListener != null) {
            mOnFollowSizeChangedListener.onSizeChanged(mDataSource.size());
        }
    }

    /**
     * Unlike insertItem(FollowUser), this method adds the user without checking for a duplicate
     * user ID.
     */
    public void insertItem(FollowUser followUser, boolean inTop) {
        if (inTop) {
            mDataSource.add(0, followUser);
            notifyItemRangeInserted(getPositionFromIndex(0), mDataSource.size() == 1 ? 2 : 1);
            notifyItemRangeChanged(getPositionFromIndex(0), mDataSource.size());
            mRecyclerView.scrollToPosition(getPositionFromIndex(0));
            if (mOnFollowSizeChangedListener != null) {
                mOnFollowSizeChangedListener.onSizeChanged(mDataSource.size());
            }
        } else {
            mDataSource.add(followUser);
            // For example, with 4 users the new one lands at position 4 and the footer moves to 5;
            // both rows are rebound and the list scrolls to the footer.
            notifyItemRangeInserted(getPositionFromIndex(mDataSource.size() - 1), mDataSource.size() == 1 ? 2 : 1);
            notifyItemRangeChanged(getPositionFromIndex(mDataSource.size() - 1), 2);
            mRecyclerView.scrollToPosition(getPositionFromIndex(mDataSource.size() - 1) + 1);
            if (mOnFollowSizeChangedListener != null) {
                mOnFollowSizeChangedListener.onSizeChanged(mDataSource.size());
            }
        }
    }

    public void updateItem(int ind) {
        // The caller changes the FollowUser itself, and this method only rebinds the row at that
        // data index.
        notifyItemChanged(getPositionFromIndex(ind));
    }

    public void removeItem(long userId) {
        // Only the first user with a matching ID is removed.
        for (int i = 0; i < mDataSource.size(); i++) {
            FollowUser followUser = mDataSource.get(i);
            if (followUser.getUserID() != userId) {
                continue;
            }
            mDataSource.remove(i);
            // Removing the last user also removes the footer.
            notifyItemRangeRemoved(getPositionFromIndex(i), mDataSource.isEmpty() ? 2 : 1);
            // This rebinds the users that moved up so their click positions match. For example,
            // removing index 2 from 5 users leaves 4 and rebinds positions 2 and 3.
            notifyItemRangeChanged(getPositionFromIndex(i), mDataSource.size() - i);
            if (mOnFollowSizeChangedListener != null) {
                mOnFollowSizeChangedListener.onSizeChanged(mDataSource.size());
            }

            break;
        }
    }

    public List<FollowUser> getDataSource() {
        return mDataSource;
    }

    public void setOnFollowSizeChangedListener(IOnFollowUserSizeChangedListener listener) {
        this.mOnFollowSizeChangedListener = listener;
    }

    public void setLoadFollowUserHandler(ILoadFollowUserHandler handler) {
        this.mLoadFollowUserHandler = handler;
    }

    public void setOnFollowUserClickListener(IOnFollowUserClickListener mOnFollowUserClickListener) {
        this.mOnFollowUserClickListener = mOnFollowUserClickListener;
    }

    public int getPositionFromIndex(int ind) {
        // A data index equals its adapter position because no row comes before the users; the
        // insert, append, update and remove methods convert indices through this method.
        return ind;
    }

    /**
     * User holder.
     * Including face, nickname and last activity time.
     */
    public static class FollowUserHolder extends AbstractCacheHolder {

        /**
         * Root Layout.
         */
        public LinearLayout mRootLl;

        /**
         * User face.
         */
        public ImageView mFaceIv;

        /**
         * User nickname.
         */
        public TextView mNameTv;

        /**
         * User last activity time.
         */
        public TextView mActiveTimeTv;


        public FollowUserHolder(@NonNull View v) {
            super(v);
            mRootLl = v.findViewById(R.id.root_ll);
            mFaceIv = v.findViewById(R.id.face_iv);
            mNameTv = v.findViewById(R.id.name_tv);
            mActiveTimeTv = v.findViewById(R.id.active_time_tv);
        }
    }

    /**
     * startLoad calls loadMore for the next page, and setDataSource or appendData later clear the
     * loading flag.
     */
    public interface ILoadFollowUserHandler {

        /**
         * Load more follow user data.
         */
        void loadMore();
    }

    /**
     * The listener receives the user count, excluding the footer, after appendData, removeItem,
     * either insertItem, and setDataSource when it is asked to notify.
     */
    public interface IOnFollowUserSizeChangedListener {

        /**
         * Call the method after the size of the list changes.
         *
         * @param size
         */
        void onSizeChanged(int size);
    }

    /**
     * The listener receives the tapped user and the adapter position that was bound with that row.
     */
    public interface IOnFollowUserClickListener {

        void onFollowUserClick(FollowUser followUser, int position);
    }
}
