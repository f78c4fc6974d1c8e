package com.fenlavik.qaapp.utils;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs small tasks on the main (UI) thread, now or after a delay, from any thread.
 */
public class BackgroundTasks {

    private static BackgroundTasks backgroundTasks;

    private final Handler mHandler = new Handler(Looper.getMainLooper());

    public static BackgroundTasks getInstance() {
        if (backgroundTasks == null) {
            synchronized (BackgroundTasks.class) {
                if (backgroundTasks == null) {
                    backgroundTasks = new BackgroundTasks();
                }
            }
        }
        return backgroundTasks;
    }

    // 在主线程执行；已在主线程时立即执行
    public void runOnUiThread(Runnable runnable) {
        // On the main thread the runnable runs inline, before this returns. From any other thread
        // it is queued.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            mHandler.post(runnable);
        }
    }

    // 延迟 delayMillis 毫秒后在主线程执行
    public boolean postDelayed(Runnable runnable, long delayMillis) {
        // Returns false if the runnable could not be queued.
        return mHandler.postDelayed(runnable, delayMillis);
    }
}
