/*
 * Feeds a RecyclerView with album cards followed by one footer that shows the loading, end or
 * empty state. The host supplies data through setDataSource and appendData and asks for more with
 * startLoad, which sets mLoading and calls the load handler; the next setDataSource or appendData
 * clears mLoading again. Stable ids come from album ids. Taps on a card and on its delete icon go
 * to one click listener with the adapter position, and the size listener hears the new count after
 * every append and after replacements when asked.
 */
package com.fenlavik.qaapp.video.display_list.album.view;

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
import com.fenlavik.qaapp.oss.download.impl.VideoAlbumDisplayDownloader;
import com.fenlavik.qaapp.utils.NumberCountUtil;
import com.fenlavik.qaapp.utils.RMBUtil;
import com.fenlavik.qaapp.video.base.VideoAlbum;

import java.util.ArrayList;
import java.util.List;

/**
 * 合集列表-适配器：两列瀑布流的合集卡片，末尾一项为加载更多的辅助项（占满整行）。
 * 列表类型与 MainAlbumListFragment 相同：21 创建的，22 订阅的，23 搜索，24 待审核。
 */
public class VideoAlbumAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public static final int FOOTER_TYPE = 16;//辅助项类型
    public static final int ITEM_TYPE = 73;//合集项类型

    protected List<VideoAlbum> mDataSource;//数据源

    protected Context mContext;
    protected IActivity mActivity;
    private final int mListAlbumType;

    /**
     * Set by startLoad and cleared by setDataSource and appendData; while true, startLoad does
     * nothing.
     */
    protected boolean mLoading;//是否正在加载
    /**
     * Once true, startLoad does nothing until setExhausted(false); this class sets it only when no
     * load handler exists.
     */
    protected boolean mExhausted;//是否已到达底部

    private ILoadVideoAlbumHandler mLoadVideoAlbumHandler;
    private IOnVideoAlbumClickListener mOnVideoAlbumClickListener;
    private IOnVideoAlbumSizeChangedListener mOnVideoAlbumSizeChangedListener;

    public VideoAlbumAdapter(Context context, int listAlbumType) {
        mDataSource = new ArrayList<>();
        mContext = context;
        // The context must implement IActivity; the downloaders need it.
        mActivity = (IActivity) context;
        mListAlbumType = listAlbumType;
        // Works with getItemId; appendData drops albums whose id is already present, so appended
        // pages never repeat an existing id.
        this.setHasStableIds(true);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == FOOTER_TYPE) {
            View view = LayoutInflater.from(mContext).inflate(R.layout.holder_common_footer, parent, false);
            return new CommonFooterHolder(view);
        }
        View view = LayoutInflater.from(mContext).inflate(R.layout.holder_video_album, parent, false);
        return new VideoAlbumHolder(view);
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

        final VideoAlbumHolder albumHolder = (VideoAlbumHolder) holder;
        // position is below mDataSource.size() here because the footer, the last position,
        // returned above; e.g. 4 albums give positions 0-3 to cards and 4 to the footer.
        final VideoAlbum album = mDataSource.get(position);

        // The listener gets the adapter position at click time, which can be
        // RecyclerView.NO_POSITION while the item is being removed; the album passed is the one
        // captured at bind.
        albumHolder.mRootLl.setOnClickListener(v -> {
            if (mOnVideoAlbumClickListener != null) {
                mOnVideoAlbumClickListener.onVideoAlbumClick(album, albumHolder.getAdapterPosition());
            }
        });

        albumHolder.cache("cover", album.getCoverUrl(), coverUrl ->
                new VideoAlbumDisplayDownloader(mActivity, coverUrl, true).applyImageIv(albumHolder.mCoverIv).run());

        albumHolder.mVideoCountTv.setText("共" + album.getVideoCount() + "个视频");

        // Paid albums show the RMBUtil-converted price with the 回答币 unit on the paid tag, free
        // ones show 免费 on the free tag; both branches set text and background, so a recycled card
        // never keeps the other state.
        if (album.isPaid()) {
            albumHolder.mPaidTv.setText(RMBUtil.getHuiDaBiAmountByPrice(album.getPrice()) + "回答币");
            albumHolder.mPaidTv.setBackgroundResource(R.drawable.bg_album_paid_tag);
        } else {
            albumHolder.mPaidTv.setText("免费");
            albumHolder.mPaidTv.setBackgroundResource(R.drawable.bg_album_free_tag);
        }

        albumHolder.mAlbumNameTv.setText(album.getAlbumName());

        // Pending lists (24) mark the cards awaiting review; deleted albums are marked in every list.
        if (album.isDeleted()) {
            // Deleted wins over pending: an album both deleted and unreviewed shows 已删除.
            albumHolder.mStateTv.setVisibility(View.VISIBLE);
            albumHolder.mStateTv.setText("已删除");
        } else if (!album.isReviewed()) {
            albumHolder.mStateTv.setVisibility(View.VISIBLE);
            albumHolder.mStateTv.setText("待审核");
        } else {
            albumHolder.mStateTv.setVisibility(View.GONE);
        }

        albumHolder.cache("face", album.getFaceUrl(), faceUrl ->
                new UserFaceDownloader(mActivity, faceUrl).applyImageIv(albumHolder.mFaceIv).run());
        albumHolder.mNicknameTv.setText(album.getNickname());
        albumHolder.mSubscribeCountTv.setText(NumberCountUtil.formatCount(album.getSubscribeCount()));

        // Only the creator's own list (21) of their own albums offers deletion.
        boolean deletable = mListAlbumType == 21 && !album.isDeleted()
                && mActivity.getSelf() != null && album.getUserID() == mActivity.getSelf().getUserID();
        albumHolder.mDeleteIv.setVisibility(deletable ? View.VISIBLE : View.GONE);
        // The handler is set even when the icon is hidden; a GONE view gets no taps, so only
        // deletable cards can report onDeleteClick.
        albumHolder.mDeleteIv.setOnClickListener(v -> {
            if (mOnVideoAlbumClickListener != null) {
                mOnVideoAlbumClickListener.onDeleteClick(album, albumHolder.getAdapterPosition());
            }
        });
    }

    @Override
    public int getItemCount() {
        // No footer for an empty list; otherwise the footer is the last position.
        if (mDataSource == null || mDataSource.size() <= 0) {
            return 0;
        }
        // e.g. 6 albums give 7 items, with the footer at position 6.
        return mDataSource.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        // With an empty list getItemCount is 0 and no position reaches here; otherwise the last
        // position is the footer.
        if (position == getItemCount() - 1) {
            return FOOTER_TYPE;
        }
        return ITEM_TYPE;
    }

    @Override
    public long getItemId(int position) {
        if (position == getItemCount() - 1) {
            return RecyclerView.NO_ID;
        }
        return mDataSource.get(position).getAlbumID();
    }

    /**
     * 开始加载更多
     */
    public void startLoad() {
        // A call while loading or after the end returns without redrawing or calling the handler.
        if (mLoading || mExhausted) {
            return;
        }
        if (mLoadVideoAlbumHandler != null) {
            mLoading = true;
            // Redraws the footer, the last position, so it picks up mLoading before the request
            // starts.
            notifyItemChanged(getItemCount() - 1);
            mLoadVideoAlbumHandler.loadMore();
        } else {
            // With no handler there is no way to load more, so the list is marked finished and the
            // footer redrawn as such.
            mExhausted = true;
            notifyItemChanged(getItemCount() - 1);
        }
    }

    public boolean isExhausted() {
        return mExhausted;
    }

    public void setExhausted(boolean exhausted) {
        mExhausted = exhausted;
    }

    /**
     * 替换数据源
     */
    public void setDataSource(List<VideoAlbum> data, boolean notifySizeChanged) {
        // Ends any load begun by startLoad; mExhausted is left as it was.
        mLoading = false;
        mDataSource.clear();
        // Copies the items into the adapter's own list, so later changes to the data list do not
        // reach the adapter.
        mDataSource.addAll(data);
        notifyDataSetChanged();
        // A replacement reports its size only when asked, while appendData always reports.
        if (notifySizeChanged && mOnVideoAlbumSizeChangedListener != null) {
            mOnVideoAlbumSizeChangedListener.onSizeChanged(mDataSource.size());
        }
    }

    /**
     * 追加数据，跳过已有的合集
     */
    public void appendData(List<VideoAlbum> albumList) {
        // Walks backwards so remove(i) does not shift entries still to be checked, dropping each
        // incoming album whose id is already in mDataSource; this edits the caller's list, e.g.
        // existing ids {1,2} and incoming {2,3} leave {3}.
        for (int i = albumList.size() - 1; i >= 0; i--) {
            for (VideoAlbum album : mDataSource) {
                if (album.getAlbumID() == albumList.get(i).getAlbumID()) {
                    albumList.remove(i);
                    break;
                }
            }
        }
        // start is the first new position; e.g. 10 existing albums and 3 new ones insert at 10-12.
        int start = mDataSource.size();
        mDataSource.addAll(albumList);
        mLoading = false;
        // From empty the count jumps from 0 to size+1 because the footer appears too, so a full
        // refresh is used instead of a range insert.
        if (start == 0) {
            notifyDataSetChanged();
        } else {
            notifyItemRangeInserted(start, albumList.size());
            // The footer now sits after the inserted range and is rebound to drop its loading
            // state.
            notifyItemChanged(getItemCount() - 1);
        }
        if (mOnVideoAlbumSizeChangedListener != null) {
            mOnVideoAlbumSizeChangedListener.onSizeChanged(mDataSource.size());
        }
    }

    /**
     * 返回活动的数据源，直接修改它不会通知列表
     */
    public List<VideoAlbum> getDataSource() {
        return mDataSource;
    }

    public void setLoadVideoAlbumHandler(ILoadVideoAlbumHandler loadVideoAlbumHandler) {
        mLoadVideoAlbumHandler = loadVideoAlbumHandler;
    }

    public void setOnVideoAlbumClickListener(IOnVideoAlbumClickListener onVideoAlbumClickListener) {
        mOnVideoAlbumClickListener = onVideoAlbumClickListener;
    }

    public void setOnVideoAlbumSizeChangedListener(IOnVideoAlbumSizeChangedListener onVideoAlbumSizeChangedListener) {
        mOnVideoAlbumSizeChangedListener = onVideoAlbumSizeChangedListener;
    }

    /**
     * Called once per startLoad; mLoading stays true, blocking further startLoad calls, until
     * setDataSource or appendData runs.
     */
    public interface ILoadVideoAlbumHandler {
        void loadMore();
    }

    public interface IOnVideoAlbumClickListener {

        void onVideoAlbumClick(VideoAlbum album, int index);

        void onDeleteClick(VideoAlbum album, int index);
    }

    public interface IOnVideoAlbumSizeChangedListener {
        void onSizeChanged(int size);
    }

    public static class VideoAlbumHolder extends AbstractCacheHolder {

        public LinearLayout mRootLl;
        public ImageView mCoverIv;
        public TextView mVideoCountTv;
        public TextView mPaidTv;
        public TextView mStateTv;
        public TextView mAlbumNameTv;
        public ImageView mFaceIv;
        public TextView mNicknameTv;
        public TextView mSubscribeCountTv;
        public ImageView mDeleteIv;

        public VideoAlbumHolder(@NonNull View itemView) {
            super(itemView);
            mRootLl = itemView.findViewById(R.id.root_ll);
            mCoverIv = itemView.findViewById(R.id.cover_iv);
            mVideoCountTv = itemView.findViewById(R.id.video_count_tv);
            mPaidTv = itemView.findViewById(R.id.paid_tv);
            mStateTv = itemView.findViewById(R.id.state_tv);
            mAlbumNameTv = itemView.findViewById(R.id.album_name_tv);
            mFaceIv = itemView.findViewById(R.id.face_iv);
            mNicknameTv = itemView.findViewById(R.id.nickname_tv);
            mSubscribeCountTv = itemView.findViewById(R.id.subscribe_count_tv);
            mDeleteIv = itemView.findViewById(R.id.delete_iv);
        }
    }
}
