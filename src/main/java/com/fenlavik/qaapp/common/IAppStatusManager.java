/*
 * Holds one process-wide status flag in a lazily created singleton. The flag starts at
 * STATUS_RECYCLED and changes only through setAppStatus, and callers compare getAppStatus with the
 * two constants.
 */
package com.fenlavik.qaapp.common;

/**
 * 进程状态：-1 表示进程是系统回收后重建的（页面由系统恢复），1 表示正常启动。
 * 新进程中的静态实例总是从 -1 开始，IApplication 在正常启动时置为 1。
 */
public class IAppStatusManager {

    public static final int STATUS_RECYCLED = -1;
    public static final int STATUS_NORMAL = 1;

    private static IAppStatusManager appStatusManager;

    private int mAppStatus = STATUS_RECYCLED;

    public static IAppStatusManager getInstance() {
        if (appStatusManager == null) {
            synchronized (IAppStatusManager.class) {
                if (appStatusManager == null) {
                    appStatusManager = new IAppStatusManager();
                }
            }
        }
        return appStatusManager;
    }

    public int getAppStatus() {
        return mAppStatus;
    }

    /**
     * The value is not checked, so any int is stored.
     */
    public void setAppStatus(int appStatus) {
        mAppStatus = appStatus;
    }
}
