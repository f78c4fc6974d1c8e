/*
 * Presets rounded corners using the insert-image radius and a cornered placeholder; with no ratio
 * or half flag, a finished download goes through loadCenterCropCornerImage.
 */
package com.fenlavik.qaapp.oss.download.impl;

import com.fenlavik.qaapp.R;
import com.fenlavik.qaapp.common.IActivity;
import com.fenlavik.qaapp.oss.download.ViewImageDownloader;

public class CorneredImageDownloader extends ViewImageDownloader {

    public CorneredImageDownloader(IActivity activity, String relativePath) {
        super(activity, relativePath);

        useRadius(activity.getResources().getDimensionPixelOffset(R.dimen.h_insert_image_corner_radius))
                .applyDefaultDrawable(R.drawable.default_image_cornered);
    }
}
