/*
 * Runs once per process start. onCreate saves the instance for getInstance, sets up the crash
 * handler and file directories, then registers two lifecycle listeners. The anonymous listener
 * counts started activities to detect a return from the background and raise the recover flag.
 * Other code reads that flag through isNeedDoRecoverFromBackground and clears it with its setter.
 */
package com.fenlavik.qaapp.common;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fenlavik.qaapp.error.CrashHandler;
import com.fenlavik.qaapp.utils.file.FileUtil;

import java.io.File;

/**
 * 应用入口（清单中声明的 application）。进程启动时在这里安装崩溃处理、建立应用目录，
 * 并登记页面生命周期：当前页面（IActivityManager）、进程是否被回收（IAppStatusManager）
 * 以及应用是否从后台回到前台。
 */
public class IApplication extends Application {

    private static IApplication instance;

    // 应用从后台回到前台后置为 true，会话列表静默刷新后清除
    private boolean mNeedDoRecoverFromBackground = false;
    // 已启动（onStart 未 onStop）的页面数量，为 0 时应用在后台
    private int mStartedActivityCount = 0;
    // 应用是否曾进入后台
    private boolean mInBackground = false;

    /**
     * Returns null until onCreate has run.
     */
    public static IApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first so that anything later in onCreate that calls getInstance sees this instance.
        instance = this;

        // 未捕获的异常写入 crash_logs 并上报服务器
        Thread.setDefaultUncaughtExceptionHandler(CrashHandler.getInstance());

        // 应用目录，Constants 中的目录名换成绝对路径
        File storageDir = getExternalFilesDir(null);
        // getExternalFilesDir returns null when shared storage is unavailable. Internal storage is
        // used then, so the directory setup still gets a base path.
        if (storageDir == null) {
            storageDir = getFilesDir();
        }
        FileUtil.initAppFileDirsAndFiles(this, storageDir);

        // 跟踪前台页面
        registerActivityLifecycleCallbacks(IActivityManager.getInstance());
        // 进程状态与前后台切换
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {
                // 新进程中第一个页面若不是由系统恢复（没有保存的状态），则是正常启动；
                // 否则状态保持 -1，IActivity 据此回到 Splash 重新启动
                IAppStatusManager statusManager = IAppStatusManager.getInstance();
                // Once the status is STATUS_NORMAL this branch cannot run again, so only the first
                // activity created in the process decides it.
                if (statusManager.getAppStatus() == IAppStatusManager.STATUS_RECYCLED && savedInstanceState == null) {
                    statusManager.setAppStatus(IAppStatusManager.STATUS_NORMAL);
                }
            }

            @Override
            public void onActivityStarted(@NonNull Activity activity) {
                // mInBackground starts false, so the first activity of a fresh process is not a
                // return. Example: one page is open and the user leaves the app. Its stop takes
                // the count from 1 to 0 and sets mInBackground. When the page starts again the
                // count is 0 and mInBackground is true, so the flag is raised and the count
                // returns to 1.
                if (mStartedActivityCount == 0 && mInBackground) {
                    // 从后台回到前台
                    mInBackground = false;
                    mNeedDoRecoverFromBackground = true;
                }
                mStartedActivityCount++;
            }

            @Override
            public void onActivityResumed(@NonNull Activity activity) {
            }

            @Override
            public void onActivityPaused(@NonNull Activity activity) {
            }

            @Override
            public void onActivityStopped(@NonNull Activity activity) {
                // The guard keeps the count from going below zero if a stop arrives without a
                // matching start.
                if (mStartedActivityCount > 0) {
                    mStartedActivityCount--;
                }
                // 横竖屏切换重建页面时不算进入后台
                if (mStartedActivityCount == 0 && !activity.isChangingConfigurations()) {
                    mInBackground = true;
                }
            }

            @Override
            public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(@NonNull Activity activity) {
            }
        });
    }

    public boolean isNeedDoRecoverFromBackground() {
        return mNeedDoRecoverFromBackground;
    }

    /**
     * Nothing in this class resets the flag to false; only callers do that through this setter.
     */
    public void setNeedDoRecoverFromBackground(boolean needDoRecoverFromBackground) {
        mNeedDoRecoverFromBackground = needDoRecoverFromBackground;
    }
}
