/*
 * Public, mutable snapshot of one video playback: the video and album IDs, the album's paid flag,
 * the publisher, the start and end positions in the video, the playback start and end times in
 * milliseconds, and a page description. videoID is 0 until it is set.
 */
package com.fenlavik.qaapp.video.view_handle;

public class VideoPlayInfo {

    public long videoID;
    public long albumID;
    public boolean albumPaid;
    public long publisherID;
    public int videoStart;
    public int videoEnd;
    public long playStartMls;
    public long playEndMls;
    /**
     * Starts non-null, so toString prints a value unless it is later set to null.
     */
    public String pageInfo = "";

    @Override
    public String toString() {
        // albumPaid and publisherID are left out of this text.
        return "VideoPlayInfo{" +
                "videoID=" + videoID +
                ", albumID=" + albumID +
                ", videoStart=" + videoStart +
                ", videoEnd=" + videoEnd +
                ", playStartMls=" + playStartMls +
                ", playEndMls=" + playEndMls +
                ", pageInfo='" + pageInfo + '\'' +
                '}';
    }
}
