// Stand-in for the Xiaomi push SDK (com.xiaomi.mipush.sdk), not the SDK itself: the receiver
// base class. No push service sends it anything; onReceive ignores broadcasts, and a subclass's
// callbacks can be called directly with a message object. A notification message that arrives is
// shown in the notification bar, as the push service does; tapping it opens the app's launcher
// screen with the message's extras.
package com.xiaomi.mipush.sdk;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.Map;

public abstract class PushMessageReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
    }

    public void onNotificationMessageClicked(Context context, MiPushMessage message) {
    }

    public void onNotificationMessageArrived(Context context, MiPushMessage message) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        manager.createNotificationChannel(new NotificationChannel("mipush", "推送消息", NotificationManager.IMPORTANCE_DEFAULT));
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        for (Map.Entry<String, String> e : message.getExtra().entrySet()) intent.putExtra(e.getKey(), e.getValue());
        PendingIntent tap = PendingIntent.getActivity(context, message.getNotifyId(), intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        manager.notify(message.getNotifyId(), new Notification.Builder(context, "mipush")
                .setSmallIcon(android.R.drawable.stat_notify_chat)
                .setContentTitle(message.getTitle())
                .setContentText(message.getDescription())
                .setContentIntent(tap)
                .setAutoCancel(true)
                .build());
    }

    public void onReceiveRegisterResult(Context context, MiPushCommandMessage message) {
    }

    public void onCommandResult(Context context, MiPushCommandMessage message) {
    }
}
