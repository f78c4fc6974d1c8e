/*
 * Presets rounded corners from the included-video radius plus keepRatio and the cornered
 * placeholder. With no half flag, a finished download is drawn by loadCornerImage.
 */
package com.fenlavik.qaapp.oss.download.impl;

import com.fenlavik.qaapp.R;
import com.fenlavik.qaapp.common.IActivity;
import com.fenlavik.qaapp.oss.download.ViewImageDownloader;

/**
 * 在有视频的内容下的显示下载
 */
public class IncludedVideoDisplayDownloader extends ViewImageDownloader {

    public IncludedVideoDisplayDownloader(IActivity activity, String relativePath) {

        super(activity, relativePath);

        useRadius(activity.getResources().getDimensionPixelOffset(R.dimen.h_included_video_display_back_radius))
                .keepRatio()
                .applyDefaultDrawable(R.drawable.default_image_cornered);
    }
}
