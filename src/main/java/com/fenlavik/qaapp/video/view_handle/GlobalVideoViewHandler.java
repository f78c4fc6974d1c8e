/*
 * Measures how long each video is watched per calendar day and reports views that qualify through
 * VideoProvider. After init, two main-looper loops run. The record loop asks the current player
 * activity for a VideoPlayInfo snapshot every 500 ms and queues it. The process loop takes one
 * snapshot every 200 ms and merges snapshots of the same video into mCurrentPlayInfo. Totals are
 * kept as VideoView records, cached in mViewMap and saved through DatabaseHelper. mDateStart and
 * mDateEnd bound the current day and are refreshed on every processing pass. stopHandle and reset
 * halt both loops.
 */
package com.fenlavik.qaapp.video.view_handle;

import android.app.Activity;
import android.os.Handler;

import com.fenlavik.qaapp.common.IActivityManager;
import com.fenlavik.qaapp.common.IApplication;
import com.fenlavik.qaapp.data.AppValues;
import com.fenlavik.qaapp.database.DatabaseHelper;
import com.fenlavik.qaapp.video.base.VideoProvider;
import com.fenlavik.qaapp.video.play_fullscreen.FullScreenVideoPlayActivity;
import com.fenlavik.qaapp.video.play_list.MultiVideoListPlayActivity;
import com.fenlavik.qaapp.video.play_list.SingleVideoListPlayActivity;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

public class GlobalVideoViewHandler {

    /**
     * volatile so the double-checked locking in getInstance never hands out a partly constructed
     * instance.
     */
    private static volatile GlobalVideoViewHandler mInstance;

    /**
     * Buffer from the record loop to the process loop. A default VideoPlayInfo, with videoID 0,
     * marks "no video playing".
     */
    private ConcurrentLinkedQueue<VideoPlayInfo> mPlayQueue = new ConcurrentLinkedQueue<>();

    private Handler mRecordHandler;
    private Runnable mRecordRunnable;
    private Handler mProcessHandler;
    private Runnable mProcessRunnable;

    private DatabaseHelper mDatabaseHelper;
    /**
     * Per-video totals keyed by video ID. The cached duration is the total as of the last finished
     * play, while the database holds the running total.
     */
    private Map<Long, VideoView> mViewMap = new HashMap<>();

    /**
     * The play session now being accumulated. It is null while no video is playing.
     */
    private VideoPlayInfo mCurrentPlayInfo = null;
    /**
     * The last snapshot queued, used to avoid queueing repeated idle placeholders.
     */
    private VideoPlayInfo mLastRecordInfo = null;
    /**
     * Guards against re-entering the process runnable while a pass is still running.
     */
    private boolean mProcessing = false;
    private long mDateStart = -1, mDateEnd = -1;

    private VideoProvider mVideoProvider;
    private IApplication mApplication;
    private AppValues mAppValues;

    public static GlobalVideoViewHandler getInstance() {
        if (mInstance == null) {
            synchronized (GlobalVideoViewHandler.class) {
                if (mInstance == null) {
                    mInstance = new GlobalVideoViewHandler();
                }
            }
        }
        return mInstance;
    }

    public GlobalVideoViewHandler() {
        mVideoProvider = VideoProvider.getInstance();
        mApplication = IApplication.getInstance();
        mAppValues = AppValues.getInstance();
    }

    /**
     * Computes today's bounds first, because deleteVideoViews is given mDateStart. The handlers
     * must be created before the two handle methods run, since those only post when their handler
     * is non-null.
     */
    public void init() {
        updateDateInfo();
        mDatabaseHelper = new DatabaseHelper(mApplication, "huida_250219.db", null, 37);
        mDatabaseHelper.deleteVideoViews(mDateStart);

        mRecordHandler = new Handler(mApplication.getMainLooper());
        mProcessHandler = new Handler(mApplication.getMainLooper());

        handleRecordVideoPlay();
        handleProcessVideoPlay();
    }

    private void handleRecordVideoPlay() {
        mRecordRunnable = () -> {
            VideoPlayInfo playInfo = getVideoPlayInfo();
            if (playInfo != null) {
                mPlayQueue.offer(playInfo);
                mLastRecordInfo = playInfo;
            } else {
                // A placeholder is queued only on a change from playing to idle, or on the first
                // tick. For example, three idle ticks after a video queue just one placeholder,
                // because mLastRecordInfo then has videoID 0.
                if (mLastRecordInfo == null
                        || mLastRecordInfo.videoID > 0) {
                    mLastRecordInfo = new VideoPlayInfo();
                    mPlayQueue.offer(mLastRecordInfo);
                }
            }
            if (mRecordHandler != null) {
                // Reschedules itself. After reset clears the handler, the loop stops at its next
                // run.
                mRecordHandler.postDelayed(mRecordRunnable, 500);
            }
        };
        if (mRecordHandler != null) {
            mRecordHandler.post(mRecordRunnable);
        }
    }

    /**
     * Returns the snapshot from one of the three player activities. For any other foreground
     * activity it returns null, which counts as idle.
     */
    private VideoPlayInfo getVideoPlayInfo() {
        IActivityManager am = IActivityManager.getInstance();
        Activity activity = am.getCurrentActivity();
        if (activity instanceof MultiVideoListPlayActivity) {
            return ((MultiVideoListPlayActivity)activity).getVideoPlayInfoBean();
        } else if (activity instanceof SingleVideoListPlayActivity) {
            return ((SingleVideoListPlayActivity)activity).getVideoPlayInfoBean();
        } else if (activity instanceof FullScreenVideoPlayActivity) {
            return ((FullScreenVideoPlayActivity)activity).getVideoPlayInfoBean();
        }
        return null;
    }

    private void handleProcessVideoPlay() {
        mProcessRunnable = () -> {
            if (mProcessing) return;

            mProcessing = true;
            updateDateInfo();

            // Takes one snapshot per tick. At 200 ms per tick against 500 ms per record, the queue
            // is normally drained between records.
            VideoPlayInfo playInfo = mPlayQueue.poll();
            if (playInfo != null) {
                // Same video as the current session: update its end point and page, and save the
                // running total without finishing or creating.
                if (mCurrentPlayInfo != null
                        && mCurrentPlayInfo.videoID == playInfo.videoID) {
                    mCurrentPlayInfo.videoEnd = playInfo.videoEnd;
                    mCurrentPlayInfo.playEndMls = playInfo.playEndMls;
                    mCurrentPlayInfo.pageInfo = playInfo.pageInfo;
                    processCurrentVideoPlayInfo(false, false);

                } else if (mCurrentPlayInfo != null
                        && playInfo.videoID > 0) {
                    // A different real video: finish the old session (and possibly report it),
                    // then start tracking the new one.
                    processCurrentVideoPlayInfo(true, true);
                    mCurrentPlayInfo = playInfo;

                } else if (mCurrentPlayInfo != null) {
                    // An idle placeholder while a session is open: finish that session and clear
                    // it.
                    processCurrentVideoPlayInfo(true, true);
                    mCurrentPlayInfo = null;

                } else if (playInfo.videoID > 0) {
                    // A video starts from idle: open the session and evaluate it with create set
                    // to true. An idle snapshot while idle does nothing.
                    mCurrentPlayInfo = playInfo;
                    processCurrentVideoPlayInfo(false, true);
                }
            }

            mProcessing = false;
            if (mProcessHandler != null) {
                mProcessHandler.postDelayed(mProcessRunnable, 200);
            }
        };
        if (mProcessHandler != null) {
            mProcessHandler.post(mProcessRunnable);
        }
    }

    /**
     * Adds the session's length (playEndMls - playStartMls) to the cached total and saves the
     * result every tick. That result goes back into the cached duration only when finishPlay is
     * true, so repeated ticks of one session are not counted twice. Example: cached 60000, session
     * 1000→31000 saves 90000. A later tick reaching 41000 saves 100000, not 130000.
     */
    private void processCurrentVideoPlayInfo(boolean finishPlay, boolean create) {
        long startTime = mCurrentPlayInfo.playStartMls;
        long endTime = mCurrentPlayInfo.playEndMls;
        long duration = endTime - startTime;

        // Lookup order is the cache first, then the database, then a fresh zero record bound to
        // today.
        VideoView videoView = mViewMap.get(mCurrentPlayInfo.videoID);
        if (videoView == null) {
            videoView = mDatabaseHelper.getVideoView(mCurrentPlayInfo.videoID);
        }
        if (videoView == null) {
            videoView = new VideoView();
            videoView.setVideoID(mCurrentPlayInfo.videoID);
            videoView.setDurationMls(0);
            videoView.setViewDateEnd(mDateEnd);
            videoView.setLastReportTime(-1);
        }
        // A record from an earlier day, whose end lies before today's start, restarts at zero with
        // today's end and no report.
        if (videoView.getViewDateEnd() < mDateStart) {
            videoView.setDurationMls(0);
            videoView.setViewDateEnd(mDateEnd);
            videoView.setLastReportTime(-1);
        }

        // Works on a copy so the cached record keeps its duration from before the session.
        VideoView tempVideoView = new VideoView();
        tempVideoView.setVideoID(videoView.getVideoID());
        tempVideoView.setDurationMls(videoView.getDurationMls() + duration);
        tempVideoView.setViewDateEnd(videoView.getViewDateEnd());
        tempVideoView.setLastReportTime(videoView.getLastReportTime());

        // Reports when a creating or finishing call has a session at least the report-required
        // seconds long. It also reports when nothing has been reported yet and the day's total
        // reaches the prize-required seconds. Setting lastReportTime then stops the second clause
        // from firing again that day.
        long requiredMls = mAppValues.getReportRequiredTime() * 1000L;
        boolean report = (create && duration >= requiredMls)
                || (tempVideoView.getLastReportTime() <= 0
                    && tempVideoView.getDurationMls() >= mAppValues.getPrizeRequiredTime() * 1000L);
        if (report) {
            tempVideoView.setLastReportTime(System.currentTimeMillis());
            mVideoProvider.viewVideo(null, mCurrentPlayInfo, tempVideoView.getDurationMls(), null);
        }
        // Saved on every call, whether or not a report was sent.
        mDatabaseHelper.putVideoView(tempVideoView);

        // The report time always carries back into the cache. The duration carries back only when
        // a play is finished.
        videoView.setLastReportTime(tempVideoView.getLastReportTime());
        if (finishPlay) {
            videoView.setDurationMls(tempVideoView.getDurationMls());
        }
        mViewMap.put(mCurrentPlayInfo.videoID, videoView);
    }

    /**
     * Removes pending runs and empties the queue. The handlers are kept, but the runnables are set
     * to null, so only init starts the loops again.
     */
    public void stopHandle() {
        if (mRecordHandler != null && mRecordRunnable != null) {
            mRecordHandler.removeCallbacks(mRecordRunnable);
            mRecordRunnable = null;
        }
        if (mProcessHandler != null && mProcessRunnable != null) {
            mProcessHandler.removeCallbacks(mProcessRunnable);
            mProcessRunnable = null;
        }
        mPlayQueue.clear();
    }

    /**
     * Also drops the handlers, so any run already in progress will not reschedule itself.
     */
    public void reset() {
        stopHandle();
        mRecordHandler = null;
        mProcessHandler = null;
    }

    /**
     * Sets mDateStart to 00:00:00 and mDateEnd to 23:59:59 of the current local day.
     */
    private void updateDateInfo() {
        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        calendar.set(year, month, day, 0, 0, 0);
        mDateStart = calendar.getTimeInMillis();
        calendar.set(year, month, day, 23, 59, 59);
        mDateEnd = calendar.getTimeInMillis();
    }
}
