// Stand-in for the Tencent LiteAV player SDK (com.tencent.rtmp), not the SDK itself: it keeps the
// state it is given and reports the usual events through the listener on the main looper, but it
// loads and renders nothing. Every source plays as a silent stream whose length is the
// System property "qaapp.standin.vod.duration.ms" in milliseconds (60000 by default).
package com.tencent.rtmp;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.tencent.rtmp.ui.TXCloudVideoView;

/**
 * startVodPlay sends PLAY_EVT_PLAY_LOADING, PLAY_EVT_GET_PLAYINFO_SUCC and
 * PLAY_EVT_VOD_PLAY_PREPARED; playing (auto-play, or resume once prepared) sends
 * PLAY_EVT_RCV_FIRST_I_FRAME (once per source), PLAY_EVT_PLAY_BEGIN, then PLAY_EVT_PLAY_PROGRESS
 * every progress interval of play time, and PLAY_EVT_PLAY_END at the end unless looping. A source
 * without a file id gives PLAY_ERR_GET_PLAYINFO_FAIL.
 */
public class TXVodPlayer {

    private static final int DEFAULT_DURATION_MS = 60 * 1000;

    private static final int STATE_IDLE = 0;
    private static final int STATE_LOADING = 1;
    private static final int STATE_PREPARED = 2;

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    private ITXVodPlayListener mListener;
    private TXCloudVideoView mPlayerView;
    private TXVodPlayConfig mConfig;
    private TXPlayInfoParams mSource;
    private int mRenderMode;
    private float mStartTime;
    private boolean mAutoPlay = true;
    private boolean mLoop;

    private int mState = STATE_IDLE;
    private boolean mPlaying;
    private boolean mPlayWhenPrepared;
    private boolean mFirstFrameSent;
    private boolean mSeekedBeforeStart;
    private int mPositionMS;

    private final Runnable mProgressTick = this::onProgressTick;

    public TXVodPlayer(Context context) {
    }

    public void setVodListener(ITXVodPlayListener listener) {
        mListener = listener;
    }

    public void setPlayerView(TXCloudVideoView playerView) {
        mPlayerView = playerView;
    }

    public void setConfig(TXVodPlayConfig config) {
        mConfig = config;
    }

    public void setRenderMode(int renderMode) {
        mRenderMode = renderMode;
    }

    /**
     * Where the next source starts, in seconds, unless a seek comes before startVodPlay.
     */
    public void setStartTime(float startTimeSeconds) {
        mStartTime = startTimeSeconds;
    }

    public void setAutoPlay(boolean autoPlay) {
        mAutoPlay = autoPlay;
    }

    public void setLoop(boolean loop) {
        mLoop = loop;
    }

    public void startVodPlay(TXPlayInfoParams params) {
        mMainHandler.removeCallbacksAndMessages(null);
        mSource = params;
        mPlaying = false;
        mFirstFrameSent = false;
        mPlayWhenPrepared = mAutoPlay;
        if (!mSeekedBeforeStart) {
            mPositionMS = clampPosition((int) (mStartTime * 1000));
        }
        mSeekedBeforeStart = false;
        if (params == null || TextUtils.isEmpty(params.fileId)) {
            mState = STATE_IDLE;
            post(() -> deliver(TXLiveConstants.PLAY_ERR_GET_PLAYINFO_FAIL, message("no file id to play")));
            return;
        }
        mState = STATE_LOADING;
        post(() -> deliver(TXLiveConstants.PLAY_EVT_PLAY_LOADING, message("loading")));
        post(() -> deliver(TXLiveConstants.PLAY_EVT_GET_PLAYINFO_SUCC, message("play info of " + params.fileId)));
        post(() -> {
            mState = STATE_PREPARED;
            deliver(TXLiveConstants.PLAY_EVT_VOD_PLAY_PREPARED, message("prepared"));
            // The listener may have started (resume) or stopped the player meanwhile.
            if (mState == STATE_PREPARED && mPlayWhenPrepared && !mPlaying) {
                startPlaying();
            }
        });
    }

    /**
     * Stops and forgets the source's progress; a later startVodPlay loads a source again.
     */
    public void stopPlay(boolean clearLastFrame) {
        mMainHandler.removeCallbacksAndMessages(null);
        mState = STATE_IDLE;
        mPlaying = false;
        mPlayWhenPrepared = false;
        mFirstFrameSent = false;
        mSeekedBeforeStart = false;
        mPositionMS = 0;
    }

    public void pause() {
        mPlayWhenPrepared = false;
        if (mPlaying) {
            mPlaying = false;
            mMainHandler.removeCallbacks(mProgressTick);
        }
    }

    /**
     * Plays a prepared source from the current position; while it is still loading, it plays once
     * prepared. Without a source there is nothing to resume.
     */
    public void resume() {
        if (mState == STATE_LOADING) {
            mPlayWhenPrepared = true;
        } else if (mState == STATE_PREPARED && !mPlaying) {
            if (mPositionMS >= getDurationMS()) {
                mPositionMS = 0;
            }
            startPlaying();
        }
    }

    /**
     * Moves to a position in seconds, kept within the stream. Before startVodPlay the position is
     * carried into the next source.
     */
    public void seek(float timeSeconds) {
        mPositionMS = clampPosition((int) (timeSeconds * 1000));
        if (mState == STATE_IDLE) {
            mSeekedBeforeStart = true;
        }
    }

    public boolean isPlaying() {
        return mPlaying;
    }

    /**
     * The play position in seconds.
     */
    public float getCurrentPlaybackTime() {
        return mPositionMS / 1000f;
    }

    private void startPlaying() {
        mPlaying = true;
        mPlayWhenPrepared = false;
        mMainHandler.removeCallbacks(mProgressTick);
        if (!mFirstFrameSent) {
            mFirstFrameSent = true;
            post(() -> deliver(TXLiveConstants.PLAY_EVT_RCV_FIRST_I_FRAME, message("first frame")));
        }
        post(() -> {
            // A pause right after resume cancels the begin as well.
            if (mPlaying) {
                deliver(TXLiveConstants.PLAY_EVT_PLAY_BEGIN, message("play begin"));
                deliver(TXLiveConstants.PLAY_EVT_PLAY_PROGRESS, progress());
                mMainHandler.removeCallbacks(mProgressTick);
                mMainHandler.postDelayed(mProgressTick, getProgressIntervalMS());
            }
        });
    }

    private void onProgressTick() {
        if (!mPlaying) {
            return;
        }
        // With the default 500 ms interval and 60000 ms length, the 120th tick reaches the end.
        // That tick clamps the position to 60000 and sends PLAY_EVT_PLAY_END.
        int duration = getDurationMS();
        mPositionMS = Math.min(duration, mPositionMS + getProgressIntervalMS());
        deliver(TXLiveConstants.PLAY_EVT_PLAY_PROGRESS, progress());
        if (!mPlaying) {
            // The listener paused or stopped the player.
            return;
        }
        if (mPositionMS >= duration) {
            if (mLoop) {
                mPositionMS = 0;
            } else {
                mPlaying = false;
                deliver(TXLiveConstants.PLAY_EVT_PLAY_END, message("play end"));
                return;
            }
        }
        mMainHandler.postDelayed(mProgressTick, getProgressIntervalMS());
    }

    private Bundle progress() {
        int duration = getDurationMS();
        Bundle bundle = message("progress");
        bundle.putInt(TXLiveConstants.EVT_PLAY_PROGRESS, mPositionMS / 1000);
        bundle.putInt(TXLiveConstants.EVT_PLAY_PROGRESS_MS, mPositionMS);
        bundle.putInt(TXLiveConstants.EVT_PLAY_DURATION, duration / 1000);
        bundle.putInt(TXLiveConstants.EVT_PLAY_DURATION_MS, duration);
        // Nothing is downloaded, so the whole stream counts as buffered.
        bundle.putInt(TXLiveConstants.EVT_PLAYABLE_DURATION_MS, duration);
        return bundle;
    }

    private static Bundle message(String msg) {
        Bundle bundle = new Bundle();
        bundle.putString(TXLiveConstants.EVT_MSG, msg);
        return bundle;
    }

    private void post(Runnable runnable) {
        mMainHandler.post(runnable);
    }

    private void deliver(int event, Bundle param) {
        ITXVodPlayListener listener = mListener;
        if (listener != null) {
            listener.onPlayEvent(this, event, param);
        }
    }

    private int clampPosition(int positionMS) {
        return Math.max(0, Math.min(getDurationMS(), positionMS));
    }

    private int getProgressIntervalMS() {
        return mConfig != null && mConfig.progressInterval > 0 ? mConfig.progressInterval : 500;
    }

    private static int getDurationMS() {
        return Math.max(1, Integer.getInteger("qaapp.standin.vod.duration.ms", DEFAULT_DURATION_MS));
    }
}
