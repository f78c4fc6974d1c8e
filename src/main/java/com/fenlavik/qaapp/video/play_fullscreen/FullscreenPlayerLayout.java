/*
 * Shows one cloud video full screen on a Tencent VOD player, with title and control bars, a seek
 * bar and prompts that limit viewers without access to a trial window. setCloudVideo supplies the
 * video and start position and sizes the video view, and startPlay then opens the stream by file
 * ID and signature. Player callbacks arrive in onPlayEvent, which drives the state machine in
 * updatePlayerState and feeds updatePlayProgress, which refreshes the seek bar, time label and
 * access prompts. The flags mVideoPrepared, mNeedResumePlay and mNeedPausePlay hold the requested
 * action until the player reports it is prepared. setCloudVideo must run before startPlay and
 * before any method that reads mVideo.
 */
package com.fenlavik.qaapp.video.play_fullscreen;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenlavik.qaapp.R;
import com.fenlavik.qaapp.common.IActivity;
import com.fenlavik.qaapp.common.IApplication;
import com.fenlavik.qaapp.image.glide.GlideEngine;
import com.fenlavik.qaapp.user.finance.RenewVideoMembershipActivity;
import com.fenlavik.qaapp.utils.Constants;
import com.fenlavik.qaapp.video.base.Video;
import com.fenlavik.qaapp.video.base.VideoAlbum;
import com.fenlavik.qaapp.video.display_list.album.VideoAlbumDetailActivity;
import com.fenlavik.qaapp.video.play_list.component.VideoPlayerWrapper;
import com.fenlavik.qaapp.video.play_list.view.PointSeekBar;
import com.fenlavik.qaapp.video.view_handle.VideoPlayInfo;
import com.tencent.rtmp.ITXVodPlayListener;
import com.tencent.rtmp.TXLiveConstants;
import com.tencent.rtmp.TXPlayInfoParams;
import com.tencent.rtmp.TXPlayerGlobalSetting;
import com.tencent.rtmp.TXVodPlayConfig;
import com.tencent.rtmp.TXVodPlayer;
import com.tencent.rtmp.ui.TXCloudVideoView;

/**
 * Registers itself as both the seek bar's drag listener and the player's event listener, so user
 * drags and player events update the same fields.
 */
public class FullscreenPlayerLayout extends RelativeLayout implements PointSeekBar.IOnPointSeekBarProgressChangeListener, ITXVodPlayListener {

    private static final String TAG = "HDWindowPlayerLayout";

    // Tencent Cloud VOD application ID
    private static final int VOD_APP_ID = 0;

    /**
     * With AUTO_PLAY, startPlay turns on the player's auto-play. With MANUAL_PLAY, onResume and
     * onPause do nothing until the user has started playback from INIT.
     */
    public static final int PLAY_ACTION_AUTO_PLAY = 0;
    public static final int PLAY_ACTION_MANUAL_PLAY = 1;

    private IActivity mActivity;

    private RelativeLayout mVideoRl;
    private TXCloudVideoView mVideoView;
    private ImageView mCoverIv;
    private LinearLayout mTopLl;
    private TextView mTitleTv;
    private LinearLayout mBottomLl;
    private TextView mPlayTimeTv;
    private ImageView mBackIv;
    private ImageView mResumeIv;
    private ImageView mPauseIv;
    private PointSeekBar mSeekBar;
    private LinearLayout mAuthTipLl;
    private TextView mAuthTipTv;
    private ImageView mAuthTipIv;
    private RelativeLayout mPermitRl;
    private TextView mPermitNavTv;
    private Button mPermitNavBtn;
    private LinearLayout mPermitReplayLl;
    private LinearLayout mReplayLl;

    /**
     * Selects which icons updatePlayerState shows and which branch changeVideoPlayState and
     * manualPlay take.
     */
    private VideoPlayerDef.PlayerState mCurrentPlayState = VideoPlayerDef.PlayerState.INIT;
    private VideoPlayerDef.Orientation mOrientation = VideoPlayerDef.Orientation.LANDSCAPE;

    private TXVodPlayer mVodPlayer;
    private TXVodPlayConfig mVodPlayConfig;
    private Video mVideo;
    private VideoPlayerWrapper mVideoPlayerWrapper;

    /**
     * Defaults to manual play, so playback starts on a user tap rather than on attach.
     */
    private int mPlayAction = PLAY_ACTION_MANUAL_PLAY;
    /**
     * Set by the PREPARED event and cleared by resetPlayer or an error event. While it is false,
     * resumePlay only records intent and replay goes through startPlay.
     */
    private boolean mVideoPrepared;
    /**
     * Pending resume request that the PREPARED event honours when no pause is pending.
     */
    private boolean mNeedResumePlay;
    /**
     * Pending pause request. It takes priority over a resume in the PREPARED event and stops the
     * first-frame and play-begin events from switching to PLAYING.
     */
    private boolean mNeedPausePlay;
    /**
     * Playback position in seconds. Progress events store whole seconds, while pausePlay and seek
     * store fractions. It is compared with the video's allowed time in seconds.
     */
    private float mCurrentPlayTime;
    /**
     * Latest total duration in milliseconds from a progress event. It is only logged.
     */
    private int mDurationMS;

    private boolean mShowingOuterComponents = true;
    /**
     * Records whether the bars were already visible at ACTION_DOWN, so a tap on hidden bars only
     * reveals them and does not toggle playback.
     */
    private boolean mShowingOuterComponentsBeforeClick;
    private long mLastClickTime;
    /**
     * Delay of 5 seconds before the bars auto-hide after a touch, a resume or a finished seek
     * drag.
     */
    private long mHidePostDelayMS = 5 * 1000;

    /**
     * Each constructor runs initView before initVodPlayer because the player is bound to the video
     * view found in initView.
     */
    public FullscreenPlayerLayout(Context context) {
        super(context);
        initView(context);
        initVodPlayer(context);
    }

    public FullscreenPlayerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
        initVodPlayer(context);
    }

    public FullscreenPlayerLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
        initVodPlayer(context);
    }

    /**
     * The context is cast to IActivity, so the view can only be inflated inside an activity that
     * implements it. The access banner and the access overlay start hidden until a video is set.
     */
    private void initView(Context context) {
        mActivity = (IActivity) context;
        LayoutInflater.from(context).inflate(R.layout.layout_fullscreen_player, this);
        mVideoRl = (RelativeLayout) findViewById(R.id.video_rl);
        mVideoView = (TXCloudVideoView) findViewById(R.id.video_view);
        mCoverIv = (ImageView) findViewById(R.id.cover_iv);
        mTopLl = (LinearLayout) findViewById(R.id.top_ll);
        mTitleTv = (TextView) findViewById(R.id.title_tv);
        mBottomLl = (LinearLayout) findViewById(R.id.bottom_ll);
        mPlayTimeTv = (TextView) findViewById(R.id.play_time_tv);
        mBackIv = (ImageView) findViewById(R.id.back_iv);
        mBackIv.setOnClickListener(view -> mActivity.finish());
        mResumeIv = (ImageView) findViewById(R.id.resume_iv);
        mResumeIv.setOnClickListener(view -> changeVideoPlayState());
        mPauseIv = (ImageView) findViewById(R.id.pause_iv);
        mPauseIv.setOnClickListener(view -> changeVideoPlayState());
        mReplayLl = (LinearLayout) findViewById(R.id.replay_ll);
        mReplayLl.setOnClickListener(view -> manualPlay());
        mSeekBar = (PointSeekBar) findViewById(R.id.seek_bar);
        mSeekBar.setOnPointSeekBarProgressChangeListener(this);
        mAuthTipLl = (LinearLayout) findViewById(R.id.auth_tip_ll);
        mAuthTipLl.setOnClickListener(view -> getVideoPlayAuthorization());
        mAuthTipLl.setVisibility(View.GONE);
        mAuthTipTv = (TextView) findViewById(R.id.auth_tip_tv);
        mAuthTipIv = (ImageView) findViewById(R.id.auth_tip_iv);
        mPermitRl = (RelativeLayout) findViewById(R.id.permit_rl);
        mPermitRl.setVisibility(View.GONE);
        // Makes the overlay background partly see-through (180 of 255) so the paused frame stays
        // visible beneath it.
        mPermitRl.getBackground().setAlpha(180);
        mPermitNavBtn = (Button) findViewById(R.id.permit_nav_btn);
        mPermitNavBtn.setOnClickListener(view -> getVideoPlayAuthorization());
        mPermitReplayLl = (LinearLayout) findViewById(R.id.permit_replay_ll);
        // Replays from the start of the video and resumes, since position 0 always lies inside the
        // trial window.
        mPermitReplayLl.setOnClickListener(view -> seek(0, true));
        mPermitNavTv = (TextView) findViewById(R.id.permit_nav_tv);
    }

    /**
     * For a viewer without access, places a stop marker on the seek bar at the allowed time in
     * milliseconds, coloured by whether the album is paid. For example, an allowed time of 30 s
     * puts the marker at 30000. The marker is removed once the viewer has access.
     */
    private void updateSeekBarStopPointInfo() {
        if (!isVideoPlayAuthorized()) {
            int stopPointColor = mVideo.isAlbumPaid() ? getContext().getResources().getColor(R.color.paid_dark) : getContext().getResources().getColor(R.color.auth_dark);
            mSeekBar.enableStop(mVideo.getAllowedTime() * 1000, stopPointColor);
        } else {
            mSeekBar.disableStop();
        }
    }

    /**
     * Shows a banner with the trial length in seconds whenever the viewer lacks access, worded and
     * styled for subscribing to the album when it is paid, otherwise for renewing the membership.
     */
    private void updateVideoAuthTipStatus() {
        if (mAuthTipLl == null) {
            return;
        }
        if (isVideoPlayAuthorized()) {
            mAuthTipLl.setVisibility(View.GONE);
        } else {
            mAuthTipLl.setVisibility(View.VISIBLE);
            if (mVideo.isAlbumPaid()) {
                String str = "试看" + mVideo.getAllowedTime() + "秒，订阅视频合集可观看完整视频";
                mAuthTipTv.setText(str);
                mAuthTipTv.setTextColor(getResources().getColor(R.color.white));
                mAuthTipIv.setBackgroundResource(R.drawable.arrow_auth_paid);
                mAuthTipLl.setBackgroundResource(R.drawable.bg_auth_tip_paid);
            } else {
                String str = "试看" + mVideo.getAllowedTime() + "秒，续费视频会员可观看完整视频";
                mAuthTipTv.setText(str);
                mAuthTipTv.setTextColor(getResources().getColor(R.color.dark_text));
                mAuthTipIv.setBackgroundResource(R.drawable.arrow_auth_free);
                mAuthTipLl.setBackgroundResource(R.drawable.bg_auth_tip_free);
            }
        }
    }

    /**
     * Returns true only when the banner's visibility disagrees with the current access, so
     * progress ticks about every 100 ms rebuild the banner only when it actually changes.
     */
    private boolean shouldUpdateVideoAuthTipStatus() {
        if (mAuthTipLl == null) {
            return false;
        }
        if (isVideoPlayAuthorized() && mAuthTipLl.getVisibility() == View.VISIBLE) {
            return true;
        }
        if (!isVideoPlayAuthorized() && mAuthTipLl.getVisibility() == View.GONE) {
            return true;
        }
        return false;
    }

    /**
     * Shows the blocking overlay once the viewer is past the trial window without access. It also
     * forces both bars visible and cancels any pending auto-hide, so the back and seek controls
     * stay reachable while blocked.
     */
    private void updateVideoPermitNavStatus() {
        if (mPermitRl == null) {
            return;
        }
        if (isVideoPlayPermitted()) {
            mPermitRl.setVisibility(View.GONE);
        } else {
            mPermitRl.setVisibility(View.VISIBLE);
            if (mVideo.isAlbumPaid()) {
                mPermitNavTv.setText("订阅视频合集可观看完整视频");
                mPermitNavTv.setTextColor(getContext().getResources().getColor(R.color.white));
                mPermitNavBtn.setText("订阅视频合集");
                mPermitNavBtn.setTextColor(getContext().getResources().getColor(R.color.white));
                mPermitNavBtn.setBackgroundResource(R.drawable.bg_auth_nav_paid);
            } else {
                mPermitNavTv.setText("续费视频会员可观看完整视频");
                mPermitNavTv.setTextColor(getContext().getResources().getColor(R.color.white));
                mPermitNavBtn.setText("续费视频会员");
                mPermitNavBtn.setTextColor(getContext().getResources().getColor(R.color.auth_dark));
                mPermitNavBtn.setBackgroundResource(R.drawable.bg_auth_nav_free);
            }
            mTopLl.setVisibility(View.VISIBLE);
            mBottomLl.setVisibility(View.VISIBLE);
            if (mHideViewRunnable != null) {
                this.removeCallbacks(mHideViewRunnable);
            }
        }
    }

    /**
     * Same mismatch test as for the banner, applied to the overlay and the trial-aware permission
     * check.
     */
    private boolean shouldUpdateVideoPermitNavStatus() {
        if (mPermitRl == null) {
            return false;
        }
        if (isVideoPlayPermitted() && mPermitRl.getVisibility() == View.VISIBLE) {
            return true;
        }
        if (!isVideoPlayPermitted() && mPermitRl.getVisibility() == View.GONE) {
            return true;
        }
        return false;
    }

    /**
     * Grants full access to the video's own publisher. Otherwise a paid album requires a
     * subscription and a free one requires an unexpired membership. The trial window is ignored
     * here.
     */
    private boolean isVideoPlayAuthorized() {
        if (mVideo.getUserID() == mActivity.getSelf().getUserID()) {
            return true;
        }
        if (mVideo.isAlbumPaid()) {
            return mVideo.isAlbumSubscribed();
        } else {
            return !mVideo.isMembershipExpired();
        }
    }

    /**
     * Same as the access check, but it also permits any position before the allowed time, using
     * the stored position in seconds. With an allowed time of 30, a position of 29.9 passes, while
     * 30.0 falls through to the access check.
     */
    private boolean isVideoPlayPermitted() {
        if (mVideo.getUserID() == mActivity.getSelf().getUserID()) {
            return true;
        }
        if (mCurrentPlayTime < mVideo.getAllowedTime()) {
            return true;
        }
        if (mVideo.isAlbumPaid()) {
            return mVideo.isAlbumSubscribed();
        } else {
            return !mVideo.isMembershipExpired();
        }
    }

    /**
     * Millisecond variant for positions not yet stored, such as a progress event or a seek-bar
     * drop. An allowed time of 30 gives a threshold of 30000 ms.
     */
    private boolean isVideoPlayPermitted(int playTimeMS) {
        if (mVideo.getUserID() == mActivity.getSelf().getUserID()) {
            return true;
        }
        if (playTimeMS < mVideo.getAllowedTime() * 1000) {
            return true;
        }
        if (mVideo.isAlbumPaid()) {
            return mVideo.isAlbumSubscribed();
        } else {
            return !mVideo.isMembershipExpired();
        }
    }

    /**
     * The start time is the stored position, which is still 0 during construction. The cache
     * folder is a global player setting, so it is only filled in when no folder has been set.
     */
    private void initVodPlayer(Context context) {
        mVodPlayer = new TXVodPlayer(context);
        mVodPlayer.setPlayerView(mVideoView);
        mVodPlayer.setStartTime(mCurrentPlayTime);
        mVodPlayer.setRenderMode(TXLiveConstants.RENDER_MODE_FULL_FILL_SCREEN);
        mVodPlayer.setVodListener(this);
        if (TXPlayerGlobalSetting.getCacheFolderPath() == null || TXPlayerGlobalSetting.getCacheFolderPath().isEmpty()) {
            TXPlayerGlobalSetting.setCacheFolderPath(Constants.VIDEO_CACHE_DIR);
        }
        TXPlayerGlobalSetting.setMaxCacheSize(500);
    }

    /**
     * Stores the orientation and replaces the player config with a fresh one. The config sets
     * progress events every 100 ms, which is the rate at which updatePlayProgress runs, and turns
     * on smooth bitrate switching.
     */
    public void setOrientation(VideoPlayerDef.Orientation orientation) {
        mOrientation = orientation;
        mVodPlayConfig = new TXVodPlayConfig();
        mVodPlayConfig.setProgressInterval(100);
        mVodPlayConfig.setSmoothSwitchBitrate(true);
        mVodPlayer.setConfig(mVodPlayConfig);
    }

    /**
     * Keeps the caller's position in seconds and builds a new wrapper around the video, which the
     * progress and seek code update.
     */
    public void setCloudVideo(Video video, float currentPlayTime) {
        mVideo = video;
        mVideoPlayerWrapper = new VideoPlayerWrapper(mVideo);
        mCurrentPlayTime = currentPlayTime;
        if (mVideoRl != null) {
            // Deferred with post so the container has been measured. Before layout, the measured
            // sizes would be zero.
            mVideoRl.post(() -> {
                int videoRlWidth = mVideoRl.getMeasuredWidth();
                int videoRlHeight = mVideoRl.getMeasuredHeight();
                // Compares aspect ratios by cross-multiplying instead of dividing. A 1920x1080
                // video in a 1600x1000 container gives 1920000 > 1728000, so the view fills the
                // width at 1600*1080/1920 = 900 px tall. In a 2000x1000 container, 1920000 <
                // 2160000, so it fills the height at 1000*1920/1080 = 1777 px wide.
                if (video.getWidth() * videoRlHeight > video.getHeight() * videoRlWidth) {
                    //视频较宽
                    int videoHeight = (int) (videoRlWidth * video.getHeight() * 1f / video.getWidth());
                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mVideoView.getLayoutParams();
                    layoutParams.width = RelativeLayout.LayoutParams.MATCH_PARENT;
                    layoutParams.height = videoHeight;
                    mVideoView.setLayoutParams(layoutParams);
                } else {
                    //视频较窄
                    int videoWidth = (int) (videoRlHeight * video.getWidth() * 1f / video.getHeight());
                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mVideoView.getLayoutParams();
                    layoutParams.width = videoWidth;
                    layoutParams.height = RelativeLayout.LayoutParams.MATCH_PARENT;
                    mVideoView.setLayoutParams(layoutParams);
                }
            });
        }
        mTitleTv.setText(mVideo.getVideoName());
        GlideEngine.loadVideoCover(mCoverIv, mVideo.getCoverUrl());
        // Refreshes the marker, banner and overlay for the new video and position before any
        // playback begins.
        updateSeekBarStopPointInfo();
        updateVideoAuthTipStatus();
        updateVideoPermitNavStatus();
    }

    /**
     * Seeks to the stored position before opening the stream. mNeedResumePlay makes the PREPARED
     * event resume playback even when auto-play is off. The listener is set again because
     * resetPlayer removes it.
     */
    public void startPlay() {
        if (mVodPlayer == null || mVideo == null) {
            return;
        }
        mVodPlayer.setAutoPlay(mPlayAction == PLAY_ACTION_AUTO_PLAY);
        mVodPlayer.seek(mCurrentPlayTime);
        mNeedResumePlay = true;
        TXPlayInfoParams playInfoParams = new TXPlayInfoParams(VOD_APP_ID, mVideo.getFileID(), mVideo.getpSign());
        mVodPlayer.setVodListener(this);
        mVodPlayer.startVodPlay(playInfoParams);
    }

    /**
     * Ignored in manual mode before the first play. Otherwise playback resumes only while the
     * stored position is permitted, so a blocked video stays paused when the activity returns.
     */
    public void onResume() {
        if (mCurrentPlayState == VideoPlayerDef.PlayerState.INIT && mPlayAction == PLAY_ACTION_MANUAL_PLAY) {
            return;
        }
        if (isVideoPlayPermitted()) {
            resumePlay();
        }
    }

    /**
     * Always seeks back to the stored position first. If the player is not prepared yet, only the
     * intent is recorded and the PREPARED event calls this again.
     */
    public void resumePlay() {
        mNeedResumePlay = true;
        mVodPlayer.seek(mCurrentPlayTime);
        if (mVideoPrepared) {
            mVodPlayer.resume();
            this.updatePlayerState(VideoPlayerDef.PlayerState.PLAYING);
            this.postDelayed(mHideViewRunnable, mHidePostDelayMS);
        }
    }

    /**
     * Clears any pending pause so the user's request wins. In INIT, manual mode opens the stream
     * and auto mode resumes if permitted. PAUSE resumes if permitted, and END or ERROR restarts
     * from zero through replay. LOADING and PLAYING are left alone.
     */
    private void manualPlay() {
        mNeedPausePlay = false;
        if (mCurrentPlayState == VideoPlayerDef.PlayerState.INIT) {
            if (mPlayAction == PLAY_ACTION_MANUAL_PLAY) {
                startPlay();
            } else if (isVideoPlayPermitted()) {
                resumePlay();
            }
        } else if (mCurrentPlayState == VideoPlayerDef.PlayerState.PAUSE) {
            if (isVideoPlayPermitted()) {
                resumePlay();
            }
        } else if (mCurrentPlayState == VideoPlayerDef.PlayerState.END || mCurrentPlayState == VideoPlayerDef.PlayerState.ERROR) {
            replay();
        }
    }

    /**
     * Applies the same manual-mode guard as onResume, then pauses.
     */
    public void onPause() {
        if (mCurrentPlayState == VideoPlayerDef.PlayerState.INIT && mPlayAction == PLAY_ACTION_MANUAL_PLAY) {
            return;
        }
        pausePlay();
    }

    /**
     * Saves the current position before pausing so the next resumePlay seeks back to it. The
     * pending-pause flag stops later PREPARED or PLAY_BEGIN events from restarting playback.
     */
    public void pausePlay() {
        mNeedPausePlay = true;
        mCurrentPlayTime = mVodPlayer.getCurrentPlaybackTime();
        mVodPlayer.pause();
        updatePlayerState(VideoPlayerDef.PlayerState.PAUSE);
    }

    /**
     * Clears the pending resume so a PREPARED event arriving later does not start playback. It
     * pauses only while loading or playing.
     */
    public void manualPause() {
        mNeedResumePlay = false;
        if (mCurrentPlayState == VideoPlayerDef.PlayerState.LOADING || mCurrentPlayState == VideoPlayerDef.PlayerState.PLAYING) {
            pausePlay();
        }
    }

    /**
     * Rewinds the stored position to 0 and shows the bars. If the player is still prepared, it
     * seeks and resumes; after an error or reset, it opens the stream again.
     */
    public void replay() {
        mCurrentPlayTime = 0;
        showOuterComponents();
        if (mVideoPrepared) {
            resumePlay();
        } else {
            startPlay();
        }
    }

    /**
     * Stops and leaves the END state, which shows the replay button.
     */
    public void stop() {
        resetPlayer();
        updatePlayerState(VideoPlayerDef.PlayerState.END);
    }

    /**
     * Stops and returns to INIT, so the manual-mode guards in onResume and onPause apply again.
     */
    public void reset() {
        resetPlayer();
        updatePlayerState(VideoPlayerDef.PlayerState.INIT);
    }

    /**
     * Removes the listener before stopping so no further events reach this view, and clears every
     * pending intent and the stored position.
     */
    private void resetPlayer() {
        mVideoPrepared = false;
        mNeedResumePlay = false;
        mNeedPausePlay = false;
        mCurrentPlayTime = 0f;
        if (mVodPlayer != null) {
            mVodPlayer.setVodListener(null);
            mVodPlayer.stopPlay(false);
        }
    }

    /**
     * Toggles playback: the idle, paused, ended and error states play, while loading and playing
     * pause.
     */
    private void changeVideoPlayState() {
        switch (mCurrentPlayState) {
            case INIT:
            case PAUSE:
            case END:
            case ERROR:
                manualPlay();
                break;
            case LOADING:
            case PLAYING:
                manualPause();
                break;
            default:
                break;
        }
    }

    /**
     * Reads the position in seconds and milliseconds, the duration and the buffered length from a
     * progress event. Events with zero duration are ignored, which keeps the seek bar's maximum
     * from becoming zero.
     */
    public void updatePlayProgress(Bundle param) {
        int currentPlayTime = param.getInt(TXLiveConstants.EVT_PLAY_PROGRESS);
        int playTimeMS = param.getInt(TXLiveConstants.EVT_PLAY_PROGRESS_MS);
        int durationMS = param.getInt(TXLiveConstants.EVT_PLAY_DURATION_MS);
        int playableMS = param.getInt(TXLiveConstants.EVT_PLAYABLE_DURATION_MS);
        if (durationMS == 0) {
            return;
        }
        // Clamps a position beyond the trial window to the allowed time. With an allowed time of
        // 30 s and an event at 31200 ms, the seek bar and label show 30000 ms and the stored
        // position becomes 30.
        if (!isVideoPlayPermitted(playTimeMS) && mVideo != null) {
            currentPlayTime = mVideo.getAllowedTime();
            playTimeMS = mVideo.getAllowedTime() * 1000;
        }
        // Stores whole seconds, so fractions are dropped until the next pause or seek.
        mCurrentPlayTime = currentPlayTime;
        if (mVideoPlayerWrapper != null) {
            mVideoPlayerWrapper.updatePlaybackTime(playTimeMS);
        }
        mDurationMS = durationMS;
        mSeekBar.setMaxProgress(durationMS);
        mSeekBar.setProgress(playTimeMS);
        mSeekBar.setSecondaryProgress(playableMS);
        setPlayTime(playTimeMS, durationMS);
        updateSeekBarStopPointInfo();
        // Rebuilds the banner and overlay only when their visibility no longer matches access.
        if (shouldUpdateVideoAuthTipStatus()) {
            updateVideoAuthTipStatus();
        }
        if (shouldUpdateVideoPermitNavStatus()) {
            updateVideoPermitNavStatus();
        }
        // After clamping, the stored position equals the allowed time, so the trial clause fails
        // and an unpaid viewer is paused at the limit.
        if (mCurrentPlayState == VideoPlayerDef.PlayerState.PLAYING && !isVideoPlayPermitted()) {
            pausePlay();
        }
    }

    /**
     * Formats "mm:ss / mm:ss" with two-digit padding. Minutes are not capped at 60, so 75 minutes
     * prints "75:00". For example, 65432 ms of 600000 ms gives 65 s, which is 1 min 5 s, and 600
     * s, which is 10 min, producing "01:05 / 10:00".
     */
    public void setPlayTime(int playTimeMS, int durationMS) {
        int playTime = playTimeMS / 1000;
        int duration = durationMS / 1000;
        StringBuilder stringBuilder = new StringBuilder();
        int minute = playTime / 60;
        if (minute >= 10) {
            stringBuilder.append(minute);
        } else {
            stringBuilder.append(0).append(minute);
        }
        stringBuilder.append(":");
        int second = playTime - 60 * minute;
        if (second >= 10) {
            stringBuilder.append(second);
        } else {
            stringBuilder.append(0).append(second);
        }
        stringBuilder.append(" / ");
        // Marks where the duration starts, so the position and the separator are coloured white
        // and the duration gray.
        int durationIndex = stringBuilder.length();
        minute = duration / 60;
        if (minute >= 10) {
            stringBuilder.append(minute);
        } else {
            stringBuilder.append(0).append(minute);
        }
        stringBuilder.append(":");
        second = duration - 60 * minute;
        if (second >= 10) {
            stringBuilder.append(second);
        } else {
            stringBuilder.append(0).append(second);
        }
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(stringBuilder);
        ForegroundColorSpan playTimeSpan = new ForegroundColorSpan(Color.WHITE);
        spannableStringBuilder.setSpan(playTimeSpan, 0, durationIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        ForegroundColorSpan durationSpan = new ForegroundColorSpan(Color.GRAY);
        spannableStringBuilder.setSpan(durationSpan, durationIndex, stringBuilder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        mPlayTimeTv.setText(spannableStringBuilder);
    }

    /**
     * Touch down shows the bars and cancels the pending hide, and touch up schedules the hide
     * again. A tap shorter than 300 ms toggles playback only if the bars were already visible when
     * it began. The method returns true so that ACTION_UP is delivered.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            mLastClickTime = System.currentTimeMillis();
            mShowingOuterComponentsBeforeClick = mShowingOuterComponents;
            showOuterComponents();
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            this.postDelayed(mHideViewRunnable, mHidePostDelayMS);
            if (System.currentTimeMillis() - mLastClickTime < 300 && mShowingOuterComponentsBeforeClick) {
                changeVideoPlayState();
            }
        }
        return true;
    }

    /**
     * Instance field initializers run before the constructor body, so this runnable exists before
     * any method that posts or removes it.
     */
    private final Runnable mHideViewRunnable = this::hideOuterComponents;

    public void showOuterComponents() {
        mShowingOuterComponents = true;
        mTopLl.setVisibility(View.VISIBLE);
        mBottomLl.setVisibility(View.VISIBLE);
        if (mHideViewRunnable != null) {
            this.removeCallbacks(mHideViewRunnable);
        }
    }

    /**
     * Hides the bars only while playing, so a paused, ended or failed player keeps its controls
     * visible even after the delayed hide fires.
     */
    public void hideOuterComponents() {
        if (mCurrentPlayState == VideoPlayerDef.PlayerState.PLAYING) {
            mShowingOuterComponents = false;
            mTopLl.setVisibility(View.GONE);
            mBottomLl.setVisibility(View.GONE);
        }
    }

    @Override
    public void onPlayEvent(TXVodPlayer txVodPlayer, int event, Bundle param) {
        if (event != TXLiveConstants.PLAY_EVT_PLAY_PROGRESS) {
            Log.i(TAG, "TXVodPlayer onPlayEvent event: " + event + ", " + param.getString(TXLiveConstants.EVT_MSG));
        }
        switch (event) {
            case TXLiveConstants.PLAY_EVT_VOD_PLAY_PREPARED:
                Log.i(TAG, "PLAY_EVT_VOD_PLAY_PREPARED：mDurationMS = " + mDurationMS);
                mVideoPrepared = true;
                // A pending pause outranks a pending resume once the player is prepared.
                if (mNeedPausePlay) {
                    pausePlay();
                } else if (mNeedResumePlay) {
                    resumePlay();
                }
                break;
            case TXLiveConstants.PLAY_EVT_GET_PLAYINFO_SUCC:
                Log.i(TAG, "PLAY_EVT_GET_PLAYINFO_SUCC：mDurationMS = " + mDurationMS);
                break;
            case TXLiveConstants.PLAY_EVT_RCV_FIRST_I_FRAME:
                Log.i(TAG, "PLAY_EVT_RCV_FIRST_I_FRAME：mDurationMS = " + mDurationMS);
                if (mNeedPausePlay) {
                    // Leaves the state unchanged when a pause is pending, so the pause icon does
                    // not appear on a paused player.
                    return;
                }
                updatePlayerState(VideoPlayerDef.PlayerState.PLAYING);
                break;
            case TXLiveConstants.PLAY_EVT_PLAY_BEGIN:
                Log.i(TAG, "PLAY_EVT_PLAY_BEGIN：" + mDurationMS);
                if (mNeedPausePlay) {
                    pausePlay();
                } else {
                    updatePlayerState(VideoPlayerDef.PlayerState.PLAYING);
                }
                break;
            case TXLiveConstants.PLAY_EVT_PLAY_PROGRESS:
                updatePlayProgress(param);
                break;
            case TXLiveConstants.PLAY_EVT_PLAY_LOADING:
                Log.i(TAG, "PLAY_EVT_PLAY_LOADING");
                // Buffering does not override PAUSE, so a seek while paused keeps the play icon.
                if (mCurrentPlayState != VideoPlayerDef.PlayerState.PAUSE) {
                    updatePlayerState(VideoPlayerDef.PlayerState.LOADING);
                }
                break;
            case TXLiveConstants.PLAY_EVT_PLAY_END:
                Log.i(TAG, "PLAY_EVT_PLAY_END");
                showOuterComponents();
                updatePlayerState(VideoPlayerDef.PlayerState.END);
                break;
            default:
                break;
        }
        // Negative event codes are treated as errors. The player is stopped and marked unprepared,
        // so a later replay reopens the stream through startPlay.
        if (event < 0) {
            mVodPlayer.stopPlay(true);
            mVideoPrepared = false;
            showOuterComponents();
            updatePlayerState(VideoPlayerDef.PlayerState.ERROR);
        }
    }

    @Override
    public void onNetStatus(TXVodPlayer txVodPlayer, Bundle bundle) {
    }

    /**
     * Maps each state to the icon and button visibility. The cover image is hidden in every state.
     */
    private void updatePlayerState(VideoPlayerDef.PlayerState playState) {
        mCurrentPlayState = playState;
        switch (mCurrentPlayState) {
            case INIT:
                mPauseIv.setBackgroundResource(R.drawable.video_play);
                mResumeIv.setVisibility(View.GONE);
                mReplayLl.setVisibility(View.GONE);
                mCoverIv.setVisibility(View.GONE);
                break;
            case LOADING:
            case PLAYING:
                mPauseIv.setBackgroundResource(R.drawable.video_pause);
                mResumeIv.setVisibility(View.GONE);
                mReplayLl.setVisibility(View.GONE);
                mCoverIv.setVisibility(View.GONE);
                break;
            case PAUSE:
            case ERROR:
                mPauseIv.setBackgroundResource(R.drawable.video_play);
                mResumeIv.setVisibility(View.VISIBLE);
                mReplayLl.setVisibility(View.GONE);
                mCoverIv.setVisibility(View.GONE);
                break;
            case END:
                mPauseIv.setBackgroundResource(R.drawable.video_play);
                mResumeIv.setVisibility(View.GONE);
                mReplayLl.setVisibility(View.VISIBLE);
                mCoverIv.setVisibility(View.GONE);
                break;
            default:
                break;
        }
    }

    @Override
    public void onProgressChanged(PointSeekBar seekBar, int progress, boolean fromUser) {
        if (mPlayTimeTv != null) {
            setPlayTime(progress, seekBar.getMaxProgress());
        }
    }

    @Override
    public void onStartTrackingTouch(PointSeekBar seekBar) {
        // Cancels the auto-hide while the user drags so the bars stay visible.
        this.removeCallbacks(mHideViewRunnable);
    }

    @Override
    public void onStopTrackingTouch(PointSeekBar seekBar) {
        int progress = seekBar.getCurrentProgress();
        int max = seekBar.getMaxProgress();
        if (progress >= 0 && progress <= max) {
            boolean permitted = isVideoPlayPermitted(progress);
            seek(permitted ? progress : (mVideo.getAllowedTime() * 1000), permitted);
            if (permitted) {
                mResumeIv.setVisibility(View.GONE);
            }
            mReplayLl.setVisibility(View.GONE);
        }
        this.postDelayed(mHideViewRunnable, mHidePostDelayMS);
    }

    /**
     * Converts milliseconds to fractional seconds, for example 45500 to 45.5. A playing video is
     * paused when no resume is requested, and a paused or ended video is resumed when one is
     * requested.
     */
    public void seek(int progressMS, boolean resume) {
        if (mVodPlayer == null) {
            return;
        }
        mCurrentPlayTime = progressMS / 1000f;
        mVodPlayer.seek(mCurrentPlayTime);
        mVideoPlayerWrapper.updatePlaybackTime(progressMS);
        if (mCurrentPlayState == VideoPlayerDef.PlayerState.PLAYING) {
            if (!resume) {
                mNeedResumePlay = false;
                pausePlay();
            }
        } else if (mCurrentPlayState == VideoPlayerDef.PlayerState.PAUSE || mCurrentPlayState == VideoPlayerDef.PlayerState.END) {
            if (resume) {
                mNeedPausePlay = false;
                resumePlay();
            }
        }
        updateVideoAuthTipStatus();
        updateVideoPermitNavStatus();
        // Applies the target position to the seek bar and label again 300 ms later, overwriting
        // whatever progress events posted in between.
        postDelayed(() -> {
            mSeekBar.setProgress(progressMS);
            setPlayTime(progressMS, mSeekBar.getMaxProgress());
        }, 300);
    }

    /**
     * A paid album opens its detail page with the album ID and a minimal album object carrying the
     * ID and name. Otherwise the viewer is sent to membership renewal. The intents are built on
     * the application context but started through the host activity.
     */
    public void getVideoPlayAuthorization() {
        if (mVideo.isAlbumPaid()) {
            VideoAlbum videoAlbum = new VideoAlbum();
            videoAlbum.setAlbumID(mVideo.getAlbumID());
            videoAlbum.setAlbumName(mVideo.getAlbumName());
            Intent intent = new Intent(IApplication.getInstance(), VideoAlbumDetailActivity.class);
            intent.putExtra("album_id", mVideo.getAlbumID());
            intent.putExtra("album", videoAlbum);
            mActivity.startActivity(intent);
        } else {
            Intent intent = new Intent(IApplication.getInstance(), RenewVideoMembershipActivity.class);
            mActivity.startActivity(intent);
        }
    }

    /**
     * Marks the membership as active and refreshes the marker, banner and overlay. It resumes only
     * on request, clearing any pending pause first.
     */
    public void onVideoMembershipRenewed(boolean autoResume) {
        mVideo.setMembershipExpired(false);
        updateSeekBarStopPointInfo();
        updateVideoAuthTipStatus();
        updateVideoPermitNavStatus();
        if (autoResume) {
            mNeedPausePlay = false;
            resumePlay();
        }
    }

    /**
     * Ignores events for other albums. It resumes only when the album is now subscribed and a
     * resume was requested.
     */
    public void onVideoAlbumSubscribed(long albumID, boolean isSubscribed, boolean autoResume) {
        if (mVideo.getAlbumID() == albumID) {
            mVideo.setAlbumSubscribed(isSubscribed);
            updateSeekBarStopPointInfo();
            updateVideoAuthTipStatus();
            updateVideoPermitNavStatus();
            if (isSubscribed && autoResume) {
                mNeedPausePlay = false;
                resumePlay();
            }
        }
    }

    /**
     * Returns a snapshot only while playing, otherwise null. The start and end positions are both
     * the current position in whole seconds, and the two timestamps are both the current time, so
     * the caller must extend the end values itself.
     */
    public VideoPlayInfo getVideoPlayInfoBean() {
        if (mVideo != null && mVodPlayer != null && mCurrentPlayState == VideoPlayerDef.PlayerState.PLAYING) {
            VideoPlayInfo bean = new VideoPlayInfo();
            bean.videoID = mVideo.getVideoID();
            bean.albumID = mVideo.getAlbumID();
            bean.albumPaid = mVideo.isAlbumPaid();
            bean.publisherID = mVideo.getUserID();
            bean.videoStart = (int) mVodPlayer.getCurrentPlaybackTime();
            bean.videoEnd = bean.videoStart;
            bean.playStartMls = System.currentTimeMillis();
            bean.playEndMls = bean.playStartMls;
            bean.pageInfo = "全屏";
            return bean;
        } else {
            return null;
        }
    }
}
