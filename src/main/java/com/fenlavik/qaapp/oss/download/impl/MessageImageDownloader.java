/*
 * Presets rounded corners of the insert-image radius with keepRatio, so onSuccess draws through
 * loadCornerImage. The cornered placeholder shows until then and again on failure.
 */
package com.fenlavik.qaapp.oss.download.impl;

import com.fenlavik.qaapp.R;
import com.fenlavik.qaapp.common.IActivity;
import com.fenlavik.qaapp.oss.download.ViewImageDownloader;

/**
 * 在消息中获取图片的下载
 */
public class MessageImageDownloader extends ViewImageDownloader {

    public MessageImageDownloader(IActivity activity, String relativePath) {

        super(activity, relativePath);

        useRadius(activity.getResources().getDimensionPixelOffset(R.dimen.h_insert_image_corner_radius))
                .keepRatio()
                .applyDefaultDrawable(R.drawable.default_image_cornered);
    }
}
