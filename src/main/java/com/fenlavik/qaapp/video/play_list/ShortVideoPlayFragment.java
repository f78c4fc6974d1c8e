/*
 * Shows a vertically scrolling list of short videos drawn from one of several server-side lists,
 * picked by a numeric list type, and pages more videos in both directions around a starting video.
 * On entry it requests a first page around the start video and seeds two paging cursors, one per
 * scroll direction, from the response. Each later scroll request sends only its own direction's
 * cursor and replaces that cursor with the response's. A negative cursor marks that end as
 * exhausted. It also steps the user through a layered tap-through guide and opens an album bottom
 * sheet whose play and subscribe actions come back here.
 */
package com.fenlavik.qaapp.video.play_list;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenlavik.qaapp.R;
import com.fenlavik.qaapp.common.IApplication;
import com.fenlavik.qaapp.common.IFragment;
import com.fenlavik.qaapp.common.view.load.CollideLoadingView;
import com.fenlavik.qaapp.data.LocalDataProvider;
import com.fenlavik.qaapp.http.IHttpCallBack;
import com.fenlavik.qaapp.oss.base.OssProvider;
import com.fenlavik.qaapp.oss.base.OssStsCallBack;
import com.fenlavik.qaapp.utils.ToastUtil;
import com.fenlavik.qaapp.video.base.Video;
import com.fenlavik.qaapp.video.base.VideoProvider;
import com.fenlavik.qaapp.video.display_list.video.view.IncludedVideoBottomFragment;
import com.fenlavik.qaapp.video.play_list.view.ShortVideoAdapter;
import com.fenlavik.qaapp.video.play_list.view.ShortVideoListView;
import com.fenlavik.qaapp.video.view_handle.VideoPlayInfo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Backs the video list view, answering its scroll-to-load, album-info and switch callbacks, and
 * the album bottom sheet's play and subscribe callbacks.
 */
public class ShortVideoPlayFragment extends IFragment implements
        ShortVideoAdapter.IScrollDownVideoLoadHandler,
        ShortVideoAdapter.IScrollUpVideoLoadHandler,
        ShortVideoListView.IShowVideoAlbumInfoHandler,
        IncludedVideoBottomFragment.IPlayIncludedVideoHandler,
        IncludedVideoBottomFragment.IChangeSubscribeStatusHandler,
        ShortVideoListView.IOnVideoSwitchedListener {

    private static final String INCLUDED_VIDEO_BOTTOM_FRAGMENT_TAG = "IncludedVideoBottomFragment";

    /**
     * Chooses which provider method serves every load: 1, 3, 5, 6, 7 and 8 each map to one call,
     * and any other value sends no request.
     */
    private int mListVideoType = 1;

    /**
     * Sent only with list type 1 and shown in the page label; constructors that do not take it
     * leave it at -1.
     */
    private int mVideoType = -1;

    /**
     * The video to open on; it is sent only on the entering load, and scroll loads send -1 in its
     * place.
     */
    private long mVideoID = -1;
    private String mVideoScore = "";

    /**
     * Only list type 7 uses this, and that type sends nothing while it is null or empty.
     */
    private String mKeyword = null;

    /**
     * Set only when the four-argument constructor gets list type 6; other constructors leave it at
     * -1.
     */
    private long mAlbumID = -1;

    /**
     * Set only when the four-argument constructor gets list type 5; other constructors leave it at
     * -1.
     */
    private long mPublisherID = -1;

    /**
     * Paging cursor for scrolling down; the server returns the next pair, and a negative ID means
     * nothing is left below.
     */
    private long mPrevIDDown = 0;
    private String mPrevScoreDown = "0";

    /**
     * Paging cursor for scrolling up, kept apart from the down cursor so each direction pages on
     * its own.
     */
    private long mPrevIDUp = 0;
    private String mPrevScoreUp = "0";

    /**
     * Index of the start video inside the first page, taken from the response's "position" field.
     */
    private int mInitPosition = 0;

    private ShortVideoListView mVideoListView;

    /**
     * Guide overlays shown one at a time in the order one, two, four.
     */
    private RelativeLayout mMaskOneRl;
    private RelativeLayout mMaskTwoRl;
    private RelativeLayout mMaskFourRl;

    private CollideLoadingView mLoadLv;

    private TextView mEmptyTv;

    /**
     * Kept so a value set before initView can still be applied to the list view once it exists.
     */
    private boolean mVideoPlayEnabled = false;

    private LocalDataProvider mLocalDataProvider;
    private VideoProvider mVideoProvider;

    /**
     * Leaves list type 1, video type and video ID at -1, and both cursors at 0 and "0".
     */
    public ShortVideoPlayFragment() {
        super();

        mLocalDataProvider = LocalDataProvider.getInstance();
        mVideoProvider = VideoProvider.getInstance();
    }

    public ShortVideoPlayFragment(int listVideoType,
                                  int videoType,
                                  long videoID,
                                  String videoScore) {
        super();

        mLocalDataProvider = LocalDataProvider.getInstance();
        mVideoProvider = VideoProvider.getInstance();

        mListVideoType = listVideoType;

        mVideoType = videoType;

        mVideoID = videoID;
        mVideoScore = videoScore;

        // Both cursors start at the chosen video so the first request pages outward from it. For
        // example, video 42 with score "7.5" sends 42 and "7.5" as both the down and the up
        // cursor. A non-positive ID leaves them at 0 and "0".
        if (mVideoID > 0) {
            mPrevIDDown = mVideoID;
            mPrevScoreDown = mVideoScore;

            mPrevIDUp = mVideoID;
            mPrevScoreUp = mVideoScore;
        }
    }

    /**
     * Same as the constructor above but without a video type, so mVideoType stays -1.
     */
    public ShortVideoPlayFragment(int listVideoType,
                                  long videoID,
                                  String videoScore) {
        super();

        mLocalDataProvider = LocalDataProvider.getInstance();
        mVideoProvider = VideoProvider.getInstance();

        mListVideoType = listVideoType;

        mVideoID = videoID;
        mVideoScore = videoScore;

        if (mVideoID > 0) {
            mPrevIDDown = mVideoID;
            mPrevScoreDown = mVideoScore;

            mPrevIDUp = mVideoID;
            mPrevScoreUp = mVideoScore;
        }
    }

    /**
     * Forces list type 7. Unlike the other constructors it does not seed the cursors from the
     * video, so they stay at 0 and "0".
     */
    public ShortVideoPlayFragment(String keyword,
                                  long videoID,
                                  String videoScore) {
        super();

        mLocalDataProvider = LocalDataProvider.getInstance();
        mVideoProvider = VideoProvider.getInstance();

        mKeyword = keyword;

        mVideoID = videoID;
        mVideoScore = videoScore;

        mListVideoType = 7;
    }

    /**
     * The meaning of ID depends on the list type: publisher for 5, album for 6, and it is dropped
     * for any other type.
     */
    public ShortVideoPlayFragment(int listVideoType,
                                  long ID,
                                  long videoID,
                                  String videoScore) {
        super();

        mLocalDataProvider = LocalDataProvider.getInstance();
        mVideoProvider = VideoProvider.getInstance();

        mListVideoType = listVideoType;

        if (listVideoType == 5) {
            mPublisherID = ID;
        }

        if (listVideoType == 6) {
            mAlbumID = ID;
        }

        mVideoID = videoID;
        mVideoScore = videoScore;

        if (mVideoID > 0) {
            mPrevIDDown = mVideoID;
            mPrevScoreDown = mVideoScore;

            mPrevIDUp = mVideoID;
            mPrevScoreUp = mVideoScore;
        }
    }

    @Override
    protected int getFragmentLayoutId() {
        return R.layout.fragment_short_video_play;
    }

    @Override
    protected void initView() {
        super.initView();

        // The fragment subscribes itself to the list view's callbacks. That is how scroll loads,
        // album info and video switches reach the methods below.
        mVideoListView = mBaseView.findViewById(R.id.video_list_view);
        mVideoListView.setVideoPlayEnabled(mVideoPlayEnabled);
        mVideoListView.setScrollDownVideoLoadHandler(this);
        mVideoListView.setScrollUpVideoLoadHandler(this);
        mVideoListView.setShowVideoAlbumInfoHandler(this);
        mVideoListView.setOnVideoSwitchedListener(this);

        mMaskOneRl = mBaseView.findViewById(R.id.mask_one_rl);
        // Each mask tap hides the current step, shows the next one and marks every step up to it
        // as finished. A later initMask then resumes from the first unfinished step.
        mMaskOneRl.setOnClickListener(v -> {
            mMaskOneRl.setVisibility(View.GONE);
            mMaskTwoRl.setVisibility(View.VISIBLE);
            mMaskFourRl.setVisibility(View.GONE);

            mLocalDataProvider.updateVideoGuideOneFinished();
        });

        mMaskTwoRl = mBaseView.findViewById(R.id.mask_two_rl);
        // Also marks step one, so that step is never shown again even if its own flag was never
        // saved.
        mMaskTwoRl.setOnClickListener(v -> {
            mMaskOneRl.setVisibility(View.GONE);
            mMaskTwoRl.setVisibility(View.GONE);
            mMaskFourRl.setVisibility(View.VISIBLE);

            mLocalDataProvider.updateVideoGuideOneFinished();
            mLocalDataProvider.updateVideoGuideTwoFinished();
        });

        mMaskFourRl = mBaseView.findViewById(R.id.mask_four_rl);
        // Last step: hides all three masks and marks all three steps as finished.
        mMaskFourRl.setOnClickListener(v -> {
            mMaskOneRl.setVisibility(View.GONE);
            mMaskTwoRl.setVisibility(View.GONE);
            mMaskFourRl.setVisibility(View.GONE);

            mLocalDataProvider.updateVideoGuideOneFinished();
            mLocalDataProvider.updateVideoGuideTwoFinished();
            mLocalDataProvider.updateVideoGuideFourFinished();
        });

        mLoadLv = mBaseView.findViewById(R.id.load_lv);

        mEmptyTv = mBaseView.findViewById(R.id.empty_tv);
        // Stays hidden until a load fails or returns no videos.
        mEmptyTv.setVisibility(View.GONE);
    }

    @Override
    protected void onViewInit() {
        super.onViewInit();

        // The first page is requested once the view exists, because the callbacks write to
        // mVideoListView and mEmptyTv.
        loadPlayingVideoListUponEntering();
    }

    /**
     * Shows only the first guide step whose finished flag is false, and hides all three once every
     * step is done. Runs on each resume, so progress saved by the tap handlers holds across
     * visits.
     */
    private void initMask() {
        boolean hasVideoGuideOneFinished = mLocalDataProvider.isVideoGuideOneFinished();
        boolean hasVideoGuideTwoFinished = mLocalDataProvider.isVideoGuideTwoFinished();
        boolean hasVideoGuideFourFinished = mLocalDataProvider.isVideoGuideFourFinished();

        if (!hasVideoGuideOneFinished) {
            mMaskOneRl.setVisibility(View.VISIBLE);
            mMaskTwoRl.setVisibility(View.GONE);
            mMaskFourRl.setVisibility(View.GONE);
        } else {
            if (!hasVideoGuideTwoFinished) {
                mMaskOneRl.setVisibility(View.GONE);
                mMaskTwoRl.setVisibility(View.VISIBLE);
                mMaskFourRl.setVisibility(View.GONE);
            } else {
                if (!hasVideoGuideFourFinished) {
                    mMaskOneRl.setVisibility(View.GONE);
                    mMaskTwoRl.setVisibility(View.GONE);
                    mMaskFourRl.setVisibility(View.VISIBLE);
                } else {
                    mMaskOneRl.setVisibility(View.GONE);
                    mMaskTwoRl.setVisibility(View.GONE);
                    mMaskFourRl.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Called by the list view when the user nears the bottom. A negative down cursor means the
     * server reported no more videos, so it only shows a toast.
     */
    @Override
    public void loadMoreInScrollingDown() {
        if (mPrevIDDown < 0) {
            ToastUtil.toastShortMessage("没有更多视频了");
            return;
        }

        // The page load runs whether the OSS authorization call succeeds or fails, so the result
        // only decides when loading starts.
        OssProvider.getInstance().runOss(mActivity, new OssStsCallBack() {
            @Override
            public void onGetOssAuthorizationSucc() {
                loadPlayingVideoListInScrollingDown();
            }

            @Override
            public void onGetOssAuthorizationFail() {
                loadPlayingVideoListInScrollingDown();
            }
        });
    }

    @Override
    public void loadMoreInScrollingUp() {
        // Mirror of the downward check, driven by the up cursor alone.
        if (mPrevIDUp < 0) {
            ToastUtil.toastShortMessage("没有更多视频了");
            return;
        }

        OssProvider.getInstance().runOss(mActivity, new OssStsCallBack() {
            @Override
            public void onGetOssAuthorizationSucc() {
                loadPlayingVideoListInScrollingUp();
            }

            @Override
            public void onGetOssAuthorizationFail() {
                loadPlayingVideoListInScrollingUp();
            }
        });
    }

    /**
     * Builds one callback and hands it to whichever provider method matches the list type. The
     * start video and both cursors are sent, so the server can return videos on both sides and the
     * start index.
     */
    private void loadPlayingVideoListUponEntering() {
        startLoadVideoAnimation();

        IHttpCallBack callBack = new IHttpCallBack() {

            @Override
            public void onSuccess(JSONObject jsonObject) throws Exception {
                // Both cursors are overwritten here, replacing the seed values from the
                // constructor or from playIncludedVideo.
                mPrevIDDown = jsonObject.getLong("prev_id_down");
                mPrevScoreDown = jsonObject.getString("prev_score_down");

                mPrevIDUp = jsonObject.getLong("prev_id_up");
                mPrevScoreUp = jsonObject.getString("prev_score_up");

                mInitPosition = jsonObject.getInt("position");

                JSONArray dataJsonArray = jsonObject.getJSONArray("data");

                List<Video> videoList = new ArrayList<>();

                // Only when the host is SingleVideoListPlayActivity do videos get the introduction
                // flag; pages added later by scrolling never set it.
                boolean showVideoAlbumInfo = mActivity instanceof SingleVideoListPlayActivity;

                for (int i = 0; i < dataJsonArray.length(); ++i) {
                    JSONObject videoJsonObject = dataJsonArray.getJSONObject(i);

                    Video video = new Video().deserialize(videoJsonObject);

                    video.setShowIntroduction(showVideoAlbumInfo);

                    videoList.add(video);
                }

                // The list is reset and refilled only when the page has videos. An empty page
                // keeps what was shown before and reveals the empty-text view instead.
                if (videoList.size() > 0) {
                    mVideoListView.reset();
                    mVideoListView.setDataSource(videoList, mInitPosition);

                    // A negative cursor right away disables further loading on that side. For
                    // example, prev_id_up -1 means the start video is already at the top.
                    mVideoListView.setDownVideoExhausted(mPrevIDDown < 0);
                    mVideoListView.setUpVideoExhausted(mPrevIDUp < 0);
                } else {
                    mEmptyTv.setVisibility(View.VISIBLE);
                }

                endLoadVideoAnimation();
            }

            // A failed first load shows the empty text and stops the loading animation, just as an
            // empty page does.
            @Override
            public void onError(int errorCode, String msg) {
                mEmptyTv.setVisibility(View.VISIBLE);

                endLoadVideoAnimation();
            }

        };

        // At most one branch matches, because each compares the same list type to a different
        // value.
        if (mListVideoType == 1) {
            mVideoProvider.loadPlayingRecommendedVideoList(mActivity,
                    mVideoType,
                    mVideoID,
                    mPrevIDDown,
                    mPrevScoreDown,
                    mPrevIDUp,
                    mPrevScoreUp,
                    callBack);
        }

        if (mListVideoType == 3) {
            mVideoProvider.loadPlayingCollectedVideoList(mActivity,
                    mVideoID,
                    mPrevIDDown,
                    mPrevScoreDown,
                    mPrevIDUp,
                    mPrevScoreUp,
                    callBack);
        }

        if (mListVideoType == 5) {
            mVideoProvider.loadPlayingPublishedVideoList(mActivity,
                    mPublisherID,
                    mVideoID,
                    mPrevIDDown,
                    mPrevScoreDown,
                    mPrevIDUp,
                    mPrevScoreUp,
                    callBack);
        }

        if (mListVideoType == 6) {
            mVideoProvider.loadPlayingIncludedVideoList(mActivity,
                    mAlbumID,
                    mVideoID,
                    mPrevIDDown,
                    mPrevScoreDown,
                    mPrevIDUp,
                    mPrevScoreUp,
                    callBack);
        }

        // A search needs a non-empty keyword; otherwise no request is sent for type 7.
        if (mListVideoType == 7 &&
                !TextUtils.isEmpty(mKeyword) ) {
            mVideoProvider.searchPlayingVideo(mActivity,
                    mKeyword,
                    mVideoID,
                    mPrevIDDown,
                    mPrevScoreDown,
                    mPrevIDUp,
                    mPrevScoreUp,
                    callBack);
        }

        if (mListVideoType == 8) {
            mVideoProvider.loadPlayingPendingVideoList(mActivity,
                    mVideoID,
                    mPrevIDDown,
                    mPrevScoreDown,
                    mPrevIDUp,
                    mPrevScoreUp,
                    callBack);
        }
    }

    /**
     * Pages downward only: the start video and the up cursor go as -1 and "-1", so only the down
     * cursor drives the request.
     */
    private void loadPlayingVideoListInScrollingDown() {
        IHttpCallBack callBack = new IHttpCallBack() {
            @Override
            public void onSuccess(JSONObject jsonObject) throws Exception {
                // Only the down cursor is advanced, so a scroll in one direction never changes the
                // other direction's paging.
                mPrevIDDown = jsonObject.getLong("prev_id_down");
                mPrevScoreDown = jsonObject.getString("prev_score_down");

                JSONArray dataJsonArray = jsonObject.getJSONArray("data");

                List<Video> videoList = new ArrayList<>();
                for (int i = 0; i < dataJsonArray.length(); ++i) {
                    JSONObject videoJsonObject = dataJsonArray.getJSONObject(i);

                    Video video = new Video().deserialize(videoJsonObject);

                    videoList.add(video);
                }

                // New videos go after the current ones. A page with no videos adds nothing, but
                // the cursor is still updated.
                mVideoListView.appendData2Tail(videoList);

                mVideoListView.setDownVideoExhausted(mPrevIDDown < 0);
            }

            // A failed scroll load is ignored: the cursor and list stay as they were, so the next
            // scroll retries the same page.
            @Override
            public void onError(int errorCode, String msg) {}
        };

        // Here -1 and "-1" fill the start-video and up-cursor slots, matching what the other
        // branches below send.
        if (mListVideoType == 1) {
            mVideoProvider.loadPlayingRecommendedVideoList(mActivity,
                    mVideoType,
                    -1,
                    mPrevIDDown,
                    mPrevScoreDown,
                    -1,
                    "-1",
                    callBack);
        }

        if (mListVideoType == 3) {
            mVideoProvider.loadPlayingCollectedVideoList(mActivity,
                    -1,
                    mPrevIDDown,
                    mPrevScoreDown,
                    -1,
                    "-1",
                    callBack);
        }

        if (mListVideoType == 5) {
            mVideoProvider.loadPlayingPublishedVideoList(mActivity,
                    mPublisherID,
                    -1,
                    mPrevIDDown,
                    mPrevScoreDown,
                    -1,
                    "-1",
                    callBack);
        }

        if (mListVideoType == 6) {
            mVideoProvider.loadPlayingIncludedVideoList(mActivity,
                    mAlbumID,
                    -1,
                    mPrevIDDown,
                    mPrevScoreDown,
                    -1,
                    "-1",
                    callBack);
        }

        if (mListVideoType == 7 &&
                !TextUtils.isEmpty(mKeyword) ) {
            mVideoProvider.searchPlayingVideo(mActivity,
                    mKeyword,
                    -1,
                    mPrevIDDown,
                    mPrevScoreDown,
                    -1,
                    "-1",
                    callBack);
        }

        if (mListVideoType == 8) {
            mVideoProvider.loadPlayingPendingVideoList(mActivity,
                    -1,
                    mPrevIDDown,
                    mPrevScoreDown,
                    -1,
                    "-1",
                    callBack);
        }
    }

    /**
     * Upward counterpart of the downward loader: the start video and the down cursor go as -1 and
     * "-1".
     */
    private void loadPlayingVideoListInScrollingUp() {
        IHttpCallBack callBack = new IHttpCallBack() {
            @Override
            public void onSuccess(JSONObject jsonObject) throws Exception {
                mPrevIDUp = jsonObject.getLong("prev_id_up");
                mPrevScoreUp = jsonObject.getString("prev_score_up");

                JSONArray dataJsonArray = jsonObject.getJSONArray("data");

                List<Video> videoList = new ArrayList<>();

                for (int i = 0; i < dataJsonArray.length(); ++i) {
                    JSONObject videoJsonObject = dataJsonArray.getJSONObject(i);

                    Video video = new Video().deserialize(videoJsonObject);

                    videoList.add(video);
                }

                // Older pages are put before the current videos, so scrolling up reveals them
                // above the one playing.
                mVideoListView.appendData2Head(videoList);

                mVideoListView.setUpVideoExhausted(mPrevIDUp < 0);
            }

            @Override
            public void onError(int errorCode, String msg) {}
        };

        // Sends the up cursor in the last two cursor slots and leaves the down-cursor slots at -1
        // and "-1".
        if (mListVideoType == 1) {
            mVideoProvider.loadPlayingRecommendedVideoList(mActivity,
                    mVideoType,
                    -1,
                    -1,
                    "-1",
                    mPrevIDUp,
                    mPrevScoreUp,
                    callBack);
        }

        if (mListVideoType == 3) {
            mVideoProvider.loadPlayingCollectedVideoList(mActivity,
                    -1,
                    -1,
                    "-1",
                    mPrevIDUp,
                    mPrevScoreUp,
                    callBack);
        }

        if (mListVideoType == 5) {
            mVideoProvider.loadPlayingPublishedVideoList(mActivity,
                    mPublisherID,
                    -1,
                    -1,
                    "-1",
                    mPrevIDUp,
                    mPrevScoreUp,
                    callBack);
        }

        if (mListVideoType == 6) {
            mVideoProvider.loadPlayingIncludedVideoList(mActivity,
                    mAlbumID,
                    -1,
                    -1,
                    "-1",
                    mPrevIDUp,
                    mPrevScoreUp,
                    callBack);
        }

        if (mListVideoType == 7 &&
                !TextUtils.isEmpty(mKeyword) ) {
            mVideoProvider.searchPlayingVideo(mActivity,
                    mKeyword,
                    -1,
                    -1,
                    "-1",
                    mPrevIDUp,
                    mPrevScoreUp,
                    callBack);
        }

        if (mListVideoType == 8) {
            mVideoProvider.loadPlayingPendingVideoList(mActivity,
                    -1,
                    -1,
                    "-1",
                    mPrevIDUp,
                    mPrevScoreUp,
                    callBack);
        }
    }

    /**
     * Marks the activity as loading and shows the spinner. Only the entering load uses this;
     * scroll loads run without it.
     */
    private void startLoadVideoAnimation() {
        mActivity.setNetworkLoading(true);

        mLoadLv.setVisibility(View.VISIBLE);
        mLoadLv.startAnimate();
    }

    /**
     * Undoes startLoadVideoAnimation. The entering load calls it on both success and error.
     */
    private void endLoadVideoAnimation() {
        mActivity.setNetworkLoading(false);

        mLoadLv.stopAnimate();
        mLoadLv.setVisibility(View.GONE);
    }

    /**
     * Opens a fresh album bottom sheet each time and wires its play and subscribe callbacks back
     * here. The subscribe handlers below reopen it this way to show the new state.
     */
    @Override
    public void showVideoAlbumInfo(long albumID,
                                   String albumName,
                                   long videoID) {
        IncludedVideoBottomFragment fragment = new IncludedVideoBottomFragment(albumID, albumName, videoID);
        fragment.setPlayIncludedVideoHandler(this);
        fragment.setChangeSubscribeStatusHandler(this);

        fragment.show(getChildFragmentManager(), INCLUDED_VIDEO_BOTTOM_FRAGMENT_TAG);
    }

    /**
     * A null video is ignored.
     */
    @Override
    public void playIncludedVideo(Video video) {
        if (video == null) {
            return;
        }

        // With list type 6 the current list is already an album, so it first tries to scroll to
        // the chosen video in place.
        if (mListVideoType == 6) {
            boolean scrooled = (mVideoListView.scrollToVideo(video));

            // When the video is not in the loaded pages, the list is rebuilt around it. The start
            // video and both cursors are reseeded from it, and the entering load runs again.
            if (!scrooled) {
                mVideoID = video.getVideoID();
                mVideoScore = video.getVideoScore();

                mPrevIDDown = mVideoID;
                mPrevScoreDown = mVideoScore;

                mPrevIDUp = mVideoID;
                mPrevScoreUp = mVideoScore;

                // Cleared first, although the reload's success callback replaces it with the
                // server's "position".
                mInitPosition = 0;

                loadPlayingVideoListUponEntering();
            }
        } else {
            // From any other list type, the album opens in SingleVideoListPlayActivity as list
            // type 6, starting at the chosen video.
            Intent intent = new Intent(IApplication.getInstance(), SingleVideoListPlayActivity.class);

            intent.putExtra("video_id", video.getVideoID());
            intent.putExtra("video_score", video.getVideoScore());
            intent.putExtra("video_title", video.getAlbumName());
            intent.putExtra("album_id", video.getAlbumID());
            intent.putExtra("list_video_type", 6);

            startActivity(intent);
        }
    }

    /**
     * Subscribes to the album, then reopens the bottom sheet for the same album and video whether
     * the call succeeds or fails; only the toast differs.
     */
    @Override
    public void handleSubscribe(long albumID,
                                String albumName,
                                long videoID) {
        final long proxyAlbumID = albumID;
        final String proxyAlbumName = albumName;
        final long proxyVideoID = videoID;

        // The final copies give the anonymous callback fixed values to pass back to
        // showVideoAlbumInfo.
        mVideoProvider.subscribeVideoAlbum(mActivity, albumID, new IHttpCallBack() {
            @Override
            public void onSuccess(JSONObject jsonObject) throws Exception {
                showVideoAlbumInfo(proxyAlbumID, proxyAlbumName, proxyVideoID);

                ToastUtil.toastShortMessage("已订阅");
            }

            @Override
            public void onError(int errorCode, String msg) {
                showVideoAlbumInfo(proxyAlbumID, proxyAlbumName, proxyVideoID);

                ToastUtil.toastShortMessage("订阅失败");
            }
        });
    }

    /**
     * Same flow as handleSubscribe, with the cancel call and its own success and failure toasts.
     */
    @Override
    public void handleCancelSubscribe(long albumID,
                                      String albumName,
                                      long videoID) {
        final long proxyAlbumID = albumID;
        final String proxyAlbumName = albumName;
        final long proxyVideoID = videoID;

        mVideoProvider.cancelSubscribeVideoAlbum(mActivity, albumID, new IHttpCallBack() {
            @Override
            public void onSuccess(JSONObject jsonObject) throws Exception {
                showVideoAlbumInfo(proxyAlbumID, proxyAlbumName, proxyVideoID);

                ToastUtil.toastShortMessage("已取消订阅");
            }

            @Override
            public void onError(int errorCode, String msg) {
                showVideoAlbumInfo(proxyAlbumID, proxyAlbumName, proxyVideoID);

                ToastUtil.toastShortMessage("取消订阅失败");
            }
        });
    }

    /**
     * When the sheet's action was not carried out, the sheet is simply reopened unchanged.
     */
    @Override
    public void handleNotExecuted(long albumID,
                                  String albumName,
                                  long videoID) {
        showVideoAlbumInfo(albumID, albumName, videoID);
    }

    /**
     * The guide masks are rebuilt on every resume, then playback resumes if the list view exists.
     */
    @Override
    public void onResume() {
        super.onResume();

        initMask();

        if (mVideoListView != null) {
            mVideoListView.play();
        }
    }

    /**
     * Playback is paused in both onPause and onStop. The null check covers calls made before
     * initView has set the list view.
     */
    @Override
    public void onPause() {
        super.onPause();

        if (mVideoListView != null) {
            mVideoListView.pause();
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        if (mVideoListView != null) {
            mVideoListView.pause();
        }
    }

    /**
     * Calls the list view's onDestroy before the superclass tears down the view, and releases the
     * player afterwards.
     */
    @Override
    public void onDestroyView() {
        mVideoListView.onDestroy();

        super.onDestroyView();

        mVideoListView.releasePlayer();
    }

    /**
     * Passes the review-auth result for one video straight to the list view.
     */
    public void checkReviewAuthStatus(long videoID, boolean isAuthorized) {
        mVideoListView.checkReviewAuthStatus(videoID, isAuthorized);
    }

    /**
     * Returns null before initView or when the list view has no current info. Otherwise it tags
     * the list view's info with a label for the list type.
     */
    public VideoPlayInfo getVideoPlayInfoBean() {
        if (mVideoListView == null) {
            return null;
        } else {
            VideoPlayInfo bean = mVideoListView.getVideoPlayInfoBean();

            if (bean != null) {
                // Types 5, 6 and 7 add a space and then the ID or keyword, so publisher 12 gives
                // the label, a space and "12". Type 1 adds the video type with no space. Any
                // unmatched type leaves pageInfo as the list view set it.
                switch (mListVideoType) {
                    case 1:
                        bean.pageInfo = "推荐" + mVideoType;
                        break;
                    case 3:
                        bean.pageInfo = "收藏";
                        break;
                    case 5:
                        bean.pageInfo = "发布 " + mPublisherID;
                        break;
                    case 6:
                        bean.pageInfo = "合集 " + mAlbumID;
                        break;
                    case 7:
                        bean.pageInfo = "搜索 " + mKeyword;
                        break;
                    case 8:
                        bean.pageInfo = "待审核";
                        break;
                }
            }

            return bean;
        }
    }

    /**
     * Can be called before or after the view exists. The field keeps the value for initView, and
     * the list view gets it at once if it already exists.
     */
    public void setVideoPlayEnabled(boolean enabled) {
        mVideoPlayEnabled = enabled;

        if (mVideoListView != null) {
            mVideoListView.setVideoPlayEnabled(enabled);
        }
    }

    /**
     * Forwarded only when the list view exists; calls made before initView are dropped.
     */
    public void onVideoMembershipRenewed(boolean hasRenewed) {
        if (mVideoListView != null) {
            mVideoListView.onVideoMembershipRenewed(hasRenewed);
        }
    }

    /**
     * Forwarded only when the list view exists; calls made before initView are dropped.
     */
    public void onVideoAlbumSubscribed(long albumID, boolean hasSignedIn, boolean ownerCurrentVideo) {
        if (mVideoListView != null) {
            mVideoListView.onVideoAlbumSubscribed(albumID, hasSignedIn, ownerCurrentVideo);
        }
    }

    /**
     * Registered as the list view's switch listener in initView, but it does nothing with the
     * event.
     */
    @Override
    public void onVideoSwitched(Video video, int position) {}

}
