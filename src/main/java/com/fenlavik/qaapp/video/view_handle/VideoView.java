/*
 * Daily viewing record for one video: the accumulated watch time in milliseconds, the end of the
 * day it belongs to, and the time it was last reported. A value of -1 means unset. query fills a
 * record from a database cursor row.
 */
package com.fenlavik.qaapp.video.view_handle;

import android.database.Cursor;

public class VideoView {
    private long videoID = -1;
    private long durationMls = 0;
    private long viewDateEnd = -1;
    /**
     * -1 or 0 means no report has been made yet.
     */
    private long lastReportTime = -1;


    /**
     * Reads columns by position 0 to 3, so the query must select ID, duration, day end and last
     * report time in that order. It uses the cursor's current row and returns this.
     */
    public VideoView query(Cursor cursor) {
        videoID = cursor.getLong(0);
        durationMls = cursor.getLong(1);
        viewDateEnd = cursor.getLong(2);
        lastReportTime = cursor.getLong(3);
        return this;
    }

    public long getVideoID() {
        return videoID;
    }

    public void setVideoID(long videoID) {
        this.videoID = videoID;
    }

    public long getDurationMls() {
        return durationMls;
    }

    public void setDurationMls(long durationMls) {
        this.durationMls = durationMls;
    }

    public long getViewDateEnd() {
        return viewDateEnd;
    }

    public void setViewDateEnd(long viewDateEnd) {
        this.viewDateEnd = viewDateEnd;
    }

    public long getLastReportTime() {
        return lastReportTime;
    }

    public void setLastReportTime(long lastReportTime) {
        this.lastReportTime = lastReportTime;
    }

    @Override
    public String toString() {
        // lastReportTime is left out of this text.
        return "VideoView{" +
                "videoID=" + videoID +
                ", durationMls=" + durationMls +
                ", viewDateEnd=" + viewDateEnd +
                '}';
    }
}
