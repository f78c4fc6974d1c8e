/*
 * Keeps the app's two notification channels, one for chat and one for system messages, and cancels
 * a shown notification by its id. Each method fetches the NotificationManager from the application
 * context on every call and does nothing when that service is null, so both are harmless to call
 * at any time.
 */
package com.fenlavik.qaapp.brand_push;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import com.fenlavik.qaapp.common.IApplication;

/**
 * Notification channels that push messages are shown in, and clearing of a conversation's
 * notifications (the push notification id of a group conversation is its group id).
 */
public class BrandPushNotificationManager {

    /**
     * Channel ids are the keys the system stores channels under; changing an id creates a second
     * channel and leaves the old one in the user's settings, while names and descriptions can
     * change freely.
     */
    public static final String CHANNEL_CHAT_ID = "chat_message";
    public static final String CHANNEL_CHAT_NAME = "聊天消息";
    public static final String CHANNEL_SYSTEM_ID = "system_message";
    public static final String CHANNEL_SYSTEM_NAME = "系统通知";

    private static BrandPushNotificationManager brandPushNotificationManager;

    public static BrandPushNotificationManager getInstance() {
        if (brandPushNotificationManager == null) {
            synchronized (BrandPushNotificationManager.class) {
                if (brandPushNotificationManager == null) {
                    brandPushNotificationManager = new BrandPushNotificationManager();
                }
            }
        }
        return brandPushNotificationManager;
    }

    private NotificationManager getNotificationManager() {
        return (NotificationManager) IApplication.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    // 创建缺少的通知渠道，已有渠道更新名称
    public void checkAndUpdateNotificationChannels() {
        // NotificationChannel exists only from Android 8.0 (API 26); older systems have no
        // channels, so there is nothing to create.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        NotificationManager notificationManager = getNotificationManager();
        if (notificationManager == null) {
            return;
        }
        // Re-creating a channel that already exists only updates its name and description; the
        // system keeps the importance from the first creation, so changing IMPORTANCE_HIGH here
        // won't affect devices that already have the channel.
        NotificationChannel chatChannel = new NotificationChannel(CHANNEL_CHAT_ID, CHANNEL_CHAT_NAME, NotificationManager.IMPORTANCE_HIGH);
        chatChannel.setDescription("私聊和帖子群聊的新消息");
        notificationManager.createNotificationChannel(chatChannel);

        NotificationChannel systemChannel = new NotificationChannel(CHANNEL_SYSTEM_ID, CHANNEL_SYSTEM_NAME, NotificationManager.IMPORTANCE_DEFAULT);
        systemChannel.setDescription("通知、互动、交易和余额消息");
        notificationManager.createNotificationChannel(systemChannel);
    }

    // 清除某个会话（以群ID为通知ID）的通知
    public void clearNotification(int notifyId) {
        NotificationManager notificationManager = getNotificationManager();
        if (notificationManager != null) {
            // cancel only clears a notification posted with this id and no tag; an id with no
            // shown notification is ignored.
            notificationManager.cancel(notifyId);
        }
    }
}
