/*
 * Checks a pushed chat message end to end: the server holds a private message, the app is signed
 * in as its recipient, and the push receiver is called directly to post a notification. The test
 * then starts a fresh process and fires the notification's content intent. It follows the app
 * through splash, main screen and chat, and finally waits for the notification to be cancelled.
 * The notification id is the group id, so the same value finds it when it is posted and proves it
 * gone.
 */
package com.fenlavik.qaapp.brand_push;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.view.View;

import com.fenlavik.qaapp.AppHost;
import com.fenlavik.qaapp.R;
import com.fenlavik.qaapp.brand_push.xiaomi.XiaomiPushMessageReceiver;
import com.fenlavik.qaapp.chat.ChatActivity;
import com.fenlavik.qaapp.chat.ChatSteps;
import com.fenlavik.qaapp.main.MainActivity;
import com.fenlavik.qaapp.user.account.SplashActivity;
import com.xiaomi.mipush.sdk.MiPushMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PushJobsTest {

    // Job 50: a pushed chat message shows a notification; tapping it goes Splash → MainActivity → the chat, which clears it.
    @Test
    public void pushOpensTheChatItNames() throws Exception {
        // nanoTime makes the text unique, because the servers and their stored messages outlive
        // each test in the JVM.
        String text = "陈老师，物理竞赛题能问吗 " + System.nanoTime();
        AppHost.startServers();
        // User 10003 writes to 10001; the returned record's group id names that private chat
        // throughout.
        long group = AppHost.server.chat.sendText(10003, 10001, text).group.id;
        ChatSteps.login(10001);

        MiPushMessage push = new MiPushMessage();
        // Cast to int because notify ids are ints; the test looks the notification up by this same
        // cast value.
        push.setNotifyId((int) group);
        push.setTitle("王学长");
        push.setDescription(text);
        Map<String, String> extra = push.getExtra();
        extra.put("android_activity", "com.fenlavik.qaapp.chat.ChatActivity");
        // The conversation id comes from the server's own record, so the chat opened from the push
        // matches the real conversation.
        extra.put("conversation_id", ChatSteps.conv(10001, group).getString("conversation_id"));
        extra.put("conversation_type", "1");
        extra.put("group_id", String.valueOf(group));
        extra.put("user_id", "10003");
        extra.put("nickname", "王学长");
        // Called directly with the application context, as the push SDK would on arrival.
        new XiaomiPushMessageReceiver().onNotificationMessageArrived(RuntimeEnvironment.getApplication(), push);
        NotificationManager nm = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        Notification shown = shadowOf(nm).getNotification((int) group);
        assertNotNull(shown);

        // A new process before the tap makes the notification start the app cold, so the intent
        // has to travel through splash and main screen.
        AppHost.newProcess();
        shown.contentIntent.send();
        AppHost.next(SplashActivity.class);
        AppHost.next(MainActivity.class);
        ChatActivity chat = AppHost.next(ChatActivity.class);
        AppHost.await("chat entered", () -> chat.findViewById(R.id.input_message_layout).getVisibility() == View.VISIBLE);
        ChatSteps.row(chat.findViewById(R.id.message_recycler), text);
        // Passes only once opening the chat has cancelled the notification posted under the group
        // id.
        AppHost.await("notification cleared", () -> shadowOf(nm).getNotification((int) group) == null);
    }
}
