/*
 * Shows a vertically paged short-video feed in a RecyclerView that PagerSnapHelper stops on one
 * item at a time. When scrolling settles, or a programmatic jump lands and is flagged by
 * mForceScrolled, the scroll listener finds the snapped item. onScrollToVideoPosition then records
 * the current video, notifies the switch listener, hands VideoPlayerManager a window of up to
 * three videos around it, binds the current video's player to that page's ShortVideoLayout, and
 * asks the adapter to load more items near either end. mVideoList mirrors the adapter's list, and
 * scroll positions index into it. Click callbacks from the layout open other activities, or call
 * VideoProvider and refresh the current layout on success.
 */
package com.fenlavik.qaapp.video.play_list.view;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.PagerSnapHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.fenlavik.qaapp.R;
import com.fenlavik.qaapp.chat.answer_expert.info.AnswerExpertInfoActivity;
import com.fenlavik.qaapp.chat.article_group.info.BrowseArticleGroupActivity;
import com.fenlavik.qaapp.common.IActivity;
import com.fenlavik.qaapp.common.IApplication;
import com.fenlavik.qaapp.http.IHttpCallBack;
import com.fenlavik.qaapp.user.finance.RenewVideoMembershipActivity;
import com.fenlavik.qaapp.utils.ToastUtil;
import com.fenlavik.qaapp.video.base.Video;
import com.fenlavik.qaapp.video.base.VideoProvider;
import com.fenlavik.qaapp.video.play_fullscreen.FullScreenVideoPlayActivity;
import com.fenlavik.qaapp.video.play_list.RejectVideoActivity;
import com.fenlavik.qaapp.video.play_list.component.VideoPlayerManager;
import com.fenlavik.qaapp.video.play_list.component.VideoPlayerWrapper;
import com.fenlavik.qaapp.video.view_handle.VideoPlayInfo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * 短视频列表视图，上下滑动切换视频
 */

public class ShortVideoListView extends RelativeLayout implements ShortVideoLayout.IOnShortVideoClickListener {

    private static final String TAG = "HDShortVideoListView";

    private static final int MAX_PLAYER_COUNT_ON_PASS = 3;//初始化播放器的个数，当前，前一个，后一个

    //--------------------------------顶级变量----------------------------------
    private IActivity mActivity;

    private View mRootView;

    //--------------------------------播放器相关变量----------------------------------
    private ShortVideoLayout   mShortVideoLayout;//控件槽
    private ShortVideoAdapter  mAdapter;
    private PagerSnapHelper    mSnapHelper;
    private LinearLayoutManager mLayoutManager;
    private VideoPlayerManager mPlayerManager;
    private VideoPlayerWrapper mCurrentPlayer;//当前播放器

    //--------------------------------行为数据----------------------------------
    private Video            mCurrentVideo;//当前视频播放信息
    /**
     * Adapter position where scrolling last settled. The value -1 means nothing has settled yet,
     * which forces the first settle to bind a player and keeps that settle from counting as an up
     * or down swipe.
     */
    private int              mLastPositionInIdle = -1;
    private RecyclerView     mRecyclerView;
    private List<Video>      mVideoList          = new ArrayList<>();
    /**
     * Held while the load condition is checked a second time, so the adapter's state is read again
     * under the lock just before a load is started.
     */
    private final Object     mLoadLock               = new Object();
    private       boolean    mDownVideoLoadEnable = true;//是否支持上拉加载更多视频
    private       boolean    mUpVideoLoadEnabled  = true;//是否支持下拉加载之前的视频
    /**
     * Read on every settle. Setting it through setVideoPlayEnabled only stores the flag and does
     * not start or stop playback by itself.
     */
    private       boolean    mVideoPlayEnabled    = false;//视频播放控制
    private       boolean    mForceScrolled       = false;//是否是程序调用主动设置的滚动，用来区分初始化滚动完成时的逻辑判断;或者决定是否执行onScroll方法

    //--------------------------------其他行为----------------------------------
    private       boolean    mIsOnDestroy       = false;//当前页面是否是退出状态
    private       VideoProvider mVideoProvider = VideoProvider.getInstance();
    private       IShowVideoAlbumInfoHandler mShowVideoAlbumInfoHandler;//触发视频专栏信息展示的事件处理
    private       IOnVideoSwitchedListener   mOnVideoSwitchedListener;//切换视频的事件监听

    public ShortVideoListView(Context context) {
        super(context);
        init(context );
    }

    public ShortVideoListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context );
    }

    public ShortVideoListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context );
    }


    public void init(Context context) {
        // The cast throws ClassCastException unless the hosting context implements IActivity. That
        // activity is later used to start screens and to make provider calls.
        mActivity = (IActivity)context;

        // The layout is inflated with a null parent and then added, so layout params declared on
        // the layout's root element are not applied and the default ones from addView are used.
        mRootView = LayoutInflater.from(context).inflate(R.layout.layout_short_video_list,null);
        addView(mRootView);

        mPlayerManager = new VideoPlayerManager(getContext());

        //----------------------------------相关行为定义与初始化------------------------------
        mRecyclerView = mRootView.findViewById(R.id.recycler_view);
        mVideoList    = new ArrayList<>();
        //行为相关初始化
        mSnapHelper = new PagerSnapHelper();
        // Makes each scroll come to rest with one item aligned, which is why the snap view found
        // at idle is taken as the current video.
        mSnapHelper.attachToRecyclerView(mRecyclerView);
        mAdapter = new ShortVideoAdapter(mActivity,this);
        mLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false) {
            @Override
            protected int getExtraLayoutSpace(RecyclerView.State state) {
                // Lays out 300 extra pixels beyond the visible page, so neighbouring items are
                // bound before they scroll into view.
                return 300;
            }
        };
        mRecyclerView.setLayoutManager(mLayoutManager);
        //RecyclerView相关优化
        mRecyclerView.setItemViewCacheSize(6);
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setDrawingCacheEnabled(true);
        mRecyclerView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_LOW);
        mRecyclerView.setAdapter(mAdapter);

        addListener();


    }

    //-----------------------------------检测的主要动作接口列表--------------------------------------------

    //初始化
    public void reset(){
        // Stops the bound layout and releases the managed players. Clearing the settled position
        // makes the next settle bind a player again, even if it lands on the same index.
        releasePlayer();
        mLastPositionInIdle = -1;
        mPlayerManager.resetManager();
    }


    /**
     * 设置数据源，startPosition 为第一次进来时的初始化position
     * 进入到该方法后，将会自动自动选中第 startPosition 个视频作为初始播放的视频位置，且mForceScrolled为true
     * @param videoList
     */
    public void setDataSource(List<Video> videoList,int startPosition) {
        Log.i(TAG,"[setDataSource]");
        mVideoList.clear();
        // onScrollToVideoPosition looks up positions in mVideoList, so this list must match the
        // adapter's order.
        mVideoList.addAll(videoList);
        mAdapter.setDataSource(mVideoList);

        // scrollToPosition jumps without a scroll-state change, so no idle callback follows. The
        // flag makes the next onScrolled run the settle logic once. Example: startPosition 4 lands
        // on item 4, onScrolled sees the flag, resolves the snap view, and binds video 4.
        mForceScrolled = true;
        mLayoutManager.scrollToPosition(startPosition);//滚动到startPosition位置
    }

    /**
     * 添加数据到尾部
     * @param content
     */
    public void appendData2Tail(List<Video> content){
        mAdapter.appendData2Tail(content);

        // Rebuilt from the adapter after each append, so positions reported by the scroll listener
        // keep indexing the same videos.
        mVideoList.clear();
        mVideoList.addAll(mAdapter.getDataSource());
    }

    /**
     * 添加数据到头部
     * @param content
     */
    public void appendData2Head(List<Video> content){
        mAdapter.appendData2Head(content);

        mVideoList.clear();
        // A head insert shifts every earlier index up by the number of videos added. Rebuilding
        // here keeps mVideoList in step with that shift.
        mVideoList.addAll(mAdapter.getDataSource());
    }

    /**
     * 设置上拉视频是否加载结束
     * @param isExhausted
     */
    public void setDownVideoExhausted(boolean isExhausted){
        mAdapter.setDownExhausted(isExhausted);
    }

    /**
     * 设置下拉视频是否加载结束
     */
    public void setUpVideoExhausted(boolean isExhausted){
        mAdapter.setUpExhausted(isExhausted);
    }


    //-----------------------------------辅助方法--------------------------------------------
    private void addListener() {
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                //定位当前位置（1-开始播放策略2-通知Adapter的下拉加载）
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    // The item aligned by the snap helper. It is null when no child is laid out,
                    // and then nothing is switched.
                    final View snapView = mSnapHelper.findSnapView(mLayoutManager);
                    if (snapView != null) {
                        int currentPosition = recyclerView.getChildAdapterPosition(snapView);
                        onScrollToVideoPosition(currentPosition);
                    }
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Runs the settle logic outside the idle transition in two cases: right after a
                // programmatic jump, and whenever the list can no longer move in one direction
                // because it touches its first or last item. The flag is cleared after one use, so
                // normal scrolling waits for idle again.
                if (mForceScrolled || !recyclerView.canScrollVertically(1) || !recyclerView.canScrollVertically(-1)) {//最后一个或者第一个时，才触发
                    onScrollStateChanged(recyclerView, RecyclerView.SCROLL_STATE_IDLE);
                    mForceScrolled = false;
                }
            }
        });
    }

    /**
     * 通知控件层进行处理
     * @param position 滚动到的视频位置
     */
    private void onScrollToVideoPosition(int position) {
        mCurrentVideo = mVideoList.get(position);//必须在下面的位置比较之前更新
        //触发外部通知：当前视频信息
        if (mOnVideoSwitchedListener != null){
            mOnVideoSwitchedListener.onVideoSwitched(mCurrentVideo,position);
        }

        // Rebinding and loading run only when the settled index differs from the previous one. A
        // repeat settle on the same item only applies play or pause again below.
        if (mLastPositionInIdle != position) {
            View snapView = mSnapHelper.findSnapView(mLayoutManager);
            if (snapView == null) return;
            mShortVideoLayout = snapView.findViewById(R.id.short_video_layout);
            //为当前位置及其前后视频准备播放器
            List<Video> videoList = initVideoList(position, MAX_PLAYER_COUNT_ON_PASS);
            mPlayerManager.updateManager(videoList);
            //更新控件层到新播放器
            VideoPlayerWrapper videoPlayerWrapper = mPlayerManager.getPlayer(mCurrentVideo);
            mShortVideoLayout.setVideoPlayer(videoPlayerWrapper);
            mCurrentPlayer = videoPlayerWrapper;
            // A larger index than the last settle is a forward swipe. The -1 check keeps the first
            // settle from counting as one.
            if (mLastPositionInIdle != -1 && mLastPositionInIdle < position) {//上拉
                if (shouldScrollDownVideoLoad(position)) {//请求下层数据
                    synchronized (mLoadLock) {//双重判断，重要逻辑
                        if (shouldScrollDownVideoLoad(position)) {
                            mAdapter.startScrollDownVideoLoad();
                        }
                    }
                }
            } else if (mLastPositionInIdle > position) {
                //下拉到低时，加载之前历史视频
                if (shouldScrollUpVideoLoad(position)) {//请求下层数据
                    synchronized (mLoadLock) {//双重判断，重要逻辑
                        if (shouldScrollUpVideoLoad(position)) {
                            mAdapter.startScrollUpVideoLoad();
                        }
                    }
                }
            }
            // Stored only after the direction checks, so they compare against the previous settle.
            mLastPositionInIdle = position;
        }
        // Applied on every settle, so a newly bound player follows the current enable flag.
        if(mVideoPlayEnabled){
            play();
        }else{
            pause();
        }
    }

    /**
     * 滚动到特定视频
     * @param video
     * @return 列表中是否存在该视频
     */
    public boolean scrollToVideo(Video video){
        // Matched by video ID rather than by object, so a copy with the same ID counts as the
        // current video and no jump happens.
        if (mCurrentVideo!=null && mCurrentVideo.getVideoID() == video.getVideoID()) return true;//不进行跳转操作

        // Searches the adapter's list, and the first index with a matching ID wins.
        List<Video> videoList = mAdapter.getDataSource();
        for (int i=0;i<videoList.size();i++){
            Video data = videoList.get(i);
            if(data.getVideoID() == video.getVideoID()){
                // Set so the programmatic jump is handled as a settle in onScrolled, the same way
                // as in setDataSource.
                mForceScrolled = true;
                mLayoutManager.scrollToPosition(i);
                return true;
            }
        }
        return false;
    }


    /**
     * @param position
     * @return
     */
    private boolean shouldScrollDownVideoLoad(int position) {
        // True when the position is within five of the end, loading is enabled and the adapter is
        // not loading. Example: with 20 videos, index 15 equals 20 - 5 and loads, while index 14
        // does not.
        if(mDownVideoLoadEnable && position >= mVideoList.size()-5 && mAdapter!=null && !mAdapter.isLoading()){
            return true;
        }else{
            return false;
        }
    }

    private boolean shouldScrollUpVideoLoad(int position){
        // Mirrors the down check at the head, where indexes 0 to 5 qualify. With any list size,
        // index 5 loads and index 6 does not.
        if(mUpVideoLoadEnabled && position<=5 && mAdapter!=null && !mAdapter.isLoading()){
            return true;
        }else{
            return false;
        }
    }

    public void setScrollDownVideoLoadHandler(ShortVideoAdapter.IScrollDownVideoLoadHandler scrollDownVideoLoadHandler) {
        mAdapter.setScrollDownVideoLoadHandler(scrollDownVideoLoadHandler);
    }

    public void setScrollUpVideoLoadHandler(ShortVideoAdapter.IScrollUpVideoLoadHandler scrollUpVideoLoadHandler) {
        mAdapter.setScrollUpVideoLoadHandler(scrollUpVideoLoadHandler);
    }

    /**
     * 为播放器切分视频提供数据
     * @param currentPosition 当前视频的位置
     * @param maxLen 最大Player数量
     */
    private List<Video> initVideoList(int currentPosition,int maxLen) {
        //定义左右边界；将当前位置夹到数据集的中间位置，将逻辑和列表视图的所见位置分离
        int start = currentPosition - 1;
        // Pulls the window back so it never runs past the end. Example: with 10 videos and index
        // 9, start is 8; since 8 + 3 > 10, start becomes 7 and the window is 7, 8, 9.
        if (start + maxLen > mVideoList.size()) start = mVideoList.size() - maxLen;
        // Index 0 gives start -1, which is clamped to 0 for a window of 0, 1, 2. With fewer videos
        // than maxLen, the start also drops below zero and is clamped the same way.
        if (start<0) start = 0;

        List<Video> videoList = new ArrayList<>();
        // Stops at the smaller of list size and maxLen. A two-video list gives only 0 and 1.
        for (int i = 0; i < mVideoList.size()&&i <maxLen; i++) {
            int position = start + i;
            videoList.add(mVideoList.get(position));
        }
        return videoList;
    }

    /**
     * 设置是否需要播放
     * @param enable
     */
    public void setVideoPlayEnabled(boolean enable){
        mVideoPlayEnabled = enable;
    }

    public void play() {
        if(mShortVideoLayout!=null) {
            // Only the current page's layout is started. After onDestroy this step is skipped, so
            // a later settle cannot restart playback.
            if (!mIsOnDestroy) mShortVideoLayout.startPlay();
        }
    }

    public void pause() {
        if(mShortVideoLayout!=null) mShortVideoLayout.pausePlay();
    }

    public void releasePlayer() {
        if(mShortVideoLayout!=null) mShortVideoLayout.stopPlay();

        // Runs even when no layout is bound yet, so the managed players are released either way.
        mPlayerManager.releasePlayer();
    }

    public void onDestroy() {
        mIsOnDestroy = true;
    }

    public VideoPlayInfo getVideoPlayInfoBean() {
        VideoPlayInfo info = null;
        // Returns null until a settle has set both a current video and a current player.
        if (mCurrentVideo != null && mCurrentPlayer != null) {
            return mCurrentPlayer.getVideoPlayInfoBean();
        }
        return info;
    }

    //---------------------------------ShortVideoLayout.IOnShortVideoClickListener 事件处理-------------------------------------

    @Override
    public void onUserClick(Video video, int position) {
        if(video==null) return;
        // The intent is built on the application context but started through the hosting activity.
        Intent intent = new Intent(IApplication.getInstance(), AnswerExpertInfoActivity.class);
        intent.putExtra("user_id",video.getUserID());
        mActivity.startActivity(intent);
    }

    @Override
    public void onAlbumClick(Video video, int position) {
        if(video==null) return;
        if(mShowVideoAlbumInfoHandler!=null){
            mShowVideoAlbumInfoHandler.showVideoAlbumInfo(video.getAlbumID(), video.getAlbumName(), video.getVideoID());
        }
    }

    @Override
    public void onSwitchOrientationClick(Video video, int position, float startTime) {
        if(video==null) return;
        Intent intent = new Intent(IApplication.getInstance(), FullScreenVideoPlayActivity.class);
        intent.putExtra("video", video);
        intent.putExtra("start_time", startTime);
        mActivity.startActivity(intent);
    }

    @Override
    public void onLikeClick(Video video, int position) {
        if(video==null) return;

        // The local like state and count change only inside onSuccess. On error nothing local
        // changes and a toast is shown.
        if(video.isLiked()){
            mVideoProvider.cancelLikeVideo(mActivity,video.getVideoID(), video.getAlbumID(), new IHttpCallBack() {
                @Override
                public void onSuccess(JSONObject result) throws Exception {
                    video.setLiked(false);
                    video.setLikeCount(video.getLikeCount()-1);
                    // Refreshes whichever layout is current when the response arrives, passing the
                    // position captured at click time.
                    if(mShortVideoLayout!=null) mShortVideoLayout.displayLikeAndCollectInfo(video, position);
                }

                @Override
                public void onError(int code, String error) {
                    ToastUtil.toastLongMessage("取消点赞失败");
                }
            });
        }else{
            mVideoProvider.likeVideo(mActivity, video.getVideoID(), video.getAlbumID(), new IHttpCallBack() {
                @Override
                public void onSuccess(JSONObject result) throws Exception {
                    video.setLiked(true);
                    video.setLikeCount(video.getLikeCount()+1);
                    if(mShortVideoLayout!=null) mShortVideoLayout.displayLikeAndCollectInfo(video, position);
                }

                @Override
                public void onError(int code, String error) {
                    ToastUtil.toastLongMessage("点赞失败");
                }
            });
        }
    }

    @Override
    public void onCollectClick(Video video, int position) {
        if(video==null) return;
        // Follows the same pattern as likes: the flag and count change only after the server call
        // succeeds.
        if(video.isCollected()){
            mVideoProvider.cancelCollectVideo(mActivity,video.getVideoID(), video.getAlbumID(), new IHttpCallBack() {
                @Override
                public void onSuccess(JSONObject result) throws Exception {
                    video.setCollected(false);
                    video.setCollectCount(video.getCollectCount()-1);
                    if(mShortVideoLayout!=null) mShortVideoLayout.displayLikeAndCollectInfo(video, position);
                }

                @Override
                public void onError(int code, String error) {
                    ToastUtil.toastLongMessage("取消收藏失败");
                }
            });
        }else{
            mVideoProvider.collectVideo(mActivity, video.getVideoID(), video.getAlbumID(), new IHttpCallBack() {
                @Override
                public void onSuccess(JSONObject result) throws Exception {
                    video.setCollected(true);
                    video.setCollectCount(video.getCollectCount()+1);
                    if(mShortVideoLayout!=null) mShortVideoLayout.displayLikeAndCollectInfo(video, position);
                }

                @Override
                public void onError(int code, String error) {
                    ToastUtil.toastLongMessage("收藏失败");
                }
            });
        }
    }

    @Override
    public void onLaunchSubscribeClick(Video video, int position) {
        if(video==null) return;
        if(mShowVideoAlbumInfoHandler!=null){
            mShowVideoAlbumInfoHandler.showVideoAlbumInfo(video.getAlbumID(), video.getAlbumName(), video.getVideoID());
        }
    }

    @Override
    public void onLaunchRenewVideoMembershipClick(Video video, int position) {
        // The video and position are not used here, and the renewal screen opens without extras.
        Intent intent = new Intent(IApplication.getInstance(), RenewVideoMembershipActivity.class);
        mActivity.startActivity(intent);
    }

    @Override
    public void onMsgClick(Video video, int position) {
        if(video==null) return;
        Intent intent = new Intent(IApplication.getInstance(), BrowseArticleGroupActivity.class);
        intent.putExtra("group_id", video.getGroupID());
        intent.putExtra("video_id", video.getVideoID());
        mActivity.startActivity(intent);
    }

    @Override
    public void onApproveClick(Video video, int position) {
        // A confirmation dialog is shown first. The review call is sent only when the confirm
        // action runs, with approval set to true and an empty note.
        mActivity.getPopActionDialog().show("确定此视频审核通过吗？", "确定", getResources().getColor(R.color.neg_red), () -> {
            mVideoProvider.reviewVideo(mActivity, video.getVideoID(), true, "", new IHttpCallBack() {
                @Override
                public void onSuccess(JSONObject result) throws Exception {
                    // The flag is marked reviewed locally, and the layout is refreshed only after
                    // the server accepts the approval.
                    video.setReviewed(true);
                    if(mShortVideoLayout!=null) mShortVideoLayout.checkReviewAuthStatus(video, position);
                    ToastUtil.toastLongMessage("已通过！");
                }

                @Override
                public void onError(int code, String error) {
                    ToastUtil.toastLongMessage("审核失败，"+error);
                }
            });
        });
    }

    @Override
    public void onRejectClick(Video video, int position) {
        Intent intent = new Intent(IApplication.getInstance(), RejectVideoActivity.class);
        intent.putExtra("video_id", video.getVideoID());
        // The result returns to the hosting activity under request code 32.
        mActivity.startActivityForResult(intent, 32);
    }

    public void checkReviewAuthStatus(long videoID, boolean status){
        if(mAdapter==null || mAdapter.getDataSource()==null) return;//避免空指针异常导致APP闪退
        List<Video> dataSource = mAdapter.getDataSource();
        // Only the first item with a matching ID is updated, and the layout is refreshed with that
        // item's index.
        for(int i=0;i<dataSource.size();i++){
            Video video = dataSource.get(i);
            if(video.getVideoID()==videoID){
                video.setReviewed(status);
                if(mShortVideoLayout!=null) mShortVideoLayout.checkReviewAuthStatus(video, i);
                return;
            }
        }
    }

    //------------------视频解锁时进行设置：以便后期快速切换时的权限检测逻辑展示其状态（而不是重新接口请求，或者查询缓存列表）--------------------

    public void onVideoMembershipRenewed(boolean alsoResume){
        List<Video> dataSource = mAdapter.getDataSource();
        if(dataSource==null) return;

        // Clears the expiry flag on every loaded video, including those not on screen.
        for(Video data:dataSource){
            data.setMembershipExpired(false);
        }

        //针对控件层一些特例情况
        if(mShortVideoLayout!=null){
            // Only the currently bound layout is refreshed. Other items pick up the cleared flag
            // when they are shown.
            mShortVideoLayout.updateSeekBarStopPointInfo();
            mShortVideoLayout.updateVideoAuthTipStatus();
            mShortVideoLayout.updateVideoPermitNavStatus();
            if(alsoResume){ //若需要支持重新播放
                mShortVideoLayout.startPlay();
            }
        }
    }

    /**
     * 视频订阅状态变更，进行回调
     * @param albumID
     * @param isSubscibed
     * @param alsoResume 是否需要重新播放
     */
    public void onVideoAlbumSubscribed(long albumID, boolean isSubscibed, boolean alsoResume) {
        //1-本地数据修改
        List<Video> videoList = mAdapter.getDataSource();
        if(videoList==null){return;}

        for(Video data:videoList){
            // Every loaded video of that album is updated, not only the current one.
            if(data.getAlbumID()==albumID){
                data.setAlbumSubscribed(isSubscibed);
            }
        }

        //2-针对控件层一些特例情况
        if(mShortVideoLayout!=null){
            Video currentVideo = mShortVideoLayout.getVideo();
            if(currentVideo!=null && currentVideo.getAlbumID() == albumID){//若订阅的专栏是当前视频所属专栏
                mShortVideoLayout.updateSeekBarStopPointInfo();
                mShortVideoLayout.updateVideoAuthTipStatus();
                mShortVideoLayout.updateVideoPermitNavStatus();
                // Playback resumes only when the album became subscribed and the caller asked for
                // it. Unsubscribing does not stop playback here.
                if(isSubscibed){
                    if(alsoResume){//若需要支持重新播放
                        mShortVideoLayout.startPlay();
                    }
                }
            }
        }
    }

    //设置专栏信息展示的处理接口
    public void setShowVideoAlbumInfoHandler(IShowVideoAlbumInfoHandler showVideoAlbumInfoHandler){
        this.mShowVideoAlbumInfoHandler = showVideoAlbumInfoHandler;
    }

    //使用代理接口模式进行当前视频切换状态的通知
    public void setOnVideoSwitchedListener(IOnVideoSwitchedListener onVideoSwitchedListener){
        this.mOnVideoSwitchedListener = onVideoSwitchedListener;
    }
    
    //-----------------------------------回调方法-------------------------------------
    // 视频切换监听接口
    public interface IOnVideoSwitchedListener{
        /**
         * Called on every settle with the current video and its index in mVideoList.
         */
        void onVideoSwitched(Video currentVideo,int currentPosition);
    }

    // 展示视频专栏信息代理接口
    public interface IShowVideoAlbumInfoHandler {
        /**
         * Receives album and video IDs from both the album click and the subscribe click.
         */
        void showVideoAlbumInfo(long albumID, String albumName, long videoID);
    }

}
