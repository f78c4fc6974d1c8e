/*
 * Checks a system conversation. A transaction message is added on the server, and the user opens
 * it from the list. The message list marks it read. Then the two switches on the settings screen
 * change the server record's reminder and pin flags.
 */
package com.fenlavik.qaapp.chat.sys;

import static org.junit.Assert.assertEquals;

import android.view.View;

import com.fenlavik.qaapp.AppHost;
import com.fenlavik.qaapp.R;
import com.fenlavik.qaapp.chat.ChatSteps;
import com.fenlavik.qaapp.chat.conversation.SystemConversationActivity;
import com.fenlavik.qaapp.main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.ChatState;

@RunWith(RobolectricTestRunner.class)
public class SystemMessageJobsTest {

    // Job 23: a system conversation lists its messages (and is read), its settings turn reminders off and pin it.
    @Test
    public void readSystemMessagesAndChangeSettings() throws Exception {
        String tag = " " + System.nanoTime();
        AppHost.startServers();
        // Server state is changed under its lock, as the other server reads and writes in these
        // tests are.
        synchronized (AppHost.server.state) {
            AppHost.server.chat.addSystemMessage(10004, ChatState.TYPE_TRANSACTION, -1, "订单已完成" + tag, "你购买的资料已发货", "", null);
        }
        MainActivity main = ChatSteps.login(10004);
        View list = AppHost.tab(main, 0);
        ChatSteps.tap(list, "订单已完成" + tag);
        SystemMessageListActivity messages = AppHost.next(SystemMessageListActivity.class);
        ChatSteps.shows(messages.getWindow().getDecorView(), "你购买的资料已发货");
        ChatState.ConvRec conv;
        synchronized (AppHost.server.state) {
            conv = AppHost.server.chat.systemConversation(10004, ChatState.TYPE_TRANSACTION);
        }
        // Opening the message list must leave no unread messages in that conversation.
        assertEquals(0, AppHost.server.chat.unreadCount(conv));

        AppHost.click(messages.findViewById(R.id.action_iv));
        SystemConversationActivity settings = AppHost.next(SystemConversationActivity.class);
        // Each switch is pressed, and the wait watches the live server record until its flag
        // changes.
        ChatSteps.press(settings.findViewById(R.id.remind_switch));
        AppHost.await("remind off", () -> !conv.remindPermitted);
        ChatSteps.press(settings.findViewById(R.id.pin_conversation_switch));
        AppHost.await("pinned", () -> conv.pinned);
    }
}
