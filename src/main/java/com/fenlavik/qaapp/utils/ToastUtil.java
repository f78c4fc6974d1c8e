/*
 * Shows short or long toast messages: both public methods go through show, which posts to the UI
 * thread via BackgroundTasks, so the single static Toast is only read and replaced on that thread.
 */
package com.fenlavik.qaapp.utils;

import android.widget.Toast;

import com.fenlavik.qaapp.common.IApplication;

/**
 * Toasts on the application context; may be called from any thread.
 */
public class ToastUtil {

    private static Toast toast;

    public static void toastShortMessage(String message) {
        show(message, Toast.LENGTH_SHORT);
    }

    public static void toastLongMessage(String message) {
        show(message, Toast.LENGTH_LONG);
    }

    private static void show(final String message, final int duration) {
        // With no application instance there is no context to build a toast on, so the message is
        // dropped silently.
        if (IApplication.getInstance() == null) {
            return;
        }
        BackgroundTasks.getInstance().runOnUiThread(() -> {
            // 新的提示替换仍在显示的提示
            if (toast != null) {
                toast.cancel();
            }
            toast = Toast.makeText(IApplication.getInstance(), message, duration);
            toast.show();
        });
    }
}
