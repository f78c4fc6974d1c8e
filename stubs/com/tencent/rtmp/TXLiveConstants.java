// Stand-in for the Tencent LiteAV player SDK (com.tencent.rtmp), not the SDK itself. The event
// numbers are this stand-in's own; only their names, their sign (negative = error) and the bundle
// key strings (ShortVideoLayout reads them as literals) matter to the app.
package com.tencent.rtmp;

public final class TXLiveConstants {

    private TXLiveConstants() {
    }

    // Render modes passed to TXVodPlayer.setRenderMode.
    public static final int RENDER_MODE_FULL_FILL_SCREEN = 0;
    public static final int RENDER_MODE_ADJUST_RESOLUTION = 1;

    // Events, in the order the stand-in sends them for one source.
    public static final int PLAY_EVT_PLAY_LOADING = 1001;
    public static final int PLAY_EVT_GET_PLAYINFO_SUCC = 1002;
    public static final int PLAY_EVT_VOD_PLAY_PREPARED = 1003;
    public static final int PLAY_EVT_RCV_FIRST_I_FRAME = 1004;
    public static final int PLAY_EVT_PLAY_BEGIN = 1005;
    public static final int PLAY_EVT_PLAY_PROGRESS = 1006;
    public static final int PLAY_EVT_PLAY_END = 1007;

    // Error: the source names no file, so there is nothing to play.
    public static final int PLAY_ERR_GET_PLAYINFO_FAIL = -1002;

    // Bundle keys. Every event carries EVT_MSG; PLAY_EVT_PLAY_PROGRESS carries the rest as ints.
    public static final String EVT_MSG = "EVT_MSG";
    public static final String EVT_PLAY_PROGRESS = "EVT_PLAY_PROGRESS";
    public static final String EVT_PLAY_PROGRESS_MS = "EVT_PLAY_PROGRESS_MS";
    public static final String EVT_PLAY_DURATION = "EVT_PLAY_DURATION";
    public static final String EVT_PLAY_DURATION_MS = "EVT_PLAY_DURATION_MS";
    public static final String EVT_PLAYABLE_DURATION_MS = "EVT_PLAYABLE_DURATION_MS";
}
