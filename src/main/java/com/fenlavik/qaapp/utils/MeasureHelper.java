/*
 * A lazily created single instance holds a width and a height that start at 0. Each getter returns
 * the stored value once it is positive. Otherwise it reads the application's display metrics on
 * every call without storing them.
 */
package com.fenlavik.qaapp.utils;

import android.util.DisplayMetrics;

import com.fenlavik.qaapp.common.IApplication;

/**
 * Screen size in pixels. SplashActivity stores the size of its full-screen layout; before that the
 * display metrics are used.
 */
public class MeasureHelper {

    private static MeasureHelper measureHelper;

    private int mScreenWidth;
    private int mScreenHeight;

    public static MeasureHelper getInstance() {
        if (measureHelper == null) {
            synchronized (MeasureHelper.class) {
                if (measureHelper == null) {
                    measureHelper = new MeasureHelper();
                }
            }
        }
        return measureHelper;
    }

    public int getScreenWidth() {
        if (mScreenWidth <= 0) {
            DisplayMetrics metrics = getDisplayMetrics();
            // Returns 0 when no application instance exists yet, so callers must cope with a zero
            // size.
            return metrics != null ? metrics.widthPixels : 0;
        }
        return mScreenWidth;
    }

    public void setScreenWidth(int screenWidth) {
        mScreenWidth = screenWidth;
    }

    public int getScreenHeight() {
        if (mScreenHeight <= 0) {
            DisplayMetrics metrics = getDisplayMetrics();
            return metrics != null ? metrics.heightPixels : 0;
        }
        return mScreenHeight;
    }

    public void setScreenHeight(int screenHeight) {
        mScreenHeight = screenHeight;
    }

    private DisplayMetrics getDisplayMetrics() {
        // Guards against calls made before the application object is available.
        if (IApplication.getInstance() == null) {
            return null;
        }
        return IApplication.getInstance().getResources().getDisplayMetrics();
    }
}
