// Stand-in for the Tencent LiteAV player SDK (com.tencent.rtmp), not the SDK itself.
package com.tencent.rtmp;

import android.os.Bundle;

/**
 * Receives the player's events (TXLiveConstants.PLAY_EVT_*, negative numbers are errors) with a
 * bundle keyed by TXLiveConstants.EVT_*, on the main looper.
 */
public interface ITXVodPlayListener {

    void onPlayEvent(TXVodPlayer player, int event, Bundle param);

    void onNetStatus(TXVodPlayer player, Bundle status);
}
