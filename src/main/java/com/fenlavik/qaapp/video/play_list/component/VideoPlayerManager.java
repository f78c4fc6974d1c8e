/*
 * Keeps a pool of at most ten VideoPlayerWrapper instances keyed by Video, so that upcoming videos
 * can be prepared before they are shown. updateManager compares a new window of videos with those
 * already mapped, by video ID. It reuses wrappers of videos leaving the window for videos entering
 * it and stops any wrappers left over. getPlayer hands out a prepared wrapper and records the
 * video as last played, which the next updateManager call prepares again. releasePlayer stops and
 * drops every wrapper, while resetManager drops them without stopping.
 */
package com.fenlavik.qaapp.video.play_list.component;

import android.content.Context;
import android.util.Log;

import com.fenlavik.qaapp.video.base.Video;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VideoPlayerManager {
    private  static final int sMaxPlayerSize = 10;
    private static final String TAG = "HDVideoPlayerManager";

    private Context mContext;
    private Map<Video, VideoPlayerWrapper> mPlayerMap;
    private Video mLastPlayedVideo;

    public VideoPlayerManager(Context context) {
        // Wrappers are built with the application context, so they hold no reference to the
        // calling activity.
        this.mContext = context.getApplicationContext();
        mPlayerMap = new HashMap<>();
    }

    public void resetManager(){
        // Unlike releasePlayer, this forgets the wrappers without calling stopPlay, and it also
        // clears the last played video.
        mPlayerMap.clear();
        mLastPlayedVideo = null;
    }

    /**
     * 更新播放器管理，最多支持10个播放器提前准备
     * @param videoList 要更新的视频列表，最多传递{@link #sMaxPlayerSize}个
     */
    public  void updateManager(List<Video> videoList) {
        // Null or empty input does nothing and leaves existing players as they are; more than ten
        // videos throws.
        if (videoList == null || videoList.isEmpty()) {
            return;
        }
        if (videoList.size() > sMaxPlayerSize) {
            throw new IllegalArgumentException("videoList is larger than sMaxPlayerSize");
        }
        List<Video> lastPlayedVideoList = getPlayedVideoList();
        Log.i(TAG, " [updateManager], videoList = " + videoList + ", lastPlayedVideoList = " + lastPlayedVideoList);
        // findDifferentVideoList returns the entries of its second argument that are absent from
        // its first. So waitPlayVideoList holds mapped videos that left the window, and
        // releaseVideoList holds new videos that have no player yet.
        List<Video> waitPlayVideoList = findDifferentVideoList(videoList, lastPlayedVideoList);
        List<Video> releaseVideoList = findDifferentVideoList(lastPlayedVideoList, videoList);
        if (!releaseVideoList.isEmpty()) {
            // Example: the map has A, B, C and the new list is B, C, D, E. A's wrapper is taken
            // out and prepared for D; nothing is left to reuse for E, so a new wrapper is created.
            for (int i = 0; i < releaseVideoList.size(); i++) {
                VideoPlayerWrapper videoPlayerWrapper = null;
                if (!waitPlayVideoList.isEmpty()) {
                    // remove(0) uses up the outgoing video, so the stop loop below sees only
                    // outgoing videos whose wrappers were not reused.
                    Video newWaitPlayVideo = waitPlayVideoList.remove(0);
                    videoPlayerWrapper = mPlayerMap.remove(newWaitPlayVideo);
                }
                //没有可复用的player
                if (videoPlayerWrapper == null) {
                    videoPlayerWrapper = new VideoPlayerWrapper(mContext);
                }
                Video oldPlayVideo = releaseVideoList.get(i);
                videoPlayerWrapper.preStartPlay(oldPlayVideo);
                mPlayerMap.put(oldPlayVideo, videoPlayerWrapper);
            }
        }
        if (!waitPlayVideoList.isEmpty()) {
            for (int i = 0; i < waitPlayVideoList.size(); i++) {
                // Leftover outgoing wrappers are stopped and unmapped; in the example none remain,
                // and the map ends with B, C, D, E.
                VideoPlayerWrapper player = mPlayerMap.get(waitPlayVideoList.get(i));
                mPlayerMap.remove(waitPlayVideoList.get(i));
                if (player != null) {
                    player.stopPlay();
                }
            }
        }
        //更正正在播放视频player状态
        for (Video video : videoList) {
            //最后一次播放的video
            if (mLastPlayedVideo != null && mLastPlayedVideo.getVideoID() == video.getVideoID()) {
                Log.i(TAG, " [updateManager], mLastPlayedVideo = " + mLastPlayedVideo);
                VideoPlayerWrapper videoPlayerWrapper = mPlayerMap.get(video);
                if (videoPlayerWrapper != null) {
                    videoPlayerWrapper.preStartPlay(video);
                }
            }
        }
    }

    public VideoPlayerWrapper getPlayer(Video video) {
        // Recorded even when no wrapper is mapped; null is returned in that case.
        mLastPlayedVideo = video;
        return mPlayerMap.get(video);
    }

    private List<Video> findDifferentVideoList(List<Video> videoList, List<Video> lastPlayedVideoList) {
        List<Video> differentVideoList = new ArrayList<>();
        for (Video lastVideo : lastPlayedVideoList) {
            boolean isExisted = false;
            for (Video video : videoList) {
                // Matches on getVideoID rather than on Video equality.
                if (video.getVideoID() == lastVideo.getVideoID()) {
                    isExisted = true;
                    break;
                }
            }
            if (!isExisted) {
                differentVideoList.add(lastVideo);
            }
        }
        return differentVideoList;
    }

    public void releasePlayer() {
        for (VideoPlayerWrapper player : mPlayerMap.values()) {
            player.stopPlay();
        }
        mPlayerMap.clear();
    }

    private List<Video> getPlayedVideoList() {
        // Returns a copy, so updateManager can change mPlayerMap while still holding this list.
        return new ArrayList<>(mPlayerMap.keySet());

    }
}
