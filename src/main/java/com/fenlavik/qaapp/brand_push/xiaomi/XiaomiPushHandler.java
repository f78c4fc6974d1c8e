/*
 * Registers the app with Xiaomi's push client and sends the SDK's log output to Android logcat
 * under one tag. The single shared instance comes from getInstance. The registration id arrives
 * later, in XiaomiPushMessageReceiver.onReceiveRegisterResult.
 */
package com.fenlavik.qaapp.brand_push.xiaomi;

import android.content.Context;
import android.util.Log;

import com.xiaomi.channel.commonutils.logger.LoggerInterface;
import com.xiaomi.mipush.sdk.Logger;
import com.xiaomi.mipush.sdk.MiPushClient;

public class XiaomiPushHandler {
    private static final String TAG = "XiaomiPushHandler";
    private static XiaomiPushHandler xiaomiPushHandler;

    public static XiaomiPushHandler getInstance() {
        if (xiaomiPushHandler == null) {
            // Repeating the null check inside the lock stops two first-time callers from each
            // creating an instance.
            synchronized (XiaomiPushHandler.class) {
                if (xiaomiPushHandler == null) {
                    xiaomiPushHandler = new XiaomiPushHandler();
                }
            }
        }
        return xiaomiPushHandler;
    }

    public void register(Context context) {
        MiPushClient.registerPush(context, "YOUR_XIAOMI_APP_ID", "YOUR_XIAOMI_APP_KEY");
        // The logger is installed after registerPush has been called. setTag discards the tag it
        // is given, so every line goes out under TAG.
        Logger.setLogger(context, new LoggerInterface() {
            @Override
            public void setTag(String tag) {
            }

            @Override
            public void log(String content, Throwable t) {
                Log.d(TAG, content, t);
            }

            @Override
            public void log(String content) {
                Log.d(TAG, content);
            }
        });
    }
}
