// Stand-in for the Xiaomi push SDK (com.xiaomi.mipush.sdk), not the SDK itself. Push is an
// outside service that cannot run here: registration is recorded and answered by nothing, so no
// register id ever arrives.
package com.xiaomi.mipush.sdk;

import android.content.Context;

public final class MiPushClient {

    private static String sAppId;
    private static String sAppKey;

    private MiPushClient() {
    }

    public static synchronized void registerPush(Context context, String appId, String appKey) {
        sAppId = appId;
        sAppKey = appKey;
        Logger.log("registerPush(" + appId + "): no push service in this stand-in");
    }
}
