/*
 * Reports request errors in one place. The message and code are logged under the top activity's
 * class name, or a fixed tag when none is open. The message is also shown as a long toast unless
 * the code is 10004.
 */
package com.fenlavik.qaapp.http;

import android.app.Activity;
import android.util.Log;

import com.fenlavik.qaapp.common.IActivityManager;
import com.fenlavik.qaapp.utils.ToastUtil;

public class ErrorHandler {

    private static ErrorHandler errorHandler = null;

    private final IActivityManager mActivityManager;

    /**
     * Creates the shared instance lazily; the second null check inside the lock stops concurrent
     * first calls from each building one.
     */
    public static ErrorHandler getInstance() {
        if (errorHandler == null) {
            synchronized (ErrorHandler.class) {
                if (errorHandler == null) {
                    errorHandler = new ErrorHandler();
                }
            }
        }
        return errorHandler;
    }

    public ErrorHandler() {
        mActivityManager = IActivityManager.getInstance();
    }

    public void handle(int errCode, String errMsg) {
        String message = errMsg + "。错误码：" + errCode;
        Activity topActivity = mActivityManager.getCurrentActivity();
        Log.e((topActivity != null) ? topActivity.getClass().getSimpleName() : "RabbitApplication", message);

        if (errCode != 10004) {
            // Do not toast token expire error
            ToastUtil.toastLongMessage(message);
        }
    }

}
