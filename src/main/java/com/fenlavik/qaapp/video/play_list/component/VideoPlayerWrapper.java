/*
 * Wraps one TXVodPlayer for a short-video list, tracking its own play status in an enum and
 * resuming each video at a position shared by every wrapper. preStartPlay loads a video with
 * autoplay off. The player's PREPARED event then either marks it ready or, if resumePlay already
 * set mStartOnPrepare, seeks and resumes at once. Playback positions live in a static map keyed by
 * video ID, written through updatePlaybackTime under a shared lock and read back whenever playback
 * resumes. First-frame and progress events are forwarded to one optional listener.
 */
package com.fenlavik.qaapp.video.play_list.component;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.fenlavik.qaapp.utils.Constants;
import com.fenlavik.qaapp.video.base.Video;
import com.fenlavik.qaapp.video.view_handle.VideoPlayInfo;
import com.tencent.rtmp.ITXVodPlayListener;
import com.tencent.rtmp.TXLiveConstants;
import com.tencent.rtmp.TXPlayInfoParams;
import com.tencent.rtmp.TXPlayerGlobalSetting;
import com.tencent.rtmp.TXVodPlayConfig;
import com.tencent.rtmp.TXVodPlayer;
import com.tencent.rtmp.ui.TXCloudVideoView;

import java.util.HashMap;
import java.util.Map;

public class VideoPlayerWrapper implements ITXVodPlayListener {

    private final static String TAG = "HDVideoPlayerWrapper";

    //云点播 appId（占位值，需替换为实际值）
    private static final int VOD_APP_ID = 0;

    //所有短视频播放器共用记录播放记录的对象
    private static final Object sLock = new Object();
    /**
     * Position in seconds per video ID, created on the first updatePlaybackTime call and shared by
     * every instance.
     */
    private static Map<Long, Float> sPlaybackTimeMap;

    //当前Player对应视频信息
    private Video mVideo = null;
    /**
     * Stays -1 until a video is set; getVideoPlayInfoBean treats any value of 0 or below as no
     * video.
     */
    private long mVideoID = -1;
    private long mAlbumID = -1;

    //视频播放SDK
    private TXVodPlayer mVideoPlayer;
    private TXVodPlayConfig mVideoPlayConfig;
    //Player对应的播放参数
    private TXPlayInfoParams mVideoParams;
    //Player对应的播放状态
    private HDVideoStatus mVideoStatus;
    //标记是否在加载视频地址之后自动开始播放
    private boolean mStartOnPrepare;

    private IOnShortVideoPlayEventChangedListener mOnShortVideoPlayEventChangedListener;

    public static enum HDVideoStatus {
        HD_VIDEO_PLAYER_STATUS_UNLOAD,
        HD_VIDEO_PLAYER_STATUS_PREPARED,
        HD_VIDEO_PLAYER_STATUS_PLAYING,
        HD_VIDEO_PLAYER_STATUS_PAUSED,
        HD_VIDEO_PLAYER_STATUS_ENDED,
        HD_VIDEO_PLAYER_STATUS_STOPPED,
    }

    public interface IOnShortVideoPlayEventChangedListener {
        void onRcvFirstFrame();

        void onProgress(Bundle params);
    }

    public VideoPlayerWrapper(Context context) {

        mVideoPlayer = new TXVodPlayer(context);
        mVideoPlayer.setVodListener(this);
        mVideoPlayer.setRenderMode(TXLiveConstants.RENDER_MODE_FULL_FILL_SCREEN);

        mVideoPlayConfig = new TXVodPlayConfig();
        // A 100 ms interval delivers PLAY_EVT_PLAY_PROGRESS, and so onProgress, about ten times a
        // second.
        mVideoPlayConfig.setProgressInterval(100);
        mVideoPlayConfig.setSmoothSwitchBitrate(true);
        mVideoPlayConfig.setMaxBufferSize(5f);
        mVideoPlayer.setConfig(mVideoPlayConfig);

        // The cache folder is a global player setting, so it is only set when nothing has set one
        // yet.
        if (TXPlayerGlobalSetting.getCacheFolderPath() == null
                || TXPlayerGlobalSetting.getCacheFolderPath().isEmpty()) {
            TXPlayerGlobalSetting.setCacheFolderPath(Constants.VIDEO_CACHE_DIR);
        }
        TXPlayerGlobalSetting.setMaxCacheSize(500);
    }

    /**
     * Records the video and its IDs only.
     */
    public VideoPlayerWrapper(Video v){
        this.mVideo = v;
        this.mVideoID = v.getVideoID();
        this.mAlbumID = v.getAlbumID();
    }

    @Override
    public void onPlayEvent(TXVodPlayer player, int event, Bundle param) {
        switch (event) {
            case TXLiveConstants.PLAY_EVT_VOD_PLAY_PREPARED:
                // A PREPARED event does not lower a PLAYING status back to PREPARED.
                if (mVideoStatus != HDVideoStatus.HD_VIDEO_PLAYER_STATUS_PLAYING) {
                    playerStatusChanged(HDVideoStatus.HD_VIDEO_PLAYER_STATUS_PREPARED);
                }
                Log.i(TAG, "[onPlayEvent] , startOnPrepare，" + mStartOnPrepare + "，mVodPlayer "
                        + mVideoPlayer.hashCode() + ", mParams = " + mVideoParams);
                // A start was requested before loading finished: jump to the stored position (for
                // example 12.5 s), resume, then clear the flag so later PREPARED events do not
                // restart playback.
                if (mStartOnPrepare) {
                    mVideoPlayer.seek(getPlaybackTime());
                    mVideoPlayer.resume();
                    mStartOnPrepare = false;

                    playerStatusChanged(HDVideoStatus.HD_VIDEO_PLAYER_STATUS_PLAYING);
                    break;
                }
                break;
            case TXLiveConstants.PLAY_EVT_RCV_FIRST_I_FRAME:
                if (null != mOnShortVideoPlayEventChangedListener) {
                    mOnShortVideoPlayEventChangedListener.onRcvFirstFrame();
                }
                break;
            case TXLiveConstants.PLAY_EVT_PLAY_PROGRESS:
                if (null != mOnShortVideoPlayEventChangedListener) {
                    mOnShortVideoPlayEventChangedListener.onProgress(param);
                }
                break;
            case TXLiveConstants.PLAY_EVT_PLAY_END:
                playerStatusChanged(HDVideoStatus.HD_VIDEO_PLAYER_STATUS_ENDED);
                break;
        }
    }

    @Override
    public void onNetStatus(TXVodPlayer player, Bundle status) {

    }

    public void pausePlay() {
        mVideoPlayer.pause();

        playerStatusChanged(HDVideoStatus.HD_VIDEO_PLAYER_STATUS_PAUSED);
    }

    public void resumePlay() {
        Log.i(TAG, "[resumePlay] , startOnPrepare， " + mStartOnPrepare + " mVodPlayer " + mVideoPlayer.hashCode() + ", mParams = " + mVideoParams);
        // STOPPED means the source was stopped, so the saved params are started again with
        // autoplay on rather than resumed; this path does not seek to the stored position.
        if (mVideoStatus == HDVideoStatus.HD_VIDEO_PLAYER_STATUS_STOPPED) {
            mVideoPlayer.setAutoPlay(true);
            mVideoPlayer.startVodPlay(mVideoParams);
            playerStatusChanged(HDVideoStatus.HD_VIDEO_PLAYER_STATUS_PLAYING);
        } else {
            // The source is loaded, so playback continues from the stored position, or from 0 when
            // none is stored.
            if (mVideoStatus == HDVideoStatus.HD_VIDEO_PLAYER_STATUS_PREPARED ||
                    mVideoStatus == HDVideoStatus.HD_VIDEO_PLAYER_STATUS_PAUSED) {
                mVideoPlayer.seek(getPlaybackTime());
                mVideoPlayer.resume();
                playerStatusChanged(HDVideoStatus.HD_VIDEO_PLAYER_STATUS_PLAYING);
            } else {
                // Any other status (UNLOAD, PLAYING, ENDED) only flags a start for the next
                // PREPARED event.
                mStartOnPrepare = true;
            }
        }
    }

    /**
     * The choice between pausing and resuming follows the SDK's own isPlaying, not mVideoStatus.
     */
    public void seekTo(float time, boolean isPlay) {
        mVideoPlayer.seek(time);
        if (mVideoPlayer.isPlaying()) {
            if (!isPlay) {
                pausePlay();
            }
        } else {
            if (isPlay) {
                mVideoPlayer.resume();
                playerStatusChanged(HDVideoStatus.HD_VIDEO_PLAYER_STATUS_PLAYING);
            }
        }
    }

    public boolean isPlaying() {
        return mVideoPlayer.isPlaying();
    }

    /**
     * Stops only from PLAYING, so a paused or prepared player keeps its loaded source.
     */
    public void stopForPlaying() {
        if (mVideoStatus == HDVideoStatus.HD_VIDEO_PLAYER_STATUS_PLAYING) {
            mVideoPlayer.stopPlay(true);
            playerStatusChanged(HDVideoStatus.HD_VIDEO_PLAYER_STATUS_STOPPED);
        }
    }

    public void stopPlay() {
        mVideoPlayer.stopPlay(true);
        playerStatusChanged(HDVideoStatus.HD_VIDEO_PLAYER_STATUS_STOPPED);
    }

    public void setPlayerView(TXCloudVideoView videoView) {
        mVideoPlayer.setPlayerView(videoView);
    }

    /**
     * Resets status to UNLOAD and clears any pending start so a resume meant for the previous
     * video does not fire. The old playback is stopped before the new params start, and autoplay
     * is off, so the video only loads until resumePlay.
     */
    public void preStartPlay(Video v){
        mVideo = v;
        mVideoID = v.getVideoID();
        mAlbumID = v.getAlbumID();
        mVideoParams = new TXPlayInfoParams(VOD_APP_ID, v.getFileID(), v.getpSign());
        mVideoStatus = HDVideoStatus.HD_VIDEO_PLAYER_STATUS_UNLOAD;
        mStartOnPrepare = false;

        Log.i(TAG, "[preStartPlay] , startOnPrepare ，" + mStartOnPrepare + "， mVodPlayer "
                + mVideoPlayer.hashCode());

        mVideoPlayer.setLoop(true);
        mVideoPlayer.stopPlay(true);
        mVideoPlayer.setAutoPlay(false);
        mVideoPlayer.startVodPlay(mVideoParams);
    }

    /**
     * Only records and logs the status; the player itself is driven by the callers.
     */
    private void playerStatusChanged(HDVideoStatus status) {
        mVideoStatus = status;

        Log.i(TAG, " [playerStatusChanged] mVodPlayer" + mVideoPlayer.hashCode() + " mStatus " + mVideoStatus);
    }

    /**
     * Returns 0 when the map was never created or holds no entry for this video, so a first play
     * starts from the beginning.
     */
    private float getPlaybackTime() {
        float playbackTime;
        if (sPlaybackTimeMap == null) {
            return 0;
        }
        Float playbackTimeObj = sPlaybackTimeMap.get(mVideoID);
        if (playbackTimeObj == null) {
            return 0;
        } else {
            playbackTime = playbackTimeObj.floatValue();
        }
        return playbackTime;
    }

    public void updatePlaybackTime(int playbackTimeMs) {
        synchronized (sLock) {
            if (sPlaybackTimeMap == null) {
                sPlaybackTimeMap = new HashMap<>();
            }
            // Milliseconds become seconds, for example 12500 gives 12.5f; a later call for the
            // same ID overwrites the earlier value.
            sPlaybackTimeMap.put(mVideoID, playbackTimeMs / 1000f);
        }
    }

    public VideoPlayInfo getVideoPlayInfoBean() {
        // Returns null unless a video with a positive ID is set and the wrapper is in PLAYING
        // status.
        if (mVideo == null || mVideoID <= 0 || mVideoPlayer == null || mVideoStatus != HDVideoStatus.HD_VIDEO_PLAYER_STATUS_PLAYING) return null;
        VideoPlayInfo bean = new VideoPlayInfo();
        bean.videoID = mVideo.getVideoID();
        bean.albumID  = mVideo.getAlbumID();
        bean.albumPaid = mVideo.isAlbumPaid();
        bean.publisherID = mVideo.getUserID();
        // Start and end both take the current position cast to int (12.9 s gives 12), and both
        // timestamps are the same instant, so the bean is a snapshot taken when playback is
        // counted.
        bean.videoStart = bean.videoEnd = (int)mVideoPlayer.getCurrentPlaybackTime();
        bean.playStartMls = System.currentTimeMillis();
        bean.playEndMls = bean.playStartMls;
        return bean;
    }

    public void setOnShortVideoPlayEventChangedListener(IOnShortVideoPlayEventChangedListener onShortVideoPlayEventChangedListener) {
        this.mOnShortVideoPlayEventChangedListener = onShortVideoPlayEventChangedListener;
    }

    /**
     * Null until preStartPlay has run.
     */
    public TXPlayInfoParams getVideoParams() {
        return mVideoParams;
    }
}
