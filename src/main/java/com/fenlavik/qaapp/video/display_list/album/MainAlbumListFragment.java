/*
 * Shows video albums in a two-column staggered grid, fetching them from the server one page at a
 * time. The list type picks the request: 21 loads albums made by an owner, 22 subscribed albums,
 * 23 a keyword search and 24 pending albums. refresh resets the prev_id/prev_score cursor, waits
 * for OSS authorization and then replaces the adapter data, while the adapter's load-more callback
 * appends later pages using the cursor from the last reply. Two loading indicators share one
 * space: a still one that fades in as the list slides down, and a mobile one that follows a
 * pull-to-refresh drag.
 */
package com.fenlavik.qaapp.video.display_list.album;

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
import com.fenlavik.qaapp.utils.ToastUtil;
import com.fenlavik.qaapp.video.base.VideoAlbum;
import com.fenlavik.qaapp.video.base.VideoProvider;
import com.fenlavik.qaapp.video.delete.DeleteVideoAlbumActivity;
import com.fenlavik.qaapp.video.display_list.album.view.VideoAlbumAdapter;
import com.fenlavik.qaapp.video.display_list.video.view.CommonVideoDecoration;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Serves as the adapter's load handler, click listener and size listener, so all three
 * VideoAlbumAdapter callbacks end up in this fragment.
 */
public class MainAlbumListFragment extends IFragment implements VideoAlbumAdapter.ILoadVideoAlbumHandler, VideoAlbumAdapter.IOnVideoAlbumClickListener, VideoAlbumAdapter.IOnVideoAlbumSizeChangedListener {

    /**
     * Picks which indicator refresh starts and ends: the still view that fades in above the list,
     * or the mobile view that moves with the drag.
     */
    private final static int LOADING_ANIM_STILL = 0;
    private final static int LOADING_ANIM_MOBILE = 1;

    private CustomStaggeredGridLayoutManager mLayoutManager;
    private VideoAlbumAdapter mAdapter;
    /**
     * Picks the VideoProvider call in loadVideoAlbumList; the default 21 loads the created-album
     * list.
     */
    private int mListAlbumType = 21;
    private String mKeyword = null;
    /**
     * Owner whose created albums type 21 loads; -1 when no owner was given.
     */
    private long mOwnerID = -1;
    /**
     * Paging cursor, sent with each request and replaced by prev_id and prev_score from each
     * reply; a negative prev_id marks the adapter exhausted.
     */
    private long mPrevID = 0;
    private String mPrevScore = "0";
    /**
     * True until the first refresh, so onResume loads data only once.
     */
    private boolean mDataInit = true;

    private RelativeLayout mDataRl;
    private LinearLayout mEmptyLl;
    private TextView mEmptyTv;

    private CollideLoadingView mStillLoadingView;
    private CollideLoadingView mMobileLoadingView;
    private boolean mStillAnimating;
    private boolean mMobileAnimating;
    /**
     * Distance the list is pushed down while loading, also used as the DragRecycler stop margin.
     */
    private int mLoadingStopSpaceHeight;
    /**
     * Half of the stop space plus the mobile view's height, set after layout by
     * initLoadingMeasures.
     */
    private int mLoadingDefaultTopMargin;
    private DragRecyclerView mDragRecycler;

    private VideoProvider mVideoProvider = VideoProvider.getInstance();

    public MainAlbumListFragment() {

    }

    /**
     * The list activities use this to pick a type, for example 22 for subscribed and 24 for
     * pending albums.
     */
    public MainAlbumListFragment(int listType) {
        this.mListAlbumType = listType;
    }

    /**
     * Lists the albums created by the given owner.
     */
    public MainAlbumListFragment(long ownerID) {
        this.mOwnerID = ownerID;
        this.mListAlbumType = 21;
    }

    public MainAlbumListFragment(String keyword) {
        this.mKeyword = keyword;
        this.mListAlbumType = 23;
        // Kept in the arguments too, so a fragment the system recreates searches the same keyword.
        Bundle args = new Bundle();
        args.putString("keyword", keyword);
        setArguments(args);
    }

    @Override
    protected int getFragmentLayoutId() {
        return R.layout.fragment_main_album_list;
    }

    @Override
    protected void initView() {
        super.initView();
        // Any arguments are read as a search, restoring the keyword that the keyword constructor
        // stored.
        if (getArguments() != null) {
            this.mKeyword = getArguments().getString("keyword");
            this.mListAlbumType = 23;
        }

        this.mDataRl = this.mBaseView.findViewById(R.id.data_rl);
        this.mEmptyLl = this.mBaseView.findViewById(R.id.empty_ll);

        this.mEmptyTv = this.mBaseView.findViewById(R.id.empty_tv);
        this.mEmptyTv.setText("暂无合集");

        this.mStillLoadingView = this.mBaseView.findViewById(R.id.still_loading_view);
        this.mLoadingStopSpaceHeight = getResources().getDimensionPixelOffset(R.dimen.h_tag_list_loading_stop_space_height);

        this.mMobileLoadingView = this.mBaseView.findViewById(R.id.mobile_loading_view);
        // Posted so the mobile view is measured before its offset is computed.
        this.mMobileLoadingView.post(this::initLoadingMeasures);

        this.mDragRecycler = this.mBaseView.findViewById(R.id.drag_recycler);

        // Two spans, which is why the scroll listener reads two-element position arrays.
        this.mLayoutManager = new CustomStaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
        this.mDragRecycler.setLayoutManager(this.mLayoutManager);

        this.mDragRecycler.addItemDecoration(new CommonVideoDecoration(mActivity, mActivity.getResources().getDimensionPixelOffset(R.dimen.w_holder_video_margin_hor)));

        // The adapter gets the list type and uses this fragment for load-more, clicks and size
        // changes.
        this.mAdapter = new VideoAlbumAdapter(requireContext(), this.mListAlbumType);
        this.mAdapter.setLoadVideoAlbumHandler(this);
        this.mAdapter.setOnVideoAlbumClickListener(this);
        this.mAdapter.setOnVideoAlbumSizeChangedListener(this);

        this.mDragRecycler.setAdapter(this.mAdapter);
        this.mDragRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                // Checked only once scrolling stops: if the last fully visible position across
                // both columns is the last adapter item, the next page is requested. For example,
                // with 10 items and last positions {8, 9}, last_int is 9 and loading starts.
                if (newState == RecyclerView.SCROLL_STATE_IDLE){
                    int[] first = new int[2];
                    mLayoutManager.findFirstCompletelyVisibleItemPositions(first);
                    int[] last = new int[2];
                    mLayoutManager.findLastCompletelyVisibleItemPositions(last);

                    int first_int = Math.min(first[0], first[1]);
                    int last_int = Math.max(last[0], last[1]);

                    if (last_int == mAdapter.getItemCount() - 1 && last_int - first_int + 1 <= mAdapter.getItemCount()){
                        mAdapter.startLoad();
                    }
                }
            }

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }
        });
        this.mDragRecycler.setDisabled(false);
        // Dragging stops at the height the still indicator uses, so both indicators sit in the
        // same space.
        this.mDragRecycler.setStopMarginTop(this.mLoadingStopSpaceHeight);
        this.mDragRecycler.setOnStateChangedListener(new DragRecyclerView.IOnStateChangedListener() {
            @Override
            public void onMarginTopChanged(int marginTop) {
                // Moves the mobile indicator with the drag: with a stop space of 120 and a default
                // margin of 90, a drag margin of 120 puts it at 30.
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mMobileLoadingView.getLayoutParams();
                layoutParams.topMargin = marginTop - mLoadingDefaultTopMargin;
                mMobileLoadingView.setLayoutParams(layoutParams);
            }

            @Override
            public void onReleased() {
                // Releasing the drag refreshes with the mobile indicator; the list goes back when
                // the load ends, and that return ends the animation.
                refresh(LOADING_ANIM_MOBILE);
            }

            @Override
            public void onBack2OriginalPosition() {
                endMobileLoading();
            }
        });
    }

    /**
     * Restarts paging from the start; the list load only runs after OSS authorization succeeds,
     * and on failure the list is cleared and the loading animation started here is ended.
     */
    public void refresh(int loadingAnim){
        // Resets the cursor to the first page before loading.
        this.mPrevID = 0;
        this.mPrevScore = "0";

        if (loadingAnim == LOADING_ANIM_STILL){
            startStillLoading();
        }else{
            startMobileLoading();
        }

        // The list request is sent only from the authorization success callback.
        OssProvider.getInstance().runOss(mActivity, new OssStsCallBack() {
            @Override
            public void onGetOssAuthorizationSucc() {
                loadVideoAlbumList(true, loadingAnim);
            }

            @Override
            public void onGetOssAuthorizationFail() {
                mAdapter.setDataSource(new ArrayList<>(), true);
                mEmptyLl.setVisibility(View.VISIBLE);
                if (loadingAnim == LOADING_ANIM_STILL){
                    endStillLoading();
                }else{
                    // Mobile loading then ends through onBack2OriginalPosition, once the list is
                    // back in place.
                    mDragRecycler.back2OriginalPositionFromStopPosition();
                }
            }
        });
    }

    /**
     * Always uses the still indicator, and marks data as loaded so onResume won't load again.
     */
    public void refresh(){
        refresh(LOADING_ANIM_STILL);
        this.mDataInit = false;
    }

    /**
     * Builds one callback for refresh and load-more, then sends it through the VideoProvider call
     * for the list type, together with the current cursor. Type 23 with an empty keyword sends no
     * request, nor does any type other than 21 to 24.
     */
    private void loadVideoAlbumList(boolean isRefresh, int loadingAnim){
        IHttpCallBack listener = new IHttpCallBack() {
            @Override
            public void onSuccess(JSONObject object) throws Exception {
                mPrevID = object.getLong("prev_id");
                mPrevScore = object.getString("prev_score");
                // A negative prev_id tells the adapter no more pages remain.
                mAdapter.setExhausted(mPrevID < 0);

                JSONArray dataJson = object.getJSONArray("data");
                List<VideoAlbum> dataSource = new ArrayList<>();
                for (int i = 0; i < dataJson.length(); i++) {
                    JSONObject json = dataJson.getJSONObject(i);
                    VideoAlbum album = new VideoAlbum().deserialize(json);
                    dataSource.add(album);
                }

                if (isRefresh){
                    mAdapter.setDataSource(dataSource, true);
                    // Shows the empty view when the first page is empty.
                    if (dataSource.size() == 0){
                        mEmptyLl.setVisibility(View.VISIBLE);
                    }

                    if (loadingAnim == LOADING_ANIM_STILL){
                        // Ends the still indicator after a 300 ms delay posted on BackgroundTasks.
                        BackgroundTasks.getInstance().postDelayed(() -> {
                            endStillLoading();
                        }, 300);
                    }else{
                        mDragRecycler.back2OriginalPositionFromStopPosition();
                    }
                }else{
                    // Load-more pages are appended and leave the empty view and indicators alone.
                    mAdapter.appendData(dataSource);
                }
            }

            @Override
            public void onError(int code, String msg) {
                // Only a failed refresh clears the list and shows the empty view; a failed
                // load-more changes nothing here.
                if (isRefresh){
                    mAdapter.setDataSource(new ArrayList<>(), true);
                    mEmptyLl.setVisibility(View.VISIBLE);
                    if (loadingAnim == LOADING_ANIM_STILL){
                        endStillLoading();
                    }else{
                        mDragRecycler.back2OriginalPositionFromStopPosition();
                    }
                }
            }
        };

        if (this.mListAlbumType == 21){
            mVideoProvider.loadCreatedVideoAlbumList(mActivity, mOwnerID, mPrevID, mPrevScore, listener);
        }

        if (mListAlbumType == 22){
            mVideoProvider.loadSubscribedVideoAlbumList(mActivity, mPrevID, mPrevScore, listener);
        }

        if (mListAlbumType == 23
                && !TextUtils.isEmpty(this.mKeyword)){
            mVideoProvider.searchVideoAlbum(mActivity, this.mKeyword, mPrevID, mPrevScore, listener);
        }

        if (mListAlbumType == 24){
            mVideoProvider.loadPendingVideoAlbumList(mActivity, mPrevID, mPrevScore, listener);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // On the first resume only, centres the empty view in the data area after layout, then
        // loads. For example, a 1000 px area and a 200 px empty view give a top margin of 400.
        if (this.mDataInit){
            this.mDataRl.post(() -> {
                Rect dataRect = new Rect();
                mDataRl.getGlobalVisibleRect(dataRect);

                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mEmptyLl.getLayoutParams();
                layoutParams.topMargin = (dataRect.height() - mEmptyLl.getHeight()) / 2;
                mEmptyLl.setLayoutParams(layoutParams);
            });

            this.refresh(LOADING_ANIM_STILL);
            this.mDataInit = false;
        }
    }

    @Override
    public void loadMore() {
        // Called by the adapter for the next page; the cursor from the last reply continues the
        // paging.
        loadVideoAlbumList(false, LOADING_ANIM_STILL);
    }

    @Override
    public void onVideoAlbumClick(VideoAlbum album, int index) {
        // A deleted album only shows a toast and opens nothing.
        if (album.isDeleted()){
            ToastUtil.toastLongMessage("此合集已被创建者删除！");
            return;
        }

        Intent intent = new Intent(IApplication.getInstance(), VideoAlbumDetailActivity.class);

        intent.putExtra("album_id", album.getAlbumID());
        // Passes both the id and the album object to the detail screen.
        intent.putExtra("album", album);

        startActivity(intent);
    }

    @Override
    public void onDeleteClick(VideoAlbum album, int index) {
        // Deletion opens its own screen with only the album id.
        Intent intent = new Intent(IApplication.getInstance(), DeleteVideoAlbumActivity.class);

        intent.putExtra("album_id", album.getAlbumID());

        startActivity(intent);
    }

    /*
     * 监听播放列表数目变化，由此控制空视图是否显示
     */
    @Override
    public void onSizeChanged(int size) {
        if (size > 0){
            // INVISIBLE hides the empty view but keeps its layout space.
            mEmptyLl.setVisibility(View.INVISIBLE);
        }else{
            mEmptyLl.setVisibility(View.VISIBLE);
        }
    }

    private void initLoadingMeasures(){
        // For example, a stop space of 120 and a measured height of 60 give a default margin of
        // 90, so the view starts 90 px above its layout position.
        this.mLoadingDefaultTopMargin = (this.mLoadingStopSpaceHeight + this.mMobileLoadingView.getMeasuredHeight()) / 2;
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) this.mMobileLoadingView.getLayoutParams();
        layoutParams.topMargin = -this.mLoadingDefaultTopMargin;
        this.mMobileLoadingView.setLayoutParams(layoutParams);
    }

    private void startStillLoading(){
        // Does nothing while either indicator is running, so a refresh during a load starts no
        // second animation.
        if (this.mMobileAnimating) return;
        if (this.mStillAnimating) return;

        this.mActivity.setNetworkLoading(true);
        this.mStillAnimating = true;
        this.mDragRecycler.setDragEnabled(true);
        this.mDragRecycler.setDragEnabled(false);

        // Fades the still view in while the list slides down by the stop space, both over 200 ms;
        // the still view's own animation starts when they end.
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

    private void endStillLoading(){
        // Runs only while the still indicator is up: it reverses the slide over 300 ms, then
        // clears the network flag and enables dragging again.
        if (!this.mStillAnimating) return;

        ObjectAnimator alphaAnim = ObjectAnimator.ofFloat(this.mStillLoadingView, "alpha", 1, 0);
        alphaAnim.setInterpolator(new DecelerateInterpolator());
        alphaAnim.setDuration(300);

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

    /**
     * No slide here, because the drag has already moved the list; only the flags and drag locks
     * change.
     */
    private void startMobileLoading(){
        mActivity.setNetworkLoading(true);
        mMobileAnimating = true;

        // Drag is locked while loading, so a second pull can't start another refresh.
        mDragRecycler.setDisabled(true);
        mDragRecycler.setDragEnabled(false);
        mMobileLoadingView.startAnimate();
    }

    private void endMobileLoading(){
        // Called once the list is back from the stop position; unlocks dragging and resets the
        // mobile view.
        this.mActivity.setNetworkLoading(false);
        this.mMobileAnimating = false;

        this.mDragRecycler.setDisabled(false);
        this.mDragRecycler.setDragEnabled(true);
        this.mMobileLoadingView.stopAnimate();
        this.mMobileLoadingView.reset();
    }

    /**
     * Updates shown albums owned by the current user after a profile change: infoType 1 copies the
     * nickname and 2 the face URL. Returns early if the adapter or its data isn't set yet.
     */
    public void onSelfInfoModified(int infoType){
        if (mAdapter == null) return;
        List<VideoAlbum> dataSource = mAdapter.getDataSource();
        if (dataSource == null) return;

        for (int i = 0; i < dataSource.size(); i++) {
            VideoAlbum album = dataSource.get(i);
            if (album.getUserID() != mActivity.getSelf().getUserID()) continue;

            // 1: nickname changed, 2: face changed
            if (infoType == 1){
                album.setNickname(mActivity.getSelf().getInfo().nickname);
            }

            if (infoType == 2){
                album.setFaceUrl(mActivity.getSelf().getInfo().faceUrl);
            }

            // Each album the user owns is redrawn, whatever the infoType.
            mAdapter.notifyItemChanged(i);
        }
    }
}
