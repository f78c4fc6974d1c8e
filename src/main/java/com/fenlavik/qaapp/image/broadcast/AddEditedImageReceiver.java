/*
 * Routes an edited-image broadcast to the album screen that registered the receiver, picking the
 * callback by the runtime type of the receiving Context. The selection screen gets both the raw
 * and the edited path, and the preview screen gets only the edited path.
 */
package com.fenlavik.qaapp.image.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.fenlavik.qaapp.image.select.PreviewAlbumActivity;
import com.fenlavik.qaapp.image.select.SelectAlbumActivity;

/**
 * 添加已编辑图片的广播接收器
 */
public class AddEditedImageReceiver extends BroadcastReceiver {

    /**
     * The two type checks are independent, so a context of neither type ignores the broadcast. A
     * missing or empty path skips the callback instead of passing null or "" onward.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // 界面是图片选择界面
        if (context instanceof SelectAlbumActivity) {
            // 从广播中获取 被编辑图片的路径
            String rawImgPath = intent.getStringExtra("raw_image_path");
            // 从广播中获取 编辑后图片的路径
            String editedImgPath = intent.getStringExtra("edited_image_path");
            // 被编辑图片的路径与编辑后图片的路径有一个不存在，则不进行回调
            if (!TextUtils.isEmpty(rawImgPath) && !TextUtils.isEmpty(editedImgPath)) {
                // 将 被编辑图片的路径与编辑后图片的路径  回调给图片选择界面
                ((SelectAlbumActivity) context).addNewEditedImage(rawImgPath, editedImgPath);
            }
        }

        // 界面是图片预览界面
        if (context instanceof PreviewAlbumActivity) {
            // 从广播中获取 编辑后图片的路径
            String editedImgPath = intent.getStringExtra("edited_image_path");
            // 编辑后图片的路径存在才进行回调
            if (!TextUtils.isEmpty(editedImgPath)) {
                // 将 编辑后图片的路径 回调给图片预览界面
                ((PreviewAlbumActivity) context).addNewEditedImage(editedImgPath);
            }
        }
    }

}
