/*
 * Presets rounded corners, keepRatio and topHalf, so a finished download is drawn by
 * loadTopHalfCornerImage with the insert-image radius. The cornered placeholder shows before
 * loading and on failure.
 */
package com.fenlavik.qaapp.oss.download.impl;

import com.fenlavik.qaapp.R;
import com.fenlavik.qaapp.common.IActivity;
import com.fenlavik.qaapp.oss.download.ViewImageDownloader;

public class SystemMessageImageDownloader extends ViewImageDownloader {

    public SystemMessageImageDownloader(IActivity activity, String relativePath) {

        super(activity, relativePath);

        useRadius(activity.getResources().getDimensionPixelOffset(R.dimen.h_insert_image_corner_radius))
                .keepRatio()
                .topHalf()
                .applyDefaultDrawable(R.drawable.default_image_cornered);
    }
}
