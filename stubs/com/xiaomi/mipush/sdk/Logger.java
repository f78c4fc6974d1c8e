// Stand-in for the Xiaomi push SDK (com.xiaomi.mipush.sdk), not the SDK itself.
package com.xiaomi.mipush.sdk;

import android.content.Context;

import com.xiaomi.channel.commonutils.logger.LoggerInterface;

public final class Logger {

    private static final String TAG = "MiPushStandIn";

    private static LoggerInterface sLogger;

    private Logger() {
    }

    /**
     * Routes the push log to logger; the stand-in writes one line there to say it is a stand-in.
     */
    public static synchronized void setLogger(Context context, LoggerInterface logger) {
        sLogger = logger;
        if (logger != null) {
            logger.setTag(TAG);
            log("Xiaomi push stand-in: no push service, registration gives no register id");
        }
    }

    static synchronized void log(String content) {
        if (sLogger != null) {
            sLogger.log(content);
        }
    }
}
