/*
 * A bottom sheet that shows one album's name, its video count, a subscribe button and a paged list
 * of its videos, with the video given as mVideoID marked as playing. onCreateView builds the views
 * and starts two independent requests: the album detail, which fills the header and the subscribe
 * button, and the first page of videos, which is requested only after the OSS authorization
 * attempt ends, whether it succeeds or fails. Later pages load when scrolling stops at the last
 * row, and all paging goes through loadVideoList and its shared cursor and flags. Video taps and
 * subscribe actions dismiss the sheet first and then call the host's handlers, which are optional.
 */
package com.fenlavik.qaapp.video.display_list.video.view;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.fenlavik.qaapp.R;
import com.fenlavik.qaapp.common.IActivity;
import com.fenlavik.qaapp.common.view.list.AbstractCacheHolder;
import com.fenlavik.qaapp.http.IHttpCallBack;
import com.fenlavik.qaapp.oss.base.OssProvider;
import com.fenlavik.qaapp.oss.base.OssStsCallBack;
import com.fenlavik.qaapp.oss.download.impl.IncludedVideoDisplayDownloader;
import com.fenlavik.qaapp.utils.RMBUtil;
import com.fenlavik.qaapp.utils.ToastUtil;
import com.fenlavik.qaapp.video.base.Video;
import com.fenlavik.qaapp.video.base.VideoAlbum;
import com.fenlavik.qaapp.video.base.VideoProvider;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 播放页底部弹出的合集面板：合集名称、订阅按钮和合集内的视频列表（分页），当前播放的视频有标记。
 * 点选视频或订阅/取消订阅时面板先关闭，再交给宿主处理；宿主处理完后会重新打开面板以显示新状态，
 * 用户在确认框中放弃时则通过 handleNotExecuted 让宿主重新打开面板。
 */
public class IncludedVideoBottomFragment extends BottomSheetDialogFragment {

    /**
     * Fixed at construction; mVideoID marks the playing row and is passed back unchanged in every
     * subscribe handler call.
     */
    private final long mAlbumID;
    private final String mAlbumName;
    private final long mVideoID;

    /**
     * mAlbum stays null until the detail request succeeds, and while it is null the subscribe
     * button stays hidden and changeSubscribeStatus does nothing.
     */
    private IActivity mActivity;
    private VideoAlbum mAlbum;

    private TextView mAlbumNameTv;
    private TextView mVideoCountTv;
    private TextView mSubscribeTv;
    private ProgressBar mLoadPb;
    private TextView mEmptyTv;
    private IncludedVideoAdapter mAdapter;

    /**
     * Paging cursor: the first request sends 0 and "0", and each successful response supplies the
     * pair for the next request.
     */
    private long mPrevID = 0;
    private String mPrevScore = "0";
    /**
     * mLoading blocks overlapping requests; mExhausted is set once a response carries a negative
     * prev_id and stops all further loads.
     */
    private boolean mLoading;
    private boolean mExhausted;

    /**
     * Both handlers are read at tap time, so they may be set any time before the user taps; a
     * missing play handler still dismisses the sheet, while a missing subscribe handler makes the
     * button do nothing.
     */
    private IPlayIncludedVideoHandler mPlayIncludedVideoHandler;
    private IChangeSubscribeStatusHandler mChangeSubscribeStatusHandler;

    private VideoProvider mVideoProvider = VideoProvider.getInstance();

    /**
     * Used when the platform recreates the sheet. The arguments are not saved in a Bundle, so a
     * recreated sheet has no album.
     */
    public IncludedVideoBottomFragment() {
        // A recreated sheet asks for album 0 with an empty name and marks no row as playing.
        this(0, "", 0);
    }

    public IncludedVideoBottomFragment(long albumID, String albumName, long videoID) {
        mAlbumID = albumID;
        mAlbumName = albumName;
        mVideoID = videoID;
    }

    public void setPlayIncludedVideoHandler(IPlayIncludedVideoHandler handler) {
        mPlayIncludedVideoHandler = handler;
    }

    public void setChangeSubscribeStatusHandler(IChangeSubscribeStatusHandler handler) {
        mChangeSubscribeStatusHandler = handler;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The host must be an IActivity; requests and downloaders run through it.
        mActivity = (IActivity) requireActivity();

        View root = inflater.inflate(R.layout.fragment_included_video_bottom, container, false);

        mAlbumNameTv = root.findViewById(R.id.album_name_tv);
        // The passed name shows at once and is replaced by the server's name when the detail
        // arrives.
        mAlbumNameTv.setText(mAlbumName);
        mVideoCountTv = root.findViewById(R.id.video_count_tv);
        mSubscribeTv = root.findViewById(R.id.subscribe_tv);
        // Hidden until the detail arrives, because its text and style depend on the subscribed and
        // paid state.
        mSubscribeTv.setVisibility(View.GONE);
        mSubscribeTv.setOnClickListener(v -> changeSubscribeStatus());
        mLoadPb = root.findViewById(R.id.load_pb);
        mEmptyTv = root.findViewById(R.id.empty_tv);
        mEmptyTv.setVisibility(View.GONE);

        RecyclerView videoRv = root.findViewById(R.id.video_rv);
        LinearLayoutManager layoutManager = new LinearLayoutManager(requireContext());
        videoRv.setLayoutManager(layoutManager);
        mAdapter = new IncludedVideoAdapter();
        videoRv.setAdapter(mAdapter);
        // With an empty list, getItemCount() - 1 is -1 and findLastVisibleItemPosition returns
        // NO_POSITION (-1), so an idle scroll also triggers a load; loadVideoList's guards prevent
        // duplicate or post-exhaustion requests.
        videoRv.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if (newState == RecyclerView.SCROLL_STATE_IDLE
                        && layoutManager.findLastVisibleItemPosition() == mAdapter.getItemCount() - 1) {
                    loadVideoList();
                }
            }
        });

        loadAlbum();
        // Both branches load the list, so a failed authorization still shows titles; only cover
        // downloads may be affected.
        OssProvider.getInstance().runOss(mActivity, new OssStsCallBack() {
            @Override
            public void onGetOssAuthorizationSucc() {
                loadVideoList();
            }

            @Override
            public void onGetOssAuthorizationFail() {
                loadVideoList();
            }
        });
        return root;
    }

    private void loadAlbum() {
        mVideoProvider.loadVideoAlbumDetail(mActivity, mAlbumID, new IHttpCallBack() {
            @Override
            public void onSuccess(JSONObject data) throws Exception {
                // The album is stored before the isAdded check, but the views are touched only
                // while attached, because getResources() in displaySubscribeStatus throws on a
                // detached fragment.
                mAlbum = new VideoAlbum().deserialize(data.getJSONObject("video_album"));
                if (!isAdded()) {
                    return;
                }
                mAlbumNameTv.setText(mAlbum.getAlbumName());
                // E.g. an album with 12 videos shows "共12个视频".
                String videoCountStr = "共" + mAlbum.getVideoCount() + "个视频";
                mVideoCountTv.setText(videoCountStr);
                displaySubscribeStatus();
            }

            // Errors are ignored: the passed name stays, and the subscribe button stays hidden
            // because mAlbum is still null.
            @Override
            public void onError(int code, String msg) {

            }
        });
    }

    /**
     * States are checked in order (subscribed, then paid, then free); the owner check runs only
     * for a signed-in user, so a signed-out viewer still sees the button.
     */
    private void displaySubscribeStatus() {
        // Owners do not subscribe to their own album.
        if (mAlbum == null || (mActivity.getSelf() != null && mAlbum.getUserID() == mActivity.getSelf().getUserID())) {
            mSubscribeTv.setVisibility(View.GONE);
            return;
        }
        mSubscribeTv.setVisibility(View.VISIBLE);
        if (mAlbum.isSubscribed()) {
            mSubscribeTv.setText("已订阅");
            mSubscribeTv.setTextColor(getResources().getColor(R.color.dark_text));
            mSubscribeTv.setBackgroundResource(R.drawable.bg_subscribed);
        } else if (mAlbum.isPaid()) {
            String text = "订阅 " + RMBUtil.getHuiDaBiAmountByPrice(mAlbum.getPrice()) + "回答币";
            mSubscribeTv.setText(text);
            mSubscribeTv.setTextColor(getResources().getColor(R.color.white));
            mSubscribeTv.setBackgroundResource(R.drawable.bg_subscribe_paid);
        } else {
            mSubscribeTv.setText("免费订阅");
            mSubscribeTv.setTextColor(getResources().getColor(R.color.white));
            mSubscribeTv.setBackgroundResource(R.drawable.bg_subscribe_free);
        }
    }

    private void changeSubscribeStatus() {
        if (mAlbum == null || mChangeSubscribeStatusHandler == null) {
            return;
        }
        // Copied into locals so the dialog callbacks, which run after the sheet is gone, use the
        // handler and name seen at tap time.
        final IChangeSubscribeStatusHandler handler = mChangeSubscribeStatusHandler;
        final String albumName = mAlbum.getAlbumName();

        // Unsubscribing always asks first; for a paid album the message warns that subscribing
        // again costs coins, and backing out calls handleNotExecuted.
        if (mAlbum.isSubscribed()) {
            String content = mAlbum.isPaid()
                    ? "此合集为付费合集，重新订阅需要消耗回答币，确定要取消订阅吗？"
                    : "确定要取消订阅吗？";
            dismissAllowingStateLoss();
            mActivity.getPopActionDialog().show(content, "确定", mActivity.getResources().getColor(R.color.neg_red),
                    () -> handler.handleCancelSubscribe(mAlbumID, albumName, mVideoID),
                    () -> handler.handleNotExecuted(mAlbumID, albumName, mVideoID));
        } else if (mAlbum.isPaid()) {
            // The cached balance is checked first, as on the album detail screen; the sheet stays.
            if (mActivity.getSelf() == null || mActivity.getSelf().getInfo().paymentBalance < mAlbum.getPrice()) {
                // A signed-out user gets the same low-balance toast, and the sheet is not
                // dismissed in either case.
                ToastUtil.toastShortMessage("回答币余额不足，请先购买一些");
                return;
            }
            String content = "确定要订阅此合集吗，需要消耗 "
                    + RMBUtil.getHuiDaBiAmountByPrice(mAlbum.getPrice())
                    + " 回答币";
            dismissAllowingStateLoss();
            mActivity.getPopActionDialog().show(content, "确定", mActivity.getResources().getColor(R.color.paid_dark),
                    () -> handler.handleSubscribe(mAlbumID, albumName, mVideoID),
                    () -> handler.handleNotExecuted(mAlbumID, albumName, mVideoID));
        } else {
            // Free albums subscribe at once with no confirmation, so handleNotExecuted is never
            // called on this path.
            dismissAllowingStateLoss();
            handler.handleSubscribe(mAlbumID, albumName, mVideoID);
        }
    }

    /**
     * Loads the next page unless one is loading or the list is exhausted.
     */
    private void loadVideoList() {
        if (mLoading || mExhausted) {
            return;
        }
        mLoading = true;
        // The progress bar stays visible until a response arrives while the sheet is attached.
        mLoadPb.setVisibility(View.VISIBLE);
        mVideoProvider.loadIncludedVideoList(mActivity, mAlbumID, mPrevID, mPrevScore, new IHttpCallBack() {
            @Override
            public void onSuccess(JSONObject data) throws Exception {
                mLoading = false;
                // The cursor and flags are updated before the isAdded check, so paging state stays
                // consistent even when the views are no longer shown.
                mPrevID = data.getLong("prev_id");
                mPrevScore = data.getString("prev_score");
                // E.g. a response with prev_id -1 marks the last page; this page is still
                // appended, but no further requests are made.
                mExhausted = mPrevID < 0;

                JSONArray dataJson = data.getJSONArray("data");
                List<Video> videoList = new ArrayList<>();
                for (int i = 0; i < dataJson.length(); i++) {
                    videoList.add(new Video().deserialize(dataJson.getJSONObject(i)));
                }
                if (!isAdded()) {
                    return;
                }
                mLoadPb.setVisibility(View.GONE);
                mAdapter.appendData(videoList);
                // The empty text shows only when nothing at all has loaded; a page that adds only
                // duplicates to a non-empty list keeps it hidden.
                mEmptyTv.setVisibility(mAdapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
            }

            @Override
            public void onError(int code, String msg) {
                // The cursor is left unchanged on error, so the next idle scroll at the bottom
                // asks for the same page again.
                mLoading = false;
                if (!isAdded()) {
                    return;
                }
                mLoadPb.setVisibility(View.GONE);
                mEmptyTv.setVisibility(mAdapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
            }
        });
    }

    private void onVideoClick(Video video) {
        // Dismissed before the handler runs, so the host handles playback with the sheet already
        // closed.
        dismissAllowingStateLoss();
        if (mPlayIncludedVideoHandler != null) {
            mPlayIncludedVideoHandler.playIncludedVideo(video);
        }
    }

    public interface IPlayIncludedVideoHandler {
        void playIncludedVideo(Video video);
    }

    public interface IChangeSubscribeStatusHandler {

        void handleSubscribe(long albumID, String albumName, long videoID);

        void handleCancelSubscribe(long albumID, String albumName, long videoID);

        /**
         * The user backed out of the confirmation, so nothing was requested.
         */
        void handleNotExecuted(long albumID, String albumName, long videoID);
    }

    private class IncludedVideoAdapter extends RecyclerView.Adapter<IncludedVideoHolder> {

        private final List<Video> mDataSource = new ArrayList<>();

        /**
         * Videos whose ID is already in the list are skipped, so repeated or overlapping pages do
         * not add duplicates.
         */
        void appendData(List<Video> videoList) {
            int start = mDataSource.size();
            for (Video video : videoList) {
                boolean existed = false;
                for (Video other : mDataSource) {
                    if (other.getVideoID() == video.getVideoID()) {
                        existed = true;
                        break;
                    }
                }
                if (!existed) {
                    mDataSource.add(video);
                }
            }
            // E.g. 10 rows shown and a page of 5 with 2 duplicates inserts 3 rows starting at
            // position 10; if all are duplicates, the range is empty.
            notifyItemRangeInserted(start, mDataSource.size() - start);
        }

        @NonNull
        @Override
        public IncludedVideoHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.holder_included_video, parent, false);
            return new IncludedVideoHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull IncludedVideoHolder holder, int position) {
            Video video = mDataSource.get(position);
            // The listener is rebound on each bind, so a recycled row always opens the video it
            // currently shows.
            holder.mRootLl.setOnClickListener(v -> onVideoClick(video));
            holder.cache("cover", video.getDisplayUrl(), displayUrl ->
                    new IncludedVideoDisplayDownloader(mActivity, displayUrl).applyImageIv(holder.mCoverIv).run());
            // Only a positive episode number is shown, e.g. 3 shows "第3集"; 0 or less hides the
            // label.
            if (video.getVideoNo() > 0) {
                String videoNo = "第" + video.getVideoNo() + "集";
                holder.mVideoNoTv.setText(videoNo);
                holder.mVideoNoTv.setVisibility(View.VISIBLE);
            } else {
                holder.mVideoNoTv.setVisibility(View.GONE);
            }
            holder.mVideoNameTv.setText(video.getVideoName());
            // Only rows whose ID equals mVideoID get the playing tag; a recreated sheet with ID 0
            // tags none.
            holder.mPlayingTv.setVisibility(video.getVideoID() == mVideoID ? View.VISIBLE : View.GONE);
        }

        @Override
        public int getItemCount() {
            return mDataSource.size();
        }
    }

    private static class IncludedVideoHolder extends AbstractCacheHolder {

        private final LinearLayout mRootLl;
        private final ImageView mCoverIv;
        private final TextView mVideoNoTv;
        private final TextView mVideoNameTv;
        private final TextView mPlayingTv;

        IncludedVideoHolder(@NonNull View itemView) {
            super(itemView);
            mRootLl = itemView.findViewById(R.id.root_ll);
            mCoverIv = itemView.findViewById(R.id.cover_iv);
            mVideoNoTv = itemView.findViewById(R.id.video_no_tv);
            mVideoNameTv = itemView.findViewById(R.id.video_name_tv);
            mPlayingTv = itemView.findViewById(R.id.playing_tv);
        }
    }
}
