/*
 * Plays one video full screen in landscape. It takes the video and a start time from the launching
 * intent, hands both to a FullscreenPlayerLayout and starts playback at once. Two broadcast
 * receivers are registered in onCreate and unregistered in onDestroy. The public
 * onVideoMembershipRenewed and onVideoAlbumSubscribed pass membership and album-subscription
 * changes to the layout. Resume and pause go to the layout, and destroy stops it. When
 * mFinishUponRecycled is set, onCreate returns before registering or building anything, and
 * onDestroy skips straight to super, so registration and unregistration stay paired.
 */
package com.fenlavik.qaapp.video.play_fullscreen;

import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;

import androidx.core.content.ContextCompat;

import com.fenlavik.qaapp.R;
import com.fenlavik.qaapp.common.IActivity;
import com.fenlavik.qaapp.common.IActivityManager;
import com.fenlavik.qaapp.user.broadcast.RenewVideoMembershipReceiver;
import com.fenlavik.qaapp.video.base.Video;
import com.fenlavik.qaapp.video.broadcast.SubscribeVideoAlbumReceiver;
import com.fenlavik.qaapp.video.view_handle.VideoPlayInfo;

// 全屏播放视频
public class FullScreenVideoPlayActivity extends IActivity {

    @Override
    protected boolean isPortrait() {
        // Returning false makes initView give the player layout LANDSCAPE orientation.
        return false;
    }

    @Override
    protected boolean isDarkStatusBar() {
        return true;
    }

    private Video mVideo;
    /**
     * Start position passed to the layout with the video; it is 0 when the intent has no
     * "start_time" extra.
     */
    private float mStartTime;
    private FullscreenPlayerLayout mPlayerLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fullscreen_video_play);
        // On this early return no receivers are registered and no views are bound; onDestroy
        // checks the same flag so it does not unregister receivers that were never registered.
        if (mFinishUponRecycled) {
            return;
        }
        registerRenewVideoMembershipReceiver();
        registerSubscribeVideoAlbumReceiver();
        // Null when the intent has no "video" extra; the value is still passed to the layout, and
        // getVideoPlayInfoBean then returns null.
        mVideo = (Video) getIntent().getSerializableExtra("video");
        mStartTime = getIntent().getFloatExtra("start_time", 0F);
        initView();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void initView() {
        super.initView();
        mPlayerLayout = findViewById(R.id.player_layout);
        mPlayerLayout.setOrientation(isPortrait() ?
                VideoPlayerDef.Orientation.PORTRAIT : VideoPlayerDef.Orientation.LANDSCAPE);
        // 设置播放的视频和起始时间
        mPlayerLayout.setCloudVideo(mVideo, mStartTime);
        // 启动视频播放
        mPlayerLayout.startPlay();
    }

    // 获取视频播放信息
    public VideoPlayInfo getVideoPlayInfoBean() {
        // Returns null before initView has run or when no video was passed in.
        if (mVideo != null && mPlayerLayout != null) {
            return mPlayerLayout.getVideoPlayInfoBean();
        }
        return null;
    }

    // 更新视频会员激活状态
    public void onVideoMembershipRenewed() {
        // The layout is told whether this activity is the one IActivityManager reports as current,
        // so it can tell a foreground update from a background one.
        boolean currentActivity = IActivityManager.getInstance().getCurrentActivity() == this;
        // 通知播放布局更新会员状态信息
        mPlayerLayout.onVideoMembershipRenewed(currentActivity);
    }

    public void onVideoAlbumSubscribed(long videoAlbumID, boolean subscribe) {
        boolean currentActivity = IActivityManager.getInstance().getCurrentActivity() == this;
        mPlayerLayout.onVideoAlbumSubscribed(videoAlbumID, subscribe, currentActivity);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // 界面可见性改变后，要重置播放器可见性
        if (mPlayerLayout != null) {
            mPlayerLayout.onResume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // 界面可见性改变后，要重置播放器可见性
        if (mPlayerLayout != null) {
            mPlayerLayout.onPause();
        }
    }

    @Override
    protected void onDestroy() {
        if (mFinishUponRecycled) {
            super.onDestroy();
            return;
        }
        // Playback stops before the receivers are removed and before the base class tears down.
        if (mPlayerLayout != null) {
            mPlayerLayout.stop();
        }
        unregisterRenewVideoMembershipReceiver();
        unregisterSubscribeVideoAlbumReceiver();
        super.onDestroy();
    }

    private RenewVideoMembershipReceiver mRenewVideoMembershipReceiver;
    private void registerRenewVideoMembershipReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("VideoMembershipRenewed");
        mRenewVideoMembershipReceiver = new RenewVideoMembershipReceiver();
        // RECEIVER_NOT_EXPORTED means only broadcasts sent from inside this app reach the
        // receiver.
        ContextCompat.registerReceiver(this, mRenewVideoMembershipReceiver, intentFilter,
                ContextCompat.RECEIVER_NOT_EXPORTED);
    }
    private void unregisterRenewVideoMembershipReceiver() {
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered, which is why onDestroy calls this only on the path where onCreate registered
        // it.
        unregisterReceiver(mRenewVideoMembershipReceiver);
    }

    private SubscribeVideoAlbumReceiver mSubscribeVideoAlbumReceiver;
    private void registerSubscribeVideoAlbumReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("VideoAlbumSubscribed");
        mSubscribeVideoAlbumReceiver = new SubscribeVideoAlbumReceiver();
        ContextCompat.registerReceiver(this, mSubscribeVideoAlbumReceiver, intentFilter,
                ContextCompat.RECEIVER_NOT_EXPORTED);
    }
    private void unregisterSubscribeVideoAlbumReceiver() {
        unregisterReceiver(mSubscribeVideoAlbumReceiver);
    }
}
