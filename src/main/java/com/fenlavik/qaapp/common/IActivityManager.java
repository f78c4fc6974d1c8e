/*
 * Tracks which activity is in the foreground by listening to activity lifecycle callbacks.
 * onActivityResumed records the activity, and onActivityPaused or onActivityDestroyed clears it
 * only if it is still the recorded one. The reference is weak, so a tracked activity can still be
 * garbage collected, and getCurrentActivity then returns null.
 */
package com.fenlavik.qaapp.common;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.lang.ref.WeakReference;

/**
 * 记录当前处于前台（已 onResume 未 onPause）的页面，由 IApplication 注册到生命周期回调。
 * 没有页面在前台时 getCurrentActivity 返回 null。
 */
public class IActivityManager implements Application.ActivityLifecycleCallbacks {

    private static IActivityManager activityManager;

    private WeakReference<Activity> mCurrentActivity;

    public static IActivityManager getInstance() {
        if (activityManager == null) {
            synchronized (IActivityManager.class) {
                if (activityManager == null) {
                    activityManager = new IActivityManager();
                }
            }
        }
        return activityManager;
    }

    public Activity getCurrentActivity() {
        return mCurrentActivity != null ? mCurrentActivity.get() : null;
    }

    /**
     * The identity check keeps a late pause of an older activity from clearing a newer one.
     * Example: A resumes, then B resumes, then A is paused; the recorded activity stays B.
     */
    private void clearIfCurrent(Activity activity) {
        if (getCurrentActivity() == activity) {
            mCurrentActivity = null;
        }
    }

    @Override
    public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(@NonNull Activity activity) {
    }

    @Override
    public void onActivityResumed(@NonNull Activity activity) {
        mCurrentActivity = new WeakReference<>(activity);
    }

    @Override
    public void onActivityPaused(@NonNull Activity activity) {
        clearIfCurrent(activity);
    }

    @Override
    public void onActivityStopped(@NonNull Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(@NonNull Activity activity) {
        clearIfCurrent(activity);
    }
}
