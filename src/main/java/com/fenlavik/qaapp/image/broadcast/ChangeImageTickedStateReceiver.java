/*
 * Forwards a tick-state change carried by a broadcast to the album selection screen.
 */
package com.fenlavik.qaapp.image.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.fenlavik.qaapp.image.select.SelectAlbumActivity;

/**
 * 改变已选图片选中状态的广播接收器
 */
public class ChangeImageTickedStateReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // 界面是图片选择界面
        if (context instanceof SelectAlbumActivity) {
            // Any other context returns before the intent is read. A missing path extra is passed
            // on as null, and a missing state extra is passed on as false (unticked).
            if (intent == null) {
                return;
            }

            // 从广播中获取 图片路径
            String tickedImgPath = intent.getStringExtra("ticked_image_path");
            // 从广播中获取 图片选中状态
            boolean tickedState = intent.getBooleanExtra("ticked_state", false);
            // 将 图片选中状态回调给图片选择界面
            ((SelectAlbumActivity) context).changeTickedImageState(tickedImgPath, tickedState);
        }
    }

}
