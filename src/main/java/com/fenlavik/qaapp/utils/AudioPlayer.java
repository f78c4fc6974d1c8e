/*
 * Recording and playback follow the same pattern. A start method ends any earlier session, builds
 * and starts the media object, records the start time and posts a self-repeating progress runnable
 * on the main-looper handler. A finish method removes that runnable, stops and releases the
 * object, clears the callback and calls onCompletion. startRecord also stops playback, but
 * startPlay leaves a running recording alone.
 */
package com.fenlavik.qaapp.utils;

import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import java.io.File;

/**
 * Records voice messages (AAC in an .m4a file under the record_sound dir) and plays audio files,
 * one recording and one playback at a time. Callbacks run on the main thread: onProgress once a
 * second with the seconds elapsed, then onCompletion once. Starting a new recording or playback
 * ends the previous one with onCompletion(false).
 */
public class AudioPlayer {

    private static final String TAG = "AudioPlayer";

    // 最短、最长录音时长，毫秒
    public static final int MIN_RECORD_DURATION = 1000;
    /**
     * Also passed to setMaxDuration and used to cap mDuration, so a recording never reports more
     * than 60000 ms.
     */
    public static final int MAX_RECORD_DURATION = 60 * 1000;

    private static AudioPlayer audioPlayer;

    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private MediaRecorder mRecorder;
    private Callback mRecordCallback;
    /**
     * Set before the recorder is built, so after a failed start it still names the file that was
     * attempted.
     */
    private String mAudioRecordPath = "";
    private long mRecordStartTime;
    private int mDuration;
    private Runnable mRecordProgressRunnable;

    private MediaPlayer mPlayer;
    private Callback mPlayCallback;
    private long mPlayStartTime;
    private Runnable mPlayProgressRunnable;

    public static AudioPlayer getInstance() {
        if (audioPlayer == null) {
            synchronized (AudioPlayer.class) {
                if (audioPlayer == null) {
                    audioPlayer = new AudioPlayer();
                }
            }
        }
        return audioPlayer;
    }

    // === 录音 ===

    public void startRecord(Callback callback) {
        stopPlay();
        if (mRecorder != null) {
            // The old recording's callback gets onCompletion(false) before the new callback is
            // stored.
            finishRecord(false);
        }
        mRecordCallback = callback;
        mDuration = 0;
        mAudioRecordPath = Constants.RECORD_SOUND_DIR + File.separator + "record_" + System.currentTimeMillis() + ".m4a";
        try {
            File dir = new File(Constants.RECORD_SOUND_DIR);
            if (!dir.exists()) {
                dir.mkdirs();
            }
            mRecorder = new MediaRecorder();
            mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            mRecorder.setOutputFile(mAudioRecordPath);
            // At the limit the recorder stops by itself and reports MAX_DURATION_REACHED through
            // the info listener set next.
            mRecorder.setMaxDuration(MAX_RECORD_DURATION);
            mRecorder.setOnInfoListener((mr, what, extra) -> {
                // 达到最长时长，按正常结束处理
                if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
                    // Posting keeps finishRecord and the user callback on the main thread,
                    // whichever thread delivers the event.
                    mHandler.post(() -> finishRecord(true));
                }
            });
            mRecorder.prepare();
            mRecorder.start();
            mRecordStartTime = SystemClock.elapsedRealtime();
        } catch (Exception e) {
            Log.w(TAG, "startRecord failed", e);
            // A failed setup still goes through finishRecord, which releases any partly built
            // recorder and reports onCompletion(false); no progress runnable is posted.
            finishRecord(false);
            return;
        }
        mRecordProgressRunnable = new Runnable() {
            @Override
            public void run() {
                // Ends the tick chain once finishRecord has cleared the recorder, even if a tick
                // was already queued.
                if (mRecorder == null) {
                    return;
                }
                // Whole seconds rounded down: 2999 ms since the start reports 2.
                int seconds = (int) ((SystemClock.elapsedRealtime() - mRecordStartTime) / 1000);
                if (mRecordCallback != null) {
                    mRecordCallback.onProgress(seconds);
                }
                mHandler.postDelayed(this, 1000);
            }
        };
        mHandler.post(mRecordProgressRunnable);
    }

    public void stopRecord() {
        if (mRecorder == null) {
            return;
        }
        finishRecord(true);
    }

    private void finishRecord(boolean success) {
        if (mRecordProgressRunnable != null) {
            mHandler.removeCallbacks(mRecordProgressRunnable);
            mRecordProgressRunnable = null;
        }
        if (mRecorder != null) {
            // Measured before stop and capped at the limit, so 75000 ms elapsed becomes 60000.
            mDuration = (int) Math.min(SystemClock.elapsedRealtime() - mRecordStartTime, MAX_RECORD_DURATION);
            try {
                mRecorder.stop();
            } catch (Exception e) {
                // 录音时间过短或录音器未启动时 stop 会抛出异常
                Log.w(TAG, "stopRecord failed", e);
                success = false;
            }
            // Released even when stop threw, so the recorder is freed on every path.
            mRecorder.release();
            mRecorder = null;
        }
        if (!success) {
            mDuration = 0;
        }
        // The callback field is cleared before the call, so a callback that starts a new recording
        // keeps the callback it installs.
        Callback callback = mRecordCallback;
        mRecordCallback = null;
        if (callback != null) {
            callback.onCompletion(success);
        }
    }

    // 最近一次录音的时长，毫秒；失败时为 0
    public int getDuration() {
        return mDuration;
    }

    public String getAudioRecordPath() {
        return mAudioRecordPath;
    }

    // === 播放 ===

    public void startPlay(String path, Callback callback) {
        stopPlay();
        mPlayCallback = callback;
        try {
            mPlayer = new MediaPlayer();
            mPlayer.setDataSource(path);
            // A natural end reports true. An error reports false, and returning true marks the
            // error handled so the completion listener does not also fire.
            mPlayer.setOnCompletionListener(mp -> finishPlay(true));
            mPlayer.setOnErrorListener((mp, what, extra) -> {
                finishPlay(false);
                return true;
            });
            mPlayer.prepare();
            mPlayer.start();
            mPlayStartTime = SystemClock.elapsedRealtime();
        } catch (Exception e) {
            Log.w(TAG, "startPlay failed", e);
            finishPlay(false);
            return;
        }
        mPlayProgressRunnable = new Runnable() {
            @Override
            public void run() {
                if (mPlayer == null) {
                    return;
                }
                int seconds = (int) ((SystemClock.elapsedRealtime() - mPlayStartTime) / 1000);
                if (mPlayCallback != null) {
                    mPlayCallback.onProgress(seconds);
                }
                mHandler.postDelayed(this, 1000);
            }
        };
        mHandler.post(mPlayProgressRunnable);
    }

    public void stopPlay() {
        // Also checks the callback, so a session whose player is already gone still gets
        // onCompletion(false).
        if (mPlayer == null && mPlayCallback == null) {
            return;
        }
        finishPlay(false);
    }

    private void finishPlay(boolean success) {
        if (mPlayProgressRunnable != null) {
            mHandler.removeCallbacks(mPlayProgressRunnable);
            mPlayProgressRunnable = null;
        }
        if (mPlayer != null) {
            try {
                // stop can throw in some player states; the exception is logged and release still
                // runs.
                mPlayer.stop();
            } catch (Exception e) {
                Log.w(TAG, "stopPlay failed", e);
            }
            mPlayer.release();
            mPlayer = null;
        }
        Callback callback = mPlayCallback;
        mPlayCallback = null;
        if (callback != null) {
            callback.onCompletion(success);
        }
    }

    public interface Callback {
        // 已录制或已播放的秒数
        void onProgress(int progress);

        void onCompletion(boolean success);
    }
}
