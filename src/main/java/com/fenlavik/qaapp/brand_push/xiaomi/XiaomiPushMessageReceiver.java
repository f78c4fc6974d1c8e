/*
 * Handles Xiaomi push SDK callbacks. Only the register result does any work here: it passes the
 * new registration id to BrandPushHandler under the tag "xiaomi". The other overrides just call
 * the base class.
 */
package com.fenlavik.qaapp.brand_push.xiaomi;

import android.content.Context;

import com.fenlavik.qaapp.brand_push.BrandPushHandler;
import com.xiaomi.mipush.sdk.MiPushCommandMessage;
import com.xiaomi.mipush.sdk.MiPushMessage;
import com.xiaomi.mipush.sdk.PushMessageReceiver;

import java.util.List;

public class XiaomiPushMessageReceiver extends PushMessageReceiver {
    @Override
    public void onNotificationMessageClicked(Context context, MiPushMessage message) {
        super.onNotificationMessageClicked(context, message);
    }

    @Override
    public void onNotificationMessageArrived(Context context, MiPushMessage message) {
        super.onNotificationMessageArrived(context, message);
    }

    @Override
    public void onReceiveRegisterResult(Context context, MiPushCommandMessage message) {
        super.onReceiveRegisterResult(context, message);
        // The registration id is taken from the first command argument. If the list is null or
        // empty, nothing is recorded and get(0) is never reached.
        List<String> arguments = message.getCommandArguments();
        if (arguments != null && arguments.size() > 0) {
            BrandPushHandler.getInstance().recordPushRegisterID(arguments.get(0), "xiaomi");
        }
    }

    @Override
    public void onCommandResult(Context context, MiPushCommandMessage message) {
        super.onCommandResult(context, message);
    }
}
