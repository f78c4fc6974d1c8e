/*
 * Presets a top-half rounded cover with the video holder radius and a top-half placeholder. The
 * keepWidth argument chooses which loader onSuccess reaches for that cover.
 */
package com.fenlavik.qaapp.oss.download.impl;

import com.fenlavik.qaapp.R;
import com.fenlavik.qaapp.common.IActivity;
import com.fenlavik.qaapp.oss.download.ViewImageDownloader;

/**
 * 在合集视频条目中显示封面的下载
 */
public class VideoAlbumDisplayDownloader extends ViewImageDownloader {

    public VideoAlbumDisplayDownloader(IActivity activity, String relativePath, boolean keepWidth) {

        super(activity, relativePath);

        // Both branches share radius, topHalf and placeholder. keepWidth(3, 4) stores 3 and 4,
        // both positive, so loadTopHalfKeepWidthCornerImage is used. The else branch's keepRatio
        // leads to loadTopHalfCornerImage.
        if (keepWidth) {
            useRadius(activity.getResources().getDimensionPixelOffset(R.dimen.h_holder_video_back_radius))
                    .keepWidth(3, 4)
                    .topHalf()
                    .applyDefaultDrawable(R.drawable.default_image_top_half_cornered);
        }
        else {
            useRadius(activity.getResources().getDimensionPixelOffset(R.dimen.h_holder_video_back_radius))
                    .keepRatio()
                    .topHalf()
                    .applyDefaultDrawable(R.drawable.default_image_top_half_cornered);
        }
    }
}
