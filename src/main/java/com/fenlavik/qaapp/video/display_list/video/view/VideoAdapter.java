/*
 * Adapts a list of videos to two-column staggered-grid cards followed by one full-width footer
 * that reflects the loading state. Paging is a handshake with the host: startLoad sets mLoading,
 * refreshes the footer and calls ILoadVideoHandler.loadMore, and the host answers with appendData
 * or setDataSource, which clear mLoading and notify the list. mExhausted is set by the host
 * through setExhausted, or here when no load handler exists, and the footer reads both flags on
 * each bind. Card taps and delete taps go to IOnVideoClickListener with the position at click
 * time.
 */
package com.fenlavik.qaapp.video.display_list.video.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.fenlavik.qaapp.R;
import com.fenlavik.qaapp.common.IActivity;
import com.fenlavik.qaapp.common.view.list.AbstractCacheHolder;
import com.fenlavik.qaapp.common.view.list.CommonFooterHolder;
import com.fenlavik.qaapp.oss.download.impl.UserFaceDownloader;
import com.fenlavik.qaapp.oss.download.impl.VideoDisplayDownloader;
import com.fenlavik.qaapp.utils.NumberCountUtil;
import com.fenlavik.qaapp.video.base.Video;

import java.util.ArrayList;
import java.util.List;

/**
 * 视频列表-适配器：两列瀑布流的视频卡片，末尾一项为加载更多的辅助项（占满整行）。
 */
public class VideoAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * The values only need to differ; getItemViewType picks the type from the position, not from
     * the data.
     */
    public static final int FOOTER_TYPE = 16;//辅助项类型
    public static final int ITEM_TYPE = 74;//视频项类型

    /**
     * The footer is not stored in this list, so adapter position i maps to mDataSource.get(i) for
     * every position except the last.
     */
    protected List<Video> mDataSource;//数据源

    protected Context mContext;
    protected IActivity mActivity;
    private final int mListVideoType;

    /**
     * Both flags are read only when the footer binds, so any change must be followed by
     * notifyItemChanged on the last position to show.
     */
    protected boolean mLoading;//是否正在加载
    protected boolean mExhausted;//是否已到达底部

    private ILoadVideoHandler mLoadVideoHandler;
    private IOnVideoClickListener mOnVideoClickListener;
    private IOnVideoSizeChangedListener mOnVideoSizeChangedListener;

    /**
     * listVideoType has the numbers of MainVideoListFragment; only the published list (5) offers
     * deletion of the viewer's own videos.
     */
    public VideoAdapter(Context context, int listVideoType) {
        mDataSource = new ArrayList<>();
        mContext = context;
        // The context must implement IActivity; the downloaders need it.
        mActivity = (IActivity) context;
        mListVideoType = listVideoType;
        // Stable IDs are the video IDs, with the footer reporting NO_ID; setting this in the
        // constructor guarantees it happens before the adapter has observers.
        this.setHasStableIds(true);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == FOOTER_TYPE) {
            View view = LayoutInflater.from(mContext).inflate(R.layout.holder_common_footer, parent, false);
            return new CommonFooterHolder(view);
        }
        View view = LayoutInflater.from(mContext).inflate(R.layout.holder_video, parent, false);
        return new VideoHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof CommonFooterHolder) {
            // The footer spans both columns of the staggered grid.
            ViewGroup.LayoutParams layoutParams = holder.itemView.getLayoutParams();
            if (layoutParams instanceof StaggeredGridLayoutManager.LayoutParams) {
                ((StaggeredGridLayoutManager.LayoutParams) layoutParams).setFullSpan(true);
            }
            ((CommonFooterHolder) holder).bind(mLoading, mExhausted, mDataSource.size());
            return;
        }

        final VideoHolder videoHolder = (VideoHolder) holder;
        final Video video = mDataSource.get(position);

        // getAdapterPosition() is read at click time, so the index stays correct after inserts
        // above the card; it is NO_POSITION (-1) while the card is being removed.
        videoHolder.mRootLl.setOnClickListener(v -> {
            if (mOnVideoClickListener != null) {
                mOnVideoClickListener.onVideoClick(video, videoHolder.getAdapterPosition());
            }
        });

        videoHolder.cache("cover", video.getDisplayUrl(), displayUrl ->
                new VideoDisplayDownloader(mActivity, displayUrl, true).applyImageIv(videoHolder.mCoverIv).run());

        videoHolder.mViewCountTv.setText(NumberCountUtil.formatCount(video.getViewCount()));
        videoHolder.mVideoNameTv.setText(video.getVideoName());

        // Any video not yet reviewed carries the pending badge, in every list type.
        if (!video.isReviewed()) {
            videoHolder.mStateTv.setVisibility(View.VISIBLE);
            videoHolder.mStateTv.setText("待审核");
        } else {
            videoHolder.mStateTv.setVisibility(View.GONE);
        }

        videoHolder.cache("face", video.getFaceUrl(), faceUrl ->
                new UserFaceDownloader(mActivity, faceUrl).applyImageIv(videoHolder.mFaceIv).run());
        videoHolder.mNicknameTv.setText(video.getNickname());
        videoHolder.mLikeCountTv.setText(NumberCountUtil.formatCount(video.getLikeCount()));

        // E.g. in list type 8 the icon never shows; in type 5 it shows only when a user is signed
        // in and owns the video. The listener is set either way, but a hidden icon cannot be
        // tapped.
        boolean deletable = mListVideoType == 5
                && mActivity.getSelf() != null && video.getUserID() == mActivity.getSelf().getUserID();
        videoHolder.mDeleteIv.setVisibility(deletable ? View.VISIBLE : View.GONE);
        videoHolder.mDeleteIv.setOnClickListener(v -> {
            if (mOnVideoClickListener != null) {
                mOnVideoClickListener.onDeleteClick(video, videoHolder.getAdapterPosition());
            }
        });
    }

    @Override
    public int getItemCount() {
        // No footer for an empty list; otherwise the footer is the last position.
        if (mDataSource == null || mDataSource.size() <= 0) {
            return 0;
        }
        // E.g. 10 videos give 11 items with the footer at position 10; 0 videos give 0 items, so
        // no footer shows.
        return mDataSource.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        if (position == getItemCount() - 1) {
            return FOOTER_TYPE;
        }
        return ITEM_TYPE;
    }

    @Override
    public long getItemId(int position) {
        if (position == getItemCount() - 1) {
            // The footer has no stable ID.
            return RecyclerView.NO_ID;
        }
        return mDataSource.get(position).getVideoID();
    }

    /**
     * 开始加载更多
     */
    public void startLoad() {
        // A load already running or a finished list blocks new requests, so repeated scroll
        // callbacks cause one loadMore at a time.
        if (mLoading || mExhausted) {
            return;
        }
        // The loading flag is set before loadMore runs, so a host that answers synchronously still
        // finds it set and can clear it through appendData.
        if (mLoadVideoHandler != null) {
            mLoading = true;
            notifyItemChanged(getItemCount() - 1);
            mLoadVideoHandler.loadMore();
        } else {
            // Without a load handler the list ends at once and the footer shows its exhausted
            // state.
            mExhausted = true;
            notifyItemChanged(getItemCount() - 1);
        }
    }

    public boolean isExhausted() {
        return mExhausted;
    }

    public void setExhausted(boolean exhausted) {
        // No notification here; the footer shows the new value on its next bind, e.g. after
        // appendData refreshes it.
        mExhausted = exhausted;
    }

    /**
     * 替换数据源
     */
    public void setDataSource(List<Video> data, boolean notifySizeChanged) {
        // Replaces everything and clears the loading flag; the size listener runs only when
        // notifySizeChanged is true, while appendData always reports the size.
        mLoading = false;
        mDataSource.clear();
        mDataSource.addAll(data);
        notifyDataSetChanged();
        if (notifySizeChanged && mOnVideoSizeChangedListener != null) {
            mOnVideoSizeChangedListener.onSizeChanged(mDataSource.size());
        }
    }

    /**
     * 追加数据，跳过已有的视频
     */
    public void appendData(List<Video> videoList) {
        // Walks backwards so removing index i does not shift entries not yet checked; the caller's
        // list is modified in place and ends up holding only the videos actually added.
        for (int i = videoList.size() - 1; i >= 0; i--) {
            for (Video video : mDataSource) {
                if (video.getVideoID() == videoList.get(i).getVideoID()) {
                    videoList.remove(i);
                    break;
                }
            }
        }
        int start = mDataSource.size();
        mDataSource.addAll(videoList);
        mLoading = false;
        // Starting from empty, the footer appears too, so the whole list is refreshed; otherwise
        // the new range is inserted and the footer, pushed to the end, is rebound. E.g. 10 videos
        // plus 5 new: rows 10 to 14 inserted, footer now at 15.
        if (start == 0) {
            notifyDataSetChanged();
        } else {
            notifyItemRangeInserted(start, videoList.size());
            notifyItemChanged(getItemCount() - 1);
        }
        if (mOnVideoSizeChangedListener != null) {
            mOnVideoSizeChangedListener.onSizeChanged(mDataSource.size());
        }
    }

    /**
     * 返回活动的数据源，直接修改它不会通知列表
     */
    public List<Video> getDataSource() {
        return mDataSource;
    }

    public void setLoadVideoHandler(ILoadVideoHandler loadVideoHandler) {
        mLoadVideoHandler = loadVideoHandler;
    }

    public void setOnVideoClickListener(IOnVideoClickListener onVideoClickListener) {
        mOnVideoClickListener = onVideoClickListener;
    }

    public void setOnVideoSizeChangedListener(IOnVideoSizeChangedListener onVideoSizeChangedListener) {
        mOnVideoSizeChangedListener = onVideoSizeChangedListener;
    }

    public interface ILoadVideoHandler {
        /**
         * The host must finish each load with appendData or setDataSource, the only calls that
         * clear mLoading; until then startLoad does nothing.
         */
        void loadMore();
    }

    public interface IOnVideoClickListener {

        void onVideoClick(Video video, int index);

        void onDeleteClick(Video video, int index);
    }

    public interface IOnVideoSizeChangedListener {
        void onSizeChanged(int size);
    }

    /**
     * The fields are public and assigned once in the constructor from the holder_video layout.
     */
    public static class VideoHolder extends AbstractCacheHolder {

        public LinearLayout mRootLl;
        public ImageView mCoverIv;
        public TextView mViewCountTv;
        public TextView mStateTv;
        public TextView mVideoNameTv;
        public ImageView mFaceIv;
        public TextView mNicknameTv;
        public TextView mLikeCountTv;
        public ImageView mDeleteIv;

        public VideoHolder(@NonNull View itemView) {
            super(itemView);
            mRootLl = itemView.findViewById(R.id.root_ll);
            mCoverIv = itemView.findViewById(R.id.cover_iv);
            mViewCountTv = itemView.findViewById(R.id.view_count_tv);
            mStateTv = itemView.findViewById(R.id.state_tv);
            mVideoNameTv = itemView.findViewById(R.id.video_name_tv);
            mFaceIv = itemView.findViewById(R.id.face_iv);
            mNicknameTv = itemView.findViewById(R.id.nickname_tv);
            mLikeCountTv = itemView.findViewById(R.id.like_count_tv);
            mDeleteIv = itemView.findViewById(R.id.delete_iv);
        }
    }
}
