/*
 * Notifies a video playing activity that the video membership was renewed, calling
 * onVideoMembershipRenewed on the single list, multi list or full screen player that received the
 * broadcast.
 */
package com.fenlavik.qaapp.user.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.fenlavik.qaapp.video.play_fullscreen.FullScreenVideoPlayActivity;
import com.fenlavik.qaapp.video.play_list.MultiVideoListPlayActivity;
import com.fenlavik.qaapp.video.play_list.SingleVideoListPlayActivity;

public class RenewVideoMembershipReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // The intent is never read, so its content, or a null intent, makes no difference; other
        // contexts are ignored.
        if (context instanceof SingleVideoListPlayActivity) {
            ((SingleVideoListPlayActivity) context).onVideoMembershipRenewed();
        }

        if (context instanceof MultiVideoListPlayActivity) {
            ((MultiVideoListPlayActivity) context).onVideoMembershipRenewed();
        }

        if (context instanceof FullScreenVideoPlayActivity) {
            ((FullScreenVideoPlayActivity) context).onVideoMembershipRenewed();
        }
    }
}
