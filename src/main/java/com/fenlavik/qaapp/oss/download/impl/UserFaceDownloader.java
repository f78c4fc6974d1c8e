/*
 * Presets a circular image with the default face placeholder; useCircle outranks every other
 * option in onSuccess.
 */
package com.fenlavik.qaapp.oss.download.impl;

import com.fenlavik.qaapp.R;
import com.fenlavik.qaapp.common.IActivity;
import com.fenlavik.qaapp.oss.download.ViewImageDownloader;

public class UserFaceDownloader extends ViewImageDownloader {

    public UserFaceDownloader(IActivity activity, String relativePath) {

        super(activity, relativePath);

        applyDefaultDrawable(R.drawable.default_face)
                .useCircle();
    }
}
