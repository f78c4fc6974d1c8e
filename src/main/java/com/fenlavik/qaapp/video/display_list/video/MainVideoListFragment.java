/*
 * Shows a paged video list in a two-column grid and opens a player or the delete screen when a
 * card is tapped. The first onResume, or a public refresh, resets the paging cursor, starts a
 * loader and asks OssProvider for authorization. Only after that succeeds does loadVideoList call
 * the VideoProvider method for the list type. The response callback stores the next cursor, fills
 * or extends the adapter, shows the empty view and ends the loader. Scrolling to the footer calls
 * the adapter's startLoad, and loadMore, this fragment's load handler, fetches the next page. A
 * pull on DragRecyclerView drives a second, drag-following loader, and the two loaders share the
 * activity's network flag and the list's drag switch.
 */
package com.fenlavik.qaapp.video.display_list.video;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.fenlavik.qaapp.R;
import com.fenlavik.qaapp.common.IApplication;
import com.fenlavik.qaapp.common.IFragment;
import com.fenlavik.qaapp.common.view.list.CustomStaggeredGridLayoutManager;
import com.fenlavik.qaapp.common.view.list.DragRecyclerView;
import com.fenlavik.qaapp.common.view.load.CollideLoadingView;
import com.fenlavik.qaapp.http.IHttpCallBack;
import com.fenlavik.qaapp.oss.base.OssProvider;
import com.fenlavik.qaapp.oss.base.OssStsCallBack;
import com.fenlavik.qaapp.utils.BackgroundTasks;
import com.fenlavik.qaapp.video.base.Video;
import com.fenlavik.qaapp.video.base.VideoAlbum;
import com.fenlavik.qaapp.video.base.VideoProvider;
import com.fenlavik.qaapp.video.delete.DeleteVideoActivity;
import com.fenlavik.qaapp.video.display_list.video.view.CommonVideoDecoration;
import com.fenlavik.qaapp.video.display_list.video.view.VideoAdapter;
import com.fenlavik.qaapp.video.play_list.MultiVideoListPlayActivity;
import com.fenlavik.qaapp.video.play_list.SingleVideoListPlayActivity;
import com.fenlavik.qaapp.video.video_type.VideoType;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Paged list of videos in a two-column staggered grid; mListVideoType picks the source, with the
 * same numbers as the players: 1 recommended of mVideoType, 2 interested (followed publishers),
 * 3 collected, 4 subscribed (subscribed albums), 5 published by mPublisherID, 6 included in
 * mAlbumID, 7 keyword search, 8 pending review. Any other value loads nothing. A tap opens the
 * player on that video in the matching list.
 */
public class MainVideoListFragment extends IFragment implements VideoAdapter.ILoadVideoHandler,
        VideoAdapter.IOnVideoClickListener, VideoAdapter.IOnVideoSizeChangedListener {

    /**
     * These values of mListVideoType choose both the provider call in loadVideoList and the player
     * extras in onVideoClick, so a new type needs a case in both switches.
     */
    public static final int LIST_TYPE_RECOMMENDED = 1;
    public static final int LIST_TYPE_INTERESTED = 2;
    public static final int LIST_TYPE_COLLECTED = 3;
    public static final int LIST_TYPE_SUBSCRIBED = 4;
    public static final int LIST_TYPE_PUBLISHED = 5;
    public static final int LIST_TYPE_INCLUDED = 6;
    public static final int LIST_TYPE_SEARCH = 7;
    public static final int LIST_TYPE_PENDING = 8;

    /**
     * Which loader a refresh drives: STILL fades in a fixed view and slides the list down, while
     * MOBILE is the pull-to-refresh view that follows the drag. endLoading must get the same value
     * that refresh got.
     */
    private final static int LOADING_ANIM_STILL = 0;
    private final static int LOADING_ANIM_MOBILE = 1;

    private CustomStaggeredGridLayoutManager mLayoutManager;
    private VideoAdapter mAdapter;
    private int mListVideoType = LIST_TYPE_RECOMMENDED;
    /**
     * Stays -1 unless the VideoType constructor ran; it is sent as is to the recommended request.
     */
    private int mVideoType = -1;
    private String mKeyword = null;
    /**
     * Each ID stays -1 unless the (ID, type) constructor got type 5 or 6, and it is sent unchanged
     * in that request.
     */
    private long mPublisherID = -1;
    private long mAlbumID = -1;
    /**
     * Paging cursor pair sent with each request and replaced by every successful response; refresh
     * resets both to 0 / "0" to start from the first page.
     */
    private long mPrevID = 0;
    private String mPrevScore = "0";
    /**
     * True until the first refresh, so onResume loads only once per instance.
     */
    private boolean mDataInit = true;

    /**
     * Its laid-out height is measured in onResume to center mEmptyLl vertically inside it.
     */
    private RelativeLayout mDataRl;
    private LinearLayout mEmptyLl;
    private TextView mEmptyTv;

    private CollideLoadingView mStillLoadingView;
    private CollideLoadingView mMobileLoadingView;
    /**
     * These flags guard startStillLoading, so a second still refresh, or one during a pull, starts
     * no new animation.
     */
    private boolean mStillAnimating;
    private boolean mMobileAnimating;
    /**
     * Distance in pixels the still loader slides the list down, also used as the drag's stop
     * margin.
     */
    private int mLoadingStopSpaceHeight;
    /**
     * Derived only after the mobile loader is measured, so it is 0 until initLoadingMeasures runs.
     */
    private int mLoadingDefaultTopMargin;
    private DragRecyclerView mDragRecycler;

    /**
     * Called only when a response carries "video_album", and only if it is set before that
     * response arrives.
     */
    private IOnVideoAlbumLoadedListener mOnVideoAlbumLoadedListener;

    private VideoProvider mVideoProvider = VideoProvider.getInstance();

    /**
     * A fragment rebuilt through this constructor is a recommended list with mVideoType -1, unless
     * its arguments hold a keyword.
     */
    public MainVideoListFragment() {

    }

    /**
     * Lists that need no ID: interested, collected, subscribed, pending.
     */
    public MainVideoListFragment(int listType) {
        this.mListVideoType = listType;
    }

    /**
     * Recommended list of one video type.
     */
    public MainVideoListFragment(VideoType videoType) {
        this.mListVideoType = LIST_TYPE_RECOMMENDED;
        // The type's number becomes the mVideoType sent with the recommended request and put in
        // the player intent.
        this.mVideoType = videoType.getType();
    }

    /**
     * ID is the publisher for type 5 and the album for type 6; it is dropped for other types.
     */
    public MainVideoListFragment(long ID, int listType) {
        // Example: (42, LIST_TYPE_PUBLISHED) sets mPublisherID to 42 and leaves mAlbumID at -1,
        // while (42, LIST_TYPE_COLLECTED) keeps only the type.
        this.mListVideoType = listType;
        if (listType == LIST_TYPE_PUBLISHED) {
            this.mPublisherID = ID;
        }
        if (listType == LIST_TYPE_INCLUDED) {
            this.mAlbumID = ID;
        }
    }

    /**
     * Search list always uses type 7; with a null or empty keyword no request is ever sent.
     */
    public MainVideoListFragment(String keyword) {
        this.mKeyword = keyword;
        this.mListVideoType = LIST_TYPE_SEARCH;
        // Kept in the arguments too, so a fragment the system recreates searches the same keyword.
        Bundle args = new Bundle();
        args.putString("keyword", keyword);
        setArguments(args);
    }

    /**
     * Needs to be set before the first response, or the album of that response is not reported.
     */
    public void setOnVideoAlbumLoadedListener(IOnVideoAlbumLoadedListener listener) {
        this.mOnVideoAlbumLoadedListener = listener;
    }

    @Override
    protected int getFragmentLayoutId() {
        return R.layout.fragment_main_video_list;
    }

    @Override
    protected void initView() {
        super.initView();
        // Any arguments switch the list to search mode with their keyword, whatever constructor
        // built this instance.
        if (getArguments() != null) {
            this.mKeyword = getArguments().getString("keyword");
            this.mListVideoType = LIST_TYPE_SEARCH;
        }

        this.mDataRl = this.mBaseView.findViewById(R.id.data_rl);
        this.mEmptyLl = this.mBaseView.findViewById(R.id.empty_ll);

        this.mEmptyTv = this.mBaseView.findViewById(R.id.empty_tv);
        this.mEmptyTv.setText("暂无视频");

        this.mStillLoadingView = this.mBaseView.findViewById(R.id.still_loading_view);
        // Pixel size of the loader space, shared by the still loader's slide and the drag's stop
        // margin.
        this.mLoadingStopSpaceHeight = getResources().getDimensionPixelOffset(R.dimen.h_tag_list_loading_stop_space_height);

        this.mMobileLoadingView = this.mBaseView.findViewById(R.id.mobile_loading_view);
        // Posted so the loading view has been measured before its hidden top margin is derived
        // from its height.
        this.mMobileLoadingView.post(this::initLoadingMeasures);

        this.mDragRecycler = this.mBaseView.findViewById(R.id.drag_recycler);

        // Two spans, which is why the scroll listener reads two-element position arrays.
        this.mLayoutManager = new CustomStaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
        this.mDragRecycler.setLayoutManager(this.mLayoutManager);

        this.mDragRecycler.addItemDecoration(new CommonVideoDecoration(mActivity, mActivity.getResources().getDimensionPixelOffset(R.dimen.w_holder_video_margin_hor)));

        // The adapter gets the list type as well, so it is fixed once initView has run.
        this.mAdapter = new VideoAdapter(requireContext(), this.mListVideoType);
        // This fragment answers the adapter's load, click and size callbacks.
        this.mAdapter.setLoadVideoHandler(this);
        this.mAdapter.setOnVideoClickListener(this);
        this.mAdapter.setOnVideoSizeChangedListener(this);

        this.mDragRecycler.setAdapter(this.mAdapter);
        this.mDragRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                // Only checks on idle so a fling triggers at most one load request.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    // Example: 11 items with the footer at 10, first = [0, 1], last = [9, 10]
                    // gives firstInt 0 and lastInt 10. Then 10 == 11 - 1 and 10 - 0 + 1 = 11 <=
                    // 11, so startLoad runs.
                    int[] first = new int[2];
                    mLayoutManager.findFirstCompletelyVisibleItemPositions(first);
                    int[] last = new int[2];
                    mLayoutManager.findLastCompletelyVisibleItemPositions(last);

                    int firstInt = Math.min(first[0], first[1]);
                    int lastInt = Math.max(last[0], last[1]);

                    // Loads more only when the footer, the very last item, is fully visible.
                    if (lastInt == mAdapter.getItemCount() - 1 && lastInt - firstInt + 1 <= mAdapter.getItemCount()) {
                        mAdapter.startLoad();
                    }
                }
            }
        });
        this.mDragRecycler.setDisabled(false);
        // The same height that the still loader uses as the list's translation is passed as the
        // drag's stop margin.
        this.mDragRecycler.setStopMarginTop(this.mLoadingStopSpaceHeight);
        this.mDragRecycler.setOnStateChangedListener(new DragRecyclerView.IOnStateChangedListener() {
            @Override
            public void onMarginTopChanged(int marginTop) {
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mMobileLoadingView.getLayoutParams();
                // Example: with a default margin of 60, a drag margin of 100 puts the loader at
                // 40. A margin of 0 gives -60, the hidden place that initLoadingMeasures sets.
                layoutParams.topMargin = marginTop - mLoadingDefaultTopMargin;
                mMobileLoadingView.setLayoutParams(layoutParams);
            }

            @Override
            public void onReleased() {
                // Releasing a pull always reloads from the first page with the mobile loader.
                refresh(LOADING_ANIM_MOBILE);
            }

            @Override
            public void onBack2OriginalPosition() {
                // The mobile loader's state is cleared only here, since the load paths for it only
                // move the list back.
                endMobileLoading();
            }
        });
    }

    /**
     * Restarts paging from the start; the list load only runs after OSS authorization succeeds,
     * since the cards show covers from OSS.
     */
    public void refresh(int loadingAnim) {
        this.mPrevID = 0;
        this.mPrevScore = "0";

        // startStillLoading returns early while either loader runs, but the request below is still
        // sent.
        if (loadingAnim == LOADING_ANIM_STILL) {
            startStillLoading();
        } else {
            startMobileLoading();
        }

        // A failed authorization sends no list request and leaves the shown items in place, only
        // ending the loader.
        OssProvider.getInstance().runOss(mActivity, new OssStsCallBack() {
            @Override
            public void onGetOssAuthorizationSucc() {
                loadVideoList(true, loadingAnim);
            }

            @Override
            public void onGetOssAuthorizationFail() {
                endLoading(loadingAnim);
            }
        });
    }

    public void refresh() {
        // Uses the still loader and also marks the data as loaded, so a later first onResume does
        // not load again.
        refresh(LOADING_ANIM_STILL);
        this.mDataInit = false;
    }

    /**
     * isRefresh true replaces the items and ends the loader, while false appends them. Both send
     * the cursor values current at call time.
     */
    private void loadVideoList(boolean isRefresh, int loadingAnim) {
        IHttpCallBack listener = new IHttpCallBack() {
            @Override
            public void onSuccess(JSONObject object) throws Exception {
                // The cursor is stored even when negative, so a later loadMore sends that negative
                // prev_id.
                mPrevID = object.getLong("prev_id");
                mPrevScore = object.getString("prev_score");
                // A negative prev_id marks the last page.
                mAdapter.setExhausted(mPrevID < 0);

                // The album list (type 6) also returns the album it lists.
                if (mOnVideoAlbumLoadedListener != null && object.has("video_album")) {
                    mOnVideoAlbumLoadedListener.onVideoAlbumLoaded(new VideoAlbum().deserialize(object.getJSONObject("video_album")));
                }

                JSONArray dataJson = object.getJSONArray("data");
                List<Video> dataSource = new ArrayList<>();
                // Each element of "data" becomes one Video, in response order.
                for (int i = 0; i < dataJson.length(); i++) {
                    dataSource.add(new Video().deserialize(dataJson.getJSONObject(i)));
                }

                if (isRefresh) {
                    // Replaces all items. An empty first page also shows the empty view, besides
                    // what onSizeChanged does.
                    mAdapter.setDataSource(dataSource, true);
                    if (dataSource.size() == 0) {
                        mEmptyLl.setVisibility(View.VISIBLE);
                    }

                    if (loadingAnim == LOADING_ANIM_STILL) {
                        // Short delay keeps the still loader visible briefly even when the
                        // response is immediate.
                        BackgroundTasks.getInstance().postDelayed(() -> endStillLoading(), 300);
                    } else {
                        // The mobile loader is ended by returning the list from its stop position.
                        mDragRecycler.back2OriginalPositionFromStopPosition();
                    }
                } else {
                    mAdapter.appendData(dataSource);
                }
            }

            @Override
            public void onError(int code, String msg) {
                // Errors on a load-more page are ignored, keeping the items already shown.
                if (isRefresh) {
                    // A failed first page clears the old items and shows the empty view.
                    mAdapter.setDataSource(new ArrayList<>(), true);
                    mEmptyLl.setVisibility(View.VISIBLE);
                    endLoading(loadingAnim);
                }
            }
        };

        // Picks the request by list type, and each one passes the shared cursor and callback.
        switch (this.mListVideoType) {
            case LIST_TYPE_RECOMMENDED:
                mVideoProvider.loadRecommendedVideoList(mActivity, mVideoType, mPrevID, mPrevScore, listener);
                break;
            case LIST_TYPE_INTERESTED:
                mVideoProvider.loadInterestedVideoList(mActivity, mPrevID, mPrevScore, listener);
                break;
            case LIST_TYPE_COLLECTED:
                mVideoProvider.loadCollectedVideoList(mActivity, mPrevID, mPrevScore, listener);
                break;
            case LIST_TYPE_SUBSCRIBED:
                mVideoProvider.loadSubscribedVideoList(mActivity, mPrevID, mPrevScore, listener);
                break;
            case LIST_TYPE_PUBLISHED:
                mVideoProvider.loadPublishedVideoList(mActivity, mPublisherID, mPrevID, mPrevScore, listener);
                break;
            case LIST_TYPE_INCLUDED:
                mVideoProvider.loadIncludedVideoList(mActivity, mAlbumID, mPrevID, mPrevScore, listener);
                break;
            case LIST_TYPE_SEARCH:
                if (!TextUtils.isEmpty(this.mKeyword)) {
                    mVideoProvider.searchVideo(mActivity, this.mKeyword, mPrevID, mPrevScore, listener);
                } else {
                    // Without this call, the loader that refresh started would stay up with no
                    // response to end it.
                    endLoading(loadingAnim);
                }
                break;
            case LIST_TYPE_PENDING:
                mVideoProvider.loadPendingVideoList(mActivity, mPrevID, mPrevScore, listener);
                break;
            default:
                // Unknown types send nothing and only end the loader.
                endLoading(loadingAnim);
                break;
        }
    }

    /**
     * Mirrors the loader choice made in refresh, so each call must pass the same value as that
     * refresh.
     */
    private void endLoading(int loadingAnim) {
        if (loadingAnim == LOADING_ANIM_STILL) {
            endStillLoading();
        } else {
            mDragRecycler.back2OriginalPositionFromStopPosition();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (this.mDataInit) {
            // Posted so the data area has its laid-out size; centers the empty view in it.
            this.mDataRl.post(() -> {
                Rect dataRect = new Rect();
                mDataRl.getGlobalVisibleRect(dataRect);

                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mEmptyLl.getLayoutParams();
                // Example: a data area 1000 px tall and an empty view 200 px tall give a top
                // margin of 400. Math.max keeps it at 0 when the view is taller than the area.
                layoutParams.topMargin = Math.max(0, (dataRect.height() - mEmptyLl.getHeight()) / 2);
                mEmptyLl.setLayoutParams(layoutParams);
            });

            // Runs only on the first resume of this instance, since mDataInit is set false right
            // after.
            this.refresh(LOADING_ANIM_STILL);
            this.mDataInit = false;
        }
    }

    @Override
    public void loadMore() {
        // The still flag matters only when no request is sent. Then endLoading calls
        // endStillLoading, which returns at once unless a still load is running.
        loadVideoList(false, LOADING_ANIM_STILL);
    }

    /**
     * Opens the player on this video: recommended and collected videos in the two-tab player, the
     * others in the single-list player. Interested videos play in their publisher's list and
     * subscribed videos in their album, since those are the lists the player can page through.
     */
    @Override
    public void onVideoClick(Video video, int index) {
        // Each case builds the intent for its player, and the default returns before any activity
        // starts.
        Intent intent;
        switch (mListVideoType) {
            case LIST_TYPE_RECOMMENDED:
                intent = new Intent(IApplication.getInstance(), MultiVideoListPlayActivity.class);
                intent.putExtra("list_video_type", 1);
                intent.putExtra("video_type", mVideoType);
                break;
            case LIST_TYPE_COLLECTED:
                intent = new Intent(IApplication.getInstance(), MultiVideoListPlayActivity.class);
                intent.putExtra("list_video_type", 3);
                break;
            case LIST_TYPE_INTERESTED:
            case LIST_TYPE_PUBLISHED:
                intent = new Intent(IApplication.getInstance(), SingleVideoListPlayActivity.class);
                intent.putExtra("list_video_type", 5);
                intent.putExtra("publisher_id", video.getUserID());
                intent.putExtra("video_title", video.getNickname());
                break;
            case LIST_TYPE_SUBSCRIBED:
            case LIST_TYPE_INCLUDED:
                intent = new Intent(IApplication.getInstance(), SingleVideoListPlayActivity.class);
                intent.putExtra("list_video_type", 6);
                intent.putExtra("album_id", video.getAlbumID());
                intent.putExtra("video_title", video.getAlbumName());
                break;
            case LIST_TYPE_SEARCH:
                intent = new Intent(IApplication.getInstance(), SingleVideoListPlayActivity.class);
                // Search intents carry the keyword instead of a list_video_type extra.
                intent.putExtra("keyword", mKeyword);
                intent.putExtra("video_title", mKeyword);
                break;
            case LIST_TYPE_PENDING:
                intent = new Intent(IApplication.getInstance(), SingleVideoListPlayActivity.class);
                intent.putExtra("list_video_type", 8);
                intent.putExtra("video_title", "待审核的视频");
                break;
            default:
                return;
        }
        // Added to every intent built above, since the default case has already returned.
        intent.putExtra("video_id", video.getVideoID());
        intent.putExtra("video_score", video.getVideoScore());
        startActivity(intent);
    }

    @Override
    public void onDeleteClick(Video video, int index) {
        Intent intent = new Intent(IApplication.getInstance(), DeleteVideoActivity.class);

        // The delete screen gets only the video's id.
        intent.putExtra("video_id", video.getVideoID());

        startActivity(intent);
    }

    /*
     * 监听列表数目变化，由此控制空视图是否显示
     */
    @Override
    public void onSizeChanged(int size) {
        // INVISIBLE keeps the empty view in the layout, so the top margin set in onResume still
        // holds when it shows again.
        if (size > 0) {
            mEmptyLl.setVisibility(View.INVISIBLE);
        } else {
            mEmptyLl.setVisibility(View.VISIBLE);
        }
    }

    private void initLoadingMeasures() {
        // Example: a stop space of 120 and a loader height of 80 give a default margin of 100, so
        // the loader starts 100 px above its place.
        this.mLoadingDefaultTopMargin = (this.mLoadingStopSpaceHeight + this.mMobileLoadingView.getMeasuredHeight()) / 2;
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) this.mMobileLoadingView.getLayoutParams();
        layoutParams.topMargin = -this.mLoadingDefaultTopMargin;
        this.mMobileLoadingView.setLayoutParams(layoutParams);
    }

    private void startStillLoading() {
        if (this.mMobileAnimating) return;
        if (this.mStillAnimating) return;

        // Dragging is off while the still loader runs, and it is turned back on only when the
        // fade-out ends.
        this.mActivity.setNetworkLoading(true);
        this.mStillAnimating = true;
        this.mDragRecycler.setDragEnabled(false);

        // Fade-in and slide-down both last 200 ms and run together, and the loader's own animation
        // starts once they end.
        ObjectAnimator alphaAnim = ObjectAnimator.ofFloat(mStillLoadingView, "alpha", 0, 1);
        alphaAnim.setInterpolator(new DecelerateInterpolator());
        alphaAnim.setDuration(200);

        ObjectAnimator translationYAnim = ObjectAnimator.ofFloat(this.mDragRecycler, "translationY", 0, this.mLoadingStopSpaceHeight);
        translationYAnim.setInterpolator(new DecelerateInterpolator());
        translationYAnim.setDuration(200);

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.play(alphaAnim).with(translationYAnim);
        animatorSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                mStillLoadingView.startAnimate();
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        animatorSet.start();
    }

    private void endStillLoading() {
        // A call with no still load running does nothing, so this method may be reached from both
        // the delay and endLoading.
        if (!this.mStillAnimating) return;

        ObjectAnimator alphaAnim = ObjectAnimator.ofFloat(this.mStillLoadingView, "alpha", 1, 0);
        alphaAnim.setInterpolator(new DecelerateInterpolator());
        alphaAnim.setDuration(300);

        // The reverse of the start animation over 300 ms, moving the list back from the stop
        // height to 0.
        ObjectAnimator translationYAnim = ObjectAnimator.ofFloat(this.mDragRecycler, "translationY", this.mLoadingStopSpaceHeight, 0);
        translationYAnim.setInterpolator(new DecelerateInterpolator());
        translationYAnim.setDuration(300);

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.play(alphaAnim).with(translationYAnim);
        animatorSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                mActivity.setNetworkLoading(false);
                // The flag is cleared only when the fade-out ends, so a refresh within those 300
                // ms is ignored by startStillLoading.
                mStillAnimating = false;
                mStillLoadingView.stopAnimate();
                mStillLoadingView.reset();

                mDragRecycler.setDisabled(false);
                mDragRecycler.setDragEnabled(true);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        animatorSet.start();
    }

    private void startMobileLoading() {
        // No guard here, unlike the still loader. Disabling the list blocks a new pull until
        // endMobileLoading turns it back on.
        mActivity.setNetworkLoading(true);
        mMobileAnimating = true;

        mDragRecycler.setDisabled(true);
        mDragRecycler.setDragEnabled(false);
        mMobileLoadingView.startAnimate();
    }

    private void endMobileLoading() {
        this.mActivity.setNetworkLoading(false);
        // Undoes every change made by startMobileLoading and returns the loader view to its start
        // state.
        this.mMobileAnimating = false;

        this.mDragRecycler.setDisabled(false);
        this.mDragRecycler.setDragEnabled(true);
        this.mMobileLoadingView.stopAnimate();
        this.mMobileLoadingView.reset();
    }

    /**
     * 1: nickname changed, 2: face changed; only the current user's own videos are updated.
     */
    public void onSelfInfoModified(int infoType) {
        // Before initView there is no adapter, so the call does nothing.
        if (mAdapter == null) return;
        List<Video> dataSource = mAdapter.getDataSource();
        if (dataSource == null) return;

        for (int i = 0; i < dataSource.size(); i++) {
            Video video = dataSource.get(i);
            // Only cards whose user ID equals the signed-in user's ID are touched.
            if (video.getUserID() != mActivity.getSelf().getUserID()) continue;

            // Example: infoType 3 changes no field but still calls notifyItemChanged for each of
            // the user's own cards.
            if (infoType == 1) {
                video.setNickname(mActivity.getSelf().getInfo().nickname);
            }

            if (infoType == 2) {
                video.setFaceUrl(mActivity.getSelf().getInfo().faceUrl);
            }

            mAdapter.notifyItemChanged(i);
        }
    }

    /**
     * Implemented by the host to receive the album returned with an included-videos page.
     */
    public interface IOnVideoAlbumLoadedListener {
        void onVideoAlbumLoaded(VideoAlbum album);
    }
}
