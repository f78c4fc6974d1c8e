/*
 * Passes an album subscription change from a broadcast Intent to the playback screen that received
 * it. It reads the album ID and the subscription flag from the extras, then calls
 * onVideoAlbumSubscribed on the Context when that Context is one of three activity types.
 */
package com.fenlavik.qaapp.video.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.fenlavik.qaapp.video.play_fullscreen.FullScreenVideoPlayActivity;
import com.fenlavik.qaapp.video.play_list.MultiVideoListPlayActivity;
import com.fenlavik.qaapp.video.play_list.SingleVideoListPlayActivity;

public class SubscribeVideoAlbumReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null) {
            // A missing extra gives -1 for the ID and false for the flag, and these defaults are
            // passed on unchanged.
            long albumID = intent.getLongExtra("album_id", -1);
            boolean subscribed = intent.getBooleanExtra("subscribed", false);
            // These are separate checks rather than else-if, and a Context of any other type gets
            // no call.
            if (context instanceof SingleVideoListPlayActivity) {
                SingleVideoListPlayActivity activity = (SingleVideoListPlayActivity) context;
                activity.onVideoAlbumSubscribed(albumID, subscribed);
            }
            if (context instanceof MultiVideoListPlayActivity) {
                MultiVideoListPlayActivity activity = (MultiVideoListPlayActivity) context;
                activity.onVideoAlbumSubscribed(albumID, subscribed);
            }
            if (context instanceof FullScreenVideoPlayActivity) {
                FullScreenVideoPlayActivity activity = (FullScreenVideoPlayActivity) context;
                activity.onVideoAlbumSubscribed(albumID, subscribed);
            }
        }
    }
}
