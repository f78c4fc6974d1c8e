/*
 * Presets a plain image. disableRadius leaves the radius flag off and no other style is set, so
 * onSuccess falls through to loadImage with the default placeholder.
 */
package com.fenlavik.qaapp.oss.download.impl;

import com.fenlavik.qaapp.R;
import com.fenlavik.qaapp.common.IActivity;
import com.fenlavik.qaapp.oss.download.ViewImageDownloader;

public class RectImageDownloader extends ViewImageDownloader {

    public RectImageDownloader(IActivity activity, String relativePath) {

        super(activity, relativePath);

        disableRadius()
                .applyDefaultDrawable(R.drawable.default_image);
    }
}
