/*
 * Feeds a RecyclerView of post rows from mDataSource, with paging driven from outside. startLoad
 * marks a load as pending and asks the ILoadArticleGroupHandler for more. The handler's results
 * come back through setDataSource or appendData, which clear the pending flag and redraw the
 * footer. The footer reads mLoading, mExhausted and the list size to show its state. Each post row
 * binds face, name, title, last message, label, time and counts from its ArticleGroup, and row ids
 * are group ids, so appended posts are first checked against the list for duplicates.
 */
package com.fenlavik.qaapp.chat.article_group.list;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.fenlavik.qaapp.R;
import com.fenlavik.qaapp.chat.article_group.base.ArticleGroup;
import com.fenlavik.qaapp.common.IActivity;
import com.fenlavik.qaapp.common.view.list.AbstractCacheHolder;
import com.fenlavik.qaapp.common.view.list.CommonFooterHolder;
import com.fenlavik.qaapp.oss.download.impl.UserFaceDownloader;
import com.fenlavik.qaapp.utils.NumberCountUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * One row per post plus a trailing footer row, shown only while the list is non-empty. The mode is
 * one of MainArticleListFragment's ARTICLE_MODE_* values and picks the time a row shows: the last
 * reply for ARTICLE_MODE_MOST_RECENT_MSG, the creation time otherwise.
 */
public class ArticleGroupAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * View type ids; the two values only need to differ, and getItemViewType gives FOOTER_TYPE to
     * the last position alone.
     */
    protected static final int FOOTER_TYPE = 16;
    protected static final int ITEM_TYPE = 72;

    protected Context mContext;
    protected IActivity mActivity;
    protected RecyclerView mRecyclerView;
    /**
     * Owned by the adapter: setDataSource and appendData copy into it, and getDataSource returns
     * this same list, so changes made through that reference need a notify call to show.
     */
    protected List<ArticleGroup> mDataSource = new ArrayList<>();
    /**
     * Set by startLoad and cleared by setDataSource and appendData; while it is set startLoad does
     * nothing, so at most one loadMore is pending at a time.
     */
    protected boolean mLoading;
    /**
     * Set through setExhausted, or by startLoad when no handler is set; while true, startLoad
     * never calls the handler.
     */
    protected boolean mExhausted;
    /**
     * Handed unchanged to the footer holder on each bind; setEmptyFooted does not redraw, so a
     * change shows at the footer's next bind.
     */
    protected boolean mEmptyFooted;
    private int mMode;

    private ILoadArticleGroupHandler mLoadArticleGroupHandler;
    private IOnArticleGroupClickListener mOnArticleGroupClickListener;
    private IOnArticleGroupSizeChangedListener mOnArticleGroupSizeChangedListener;

    public ArticleGroupAdapter(Context context, int mode) {
        mContext = context;
        // The context must be an IActivity: the face downloader needs one.
        mActivity = (IActivity) context;
        mMode = mode;
        // getItemId supplies the stable ids: the group id for a post and -1 for the footer, so
        // group ids must not repeat within the list.
        setHasStableIds(true);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Only the footer type gets the shared footer layout; every other view type is inflated as
        // a post row.
        if (viewType == FOOTER_TYPE) {
            View view = LayoutInflater.from(mContext).inflate(R.layout.holder_common_footer, parent, false);
            return new CommonFooterHolder(view);
        } else {
            View view = LayoutInflater.from(mContext).inflate(R.layout.holder_article_group, parent, false);
            return new ArticleGroupHolder(view);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof CommonFooterHolder) {
            CommonFooterHolder footerHolder = (CommonFooterHolder) holder;
            // The flag is set before bind, which also receives the loading and exhausted state and
            // the post count.
            footerHolder.setEmptyFooted(mEmptyFooted);
            footerHolder.bind(mLoading, mExhausted, mDataSource.size());
            return;
        }

        if (holder instanceof ArticleGroupHolder) {
            ArticleGroupHolder groupHolder = (ArticleGroupHolder) holder;
            ArticleGroup group = mDataSource.get(position);
            // The group is also stored as the root view's tag, so code holding only the view can
            // reach its post.
            groupHolder.mRootLl.setTag(group);
            // The listener field is read at tap time, so a listener set after binding still gets
            // clicks; the position passed is the one captured at this bind.
            groupHolder.mRootLl.setOnClickListener(v -> {
                if (mOnArticleGroupClickListener != null) {
                    mOnArticleGroupClickListener.onArticleGroupClick(group, position);
                }
            });

            // The face loader is handed to the holder's cache under the key "face" with this row's
            // url; when it actually runs is decided by AbstractCacheHolder.
            groupHolder.cache("face", group.getFaceUrl(),
                    faceUrl -> new UserFaceDownloader(mActivity, faceUrl)
                            .applyImageIv(groupHolder.mFaceIv).run());
            groupHolder.mNameTv.setText(group.getNickname());

            // A read post is drawn in the secondary colour so unread ones stand out.
            groupHolder.mTitleTv.setText(group.getTitle());
            groupHolder.mTitleTv.setTextColor(mContext.getResources().getColor(
                    group.isRead() ? R.color.sub_content : R.color.dark_text));
            // The new-message marker is shown only while the group reports new messages.
            groupHolder.mNewMsgIv.setVisibility(group.isHasNewMsg() ? View.VISIBLE : View.GONE);

            // Rows are recycled, so visibility is set on both branches; setting it on one branch
            // only would leave the previous post's state on a reused row.
            if (TextUtils.isEmpty(group.getLastMsgText())) {
                groupHolder.mLastMsgTv.setVisibility(View.GONE);
            } else {
                groupHolder.mLastMsgTv.setVisibility(View.VISIBLE);
                groupHolder.mLastMsgTv.setText(group.getLastMsgText());
            }

            // Column "Java" with tabs "IO" gives "Java · IO"; tabs only give "IO", column only
            // gives "Java", and neither leaves the label empty and hidden.
            String label = group.getColumnName();
            String tabNames = group.getTabNames();
            if (!TextUtils.isEmpty(tabNames)) {
                label = TextUtils.isEmpty(label) ? tabNames : label + " · " + tabNames;
            }
            groupHolder.mLabelTv.setText(label);
            groupHolder.mLabelTv.setVisibility(TextUtils.isEmpty(label) ? View.GONE : View.VISIBLE);

            // In most-recent-message mode, a post with no reply time falls back to its creation
            // time.
            if (mMode == MainArticleListFragment.ARTICLE_MODE_MOST_RECENT_MSG
                    && !TextUtils.isEmpty(group.getLastMsgTime())) {
                groupHolder.mTimeTv.setText(group.getLastMsgTime());
            } else {
                groupHolder.mTimeTv.setText(group.getCreateTime());
            }

            // Both counts go through NumberCountUtil.formatCount rather than being shown raw.
            groupHolder.mMsgCountTv.setText(NumberCountUtil.formatCount(group.getMsgCount()));
            groupHolder.mLikeCountTv.setText(NumberCountUtil.formatCount(group.getLikeCount()));
        }
    }

    @Override
    public int getItemCount() {
        // With no posts the footer is hidden too; otherwise it adds one row.
        return mDataSource != null && mDataSource.size() > 0 ? mDataSource.size() + 1 : 0;
    }

    @Override
    public int getItemViewType(int position) {
        // The footer is always the last position; with an empty list getItemCount is 0, so no
        // position is asked for.
        if (position == getItemCount() - 1) {
            return FOOTER_TYPE;
        } else {
            return ITEM_TYPE;
        }
    }

    @Override
    public long getItemId(int position) {
        // -1 is reserved as the footer's id, so it must not also be a group id.
        if (position == getItemCount() - 1) {
            return -1;
        }
        return mDataSource.get(position).getGroupID();
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        mRecyclerView = recyclerView;
    }

    /**
     * Changes which time the rows show and redraws them; the caller reloads the data itself.
     */
    public void setMode(int mode) {
        mMode = mode;
        notifyDataSetChanged();
    }

    /**
     * Does nothing while a load is pending or once the list is exhausted; with no handler set, the
     * list is marked exhausted instead of loading.
     */
    public void startLoad() {
        if (!mLoading && !mExhausted) {
            if (mLoadArticleGroupHandler != null) {
                // The flag is set before loadMore, so a startLoad reached during that call is
                // ignored, and the footer is redrawn to show loading.
                mLoading = true;
                notifyItemChanged(getItemCount() - 1);
                mLoadArticleGroupHandler.loadMore();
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

    /**
     * Does not redraw the footer itself; the change shows at its next bind, for example after
     * setDataSource or appendData.
     */
    public void setExhausted(boolean exhausted) {
        mExhausted = exhausted;
    }

    /**
     * Replaces the whole list and ends any pending load; the size listener is told only when
     * sizeChanged is set.
     */
    public void setDataSource(List<ArticleGroup> data, boolean sizeChanged) {
        // Clearing mLoading here lets the next startLoad run, and notifyDataSetChanged redraws
        // every row, including the footer.
        mLoading = false;
        mDataSource.clear();
        mDataSource.addAll(data);
        notifyDataSetChanged();
        if (sizeChanged && mOnArticleGroupSizeChangedListener != null) {
            mOnArticleGroupSizeChangedListener.onSizeChanged(mDataSource.size());
        }
    }

    /**
     * The passed list is edited in place, because duplicates are removed from it before it is
     * added; each new item is compared with every existing one.
     */
    public void appendData(List<ArticleGroup> data) {
        // A post already in the list is dropped, since the ids must stay unique for stable ids.
        for (int i = data.size() - 1; i >= 0; i--) {
            for (ArticleGroup old : mDataSource) {
                if (old.getGroupID() == data.get(i).getGroupID()) {
                    data.remove(i);
                    break;
                }
            }
        }
        // 3 posts into an empty list insert 4 rows at 0, because the footer appears as well; 3
        // posts after 10 insert 3 rows at 10.
        int startPosition = mDataSource.size();
        mDataSource.addAll(data);
        mLoading = false;
        notifyItemRangeInserted(startPosition, startPosition == 0 && !data.isEmpty() ? data.size() + 1 : data.size());
        // The footer has moved down and its state changed when mLoading was cleared, so it is
        // redrawn.
        notifyItemChanged(getItemCount() - 1);
        // Unlike setDataSource, the size listener is always told, even when every appended post
        // was a duplicate.
        if (mOnArticleGroupSizeChangedListener != null) {
            mOnArticleGroupSizeChangedListener.onSizeChanged(mDataSource.size());
        }
    }

    public List<ArticleGroup> getDataSource() {
        return mDataSource;
    }

    public void setLoadArticleGroupHandler(ILoadArticleGroupHandler loadArticleGroupHandler) {
        mLoadArticleGroupHandler = loadArticleGroupHandler;
    }

    public void setOnArticleGroupClickListener(IOnArticleGroupClickListener onArticleGroupClickListener) {
        mOnArticleGroupClickListener = onArticleGroupClickListener;
    }

    public void setOnArticleGroupSizeChangedListener(IOnArticleGroupSizeChangedListener onArticleGroupSizeChangedListener) {
        mOnArticleGroupSizeChangedListener = onArticleGroupSizeChangedListener;
    }

    /**
     * Called by startLoad with mLoading already set; results must come back through setDataSource
     * or appendData, or mLoading stays set and later startLoad calls do nothing.
     */
    public interface ILoadArticleGroupHandler {
        void loadMore();
    }

    public interface IOnArticleGroupClickListener {
        void onArticleGroupClick(ArticleGroup group, int position);
    }

    /**
     * Receives the number of posts, with the footer row not counted.
     */
    public interface IOnArticleGroupSizeChangedListener {
        void onSizeChanged(int size);
    }

    /**
     * Views of one post row, looked up once when the holder is created so that each bind only sets
     * values.
     */
    public static class ArticleGroupHolder extends AbstractCacheHolder {
        public LinearLayout mRootLl;
        public ImageView mFaceIv;
        public TextView mNameTv;
        public TextView mTimeTv;
        public TextView mTitleTv;
        public ImageView mNewMsgIv;
        public TextView mLastMsgTv;
        public TextView mLabelTv;
        public TextView mMsgCountTv;
        public TextView mLikeCountTv;

        public ArticleGroupHolder(View itemView) {
            super(itemView);
            mRootLl = itemView.findViewById(R.id.root_ll);
            mFaceIv = itemView.findViewById(R.id.face_iv);
            mNameTv = itemView.findViewById(R.id.name_tv);
            mTimeTv = itemView.findViewById(R.id.time_tv);
            mTitleTv = itemView.findViewById(R.id.title_tv);
            mNewMsgIv = itemView.findViewById(R.id.new_msg_iv);
            mLastMsgTv = itemView.findViewById(R.id.last_msg_tv);
            mLabelTv = itemView.findViewById(R.id.label_tv);
            mMsgCountTv = itemView.findViewById(R.id.msg_count_tv);
            mLikeCountTv = itemView.findViewById(R.id.like_count_tv);
        }
    }
}
