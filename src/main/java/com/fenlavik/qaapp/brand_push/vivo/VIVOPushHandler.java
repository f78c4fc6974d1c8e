/*
 * Registers the app with the vivo push service and passes the device's registration id to
 * BrandPushHandler under the tag "vivo". The single shared instance comes from getInstance.
 */
package com.fenlavik.qaapp.brand_push.vivo;

import android.content.Context;

import com.fenlavik.qaapp.brand_push.BrandPushHandler;
import com.vivo.push.PushClient;

public class VIVOPushHandler {
    private static VIVOPushHandler vivoPushHandler;

    public static VIVOPushHandler getInstance() {
        if (vivoPushHandler == null) {
            // The second null check inside the class lock stops two threads that arrive together
            // on first use from each creating an instance.
            synchronized (VIVOPushHandler.class) {
                if (vivoPushHandler == null) {
                    vivoPushHandler = new VIVOPushHandler();
                }
            }
        }
        return vivoPushHandler;
    }

    public void register(Context context) {
        try {
            PushClient.getInstance(context.getApplicationContext()).initialize();

            // The callback ignores its state argument, so it reads and records the registration id
            // whatever result turnOnPush reports.
            PushClient.getInstance(context.getApplicationContext()).turnOnPush(state -> {
                String regId = PushClient.getInstance(context).getRegId();
                BrandPushHandler.getInstance().recordPushRegisterID(regId, "vivo");
            });
        } catch (Exception e) {
            // SDK exceptions are only printed, so the caller never learns that registration
            // failed.
            e.printStackTrace();
        }
    }
}
