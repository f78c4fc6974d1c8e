// Stand-in for the Tencent LiteAV player SDK (com.tencent.rtmp), not the SDK itself.
package com.tencent.rtmp;

public class TXVodPlayConfig {

    // Milliseconds between two PLAY_EVT_PLAY_PROGRESS events.
    int progressInterval = 500;
    boolean smoothSwitchBitrate;
    float maxBufferSize;

    public void setProgressInterval(int intervalMS) {
        progressInterval = intervalMS;
    }

    public void setSmoothSwitchBitrate(boolean smoothSwitchBitrate) {
        this.smoothSwitchBitrate = smoothSwitchBitrate;
    }

    /**
     * The largest buffer the player may hold, in MB.
     */
    public void setMaxBufferSize(float maxBufferSizeMB) {
        maxBufferSize = maxBufferSizeMB;
    }
}
