/*
 * Tests the conversation list on the main screen's first tab: a live message with its unread count
 * and tab badge, each action of a row's long-press menu, and socket reconnection. signIn fills the
 * shared main and list fields, and each test then finds rows by message text. The server-side
 * conversation record is read under the server state's lock. The waits then watch its flags as the
 * app's requests change them.
 */
package com.fenlavik.qaapp.chat.conversation.list;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.fenlavik.qaapp.AppHost;
import com.fenlavik.qaapp.R;
import com.fenlavik.qaapp.chat.ChatSteps;
import com.fenlavik.qaapp.main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standin.ChatState;

@RunWith(RobolectricTestRunner.class)
public class ConversationJobsTest {

    private MainActivity main;
    private View list;

    private void signIn(long userId) throws Exception {
        main = ChatSteps.login(userId);
        list = AppHost.tab(main, 0);
    }

    // Job 17: a message from a peer shows live in the list, with the row's unread count and the tab badge.
    @Test
    public void listShowsLiveMessageAndUnreadBadge() throws Exception {
        signIn(10001);
        String text = "定积分第三题的图发您了 " + System.nanoTime();
        long group = AppHost.server.chat.sendText(10004, 10001, text).group.id;
        View row = ChatSteps.row(list, text);
        assertEquals("赵同学", ((TextView) row.findViewById(R.id.name_tv)).getText().toString());
        // A new message puts the row just below the pinned rows, so its adapter position equals
        // the pinned count; with two pinned conversations it lands at position 2.
        assertEquals("moves up to the first unpinned row", pinned(10001), ((RecyclerView) row.getParent()).getChildAdapterPosition(row));
        // The expected unread count comes from the server's copy of the conversation, not a fixed
        // number.
        int unread = ChatSteps.conv(10001, group).getInt("unread_count");
        assertTrue(unread > 0);
        AppHost.await("row unread", () -> String.valueOf(unread).equals(((TextView) row.findViewById(R.id.unread_tv)).getText().toString()));
        // The tab badge must show the total that ChatSteps.unreadTotal gives for this user's
        // conversations.
        int total = ChatSteps.unreadTotal(10001);
        AppHost.await("badge " + total, () -> String.valueOf(total).equals(ChatSteps.badge(main)));
    }

    // Job 18: long-press → pin, unpin, mark unread, notify and remind switches, block, delete (report: ReportJobsTest).
    @Test
    public void manageConversationFromItsMenu() throws Exception {
        signIn(10003);
        String text = "学长，四六级听力怎么练 " + System.nanoTime();
        long group = AppHost.server.chat.sendText(10004, 10003, text).group.id;
        ChatSteps.row(list, text);

        AppHost.click(ChatSteps.longPress(list, text).findViewById(R.id.pin_tv));
        // Holds the server's live record, so the waits below see each flag as soon as the server
        // changes it.
        ChatState.ConvRec c = rec(10003, group);
        AppHost.await("pinned", () -> c.pinned);
        // The menu is opened again after pinning so its label reflects the new state.
        View menu = ChatSteps.longPress(list, text);
        assertEquals("取消置顶", ((TextView) menu.findViewById(R.id.pin_tv)).getText().toString());
        AppHost.click(menu.findViewById(R.id.pin_tv));
        AppHost.await("unpinned", () -> !c.pinned);

        AppHost.click(ChatSteps.longPress(list, text).findViewById(R.id.mark_as_unread_tv));
        AppHost.await("marked unread", () -> c.markedUnread);

        // The notify item turns message notifications off and confirms with a toast.
        AppHost.click(ChatSteps.longPress(list, text).findViewById(R.id.notify_msg_tv));
        AppHost.await("notify off", () -> !c.notifyPermitted);
        assertEquals("设置成功", ShadowToast.getTextOfLatestToast());

        AppHost.click(ChatSteps.longPress(list, text).findViewById(R.id.remind_unread_tv));
        AppHost.await("remind off", () -> !c.remindPermitted);
        // With reminders off, the row shows a dot instead of the unread count.
        AppHost.await("dot instead of count", () -> ChatSteps.row(list, text).findViewById(R.id.unread_dot_v).isShown());

        AppHost.click(ChatSteps.longPress(list, text).findViewById(R.id.block_tv));
        AppHost.await("blocked", () -> c.blocked);
        menu = ChatSteps.longPress(list, text);
        // After blocking, the block item's label switches to the receive option.
        assertEquals("接收消息", ((TextView) menu.findViewById(R.id.block_tv)).getText().toString());
        AppHost.click(menu.findViewById(R.id.delete_tv));
        AppHost.await("deleted", () -> c.deleted);
        // Deleting must remove the row from the list, not only set the record's flag.
        AppHost.await("row gone", () -> ChatSteps.find(list, text) == null);
    }

    // Rule: when the server drops the socket, SocketClient connects again and live updates go on.
    @Test
    public void socketReconnectsAfterServerDropsIt() throws Exception {
        signIn(10002);
        // Drops the user's socket on the server side; the assertion makes sure it is down before
        // waiting for the app to connect again.
        AppHost.server.chat.socket.disconnect(10002);
        assertFalse(AppHost.server.chat.socket.isConnected(10002));
        AppHost.await("connected again", () -> AppHost.server.chat.socket.isConnected(10002));
        // The app takes in the list the server sends on connecting before a new message comes (as ChatSteps.login).
        AppHost.settle(300);
        String text = "学姐，简历我改好了 " + System.nanoTime();
        AppHost.server.chat.sendText(10003, 10002, text);
        // Finding the new message's row shows that live updates flow again over the new socket.
        ChatSteps.row(list, text);
    }

    /**
     * Counts the user's pinned conversations as the server holds them, under the same lock as the
     * other server reads.
     */
    private static int pinned(long userId) {
        int n = 0;
        synchronized (AppHost.server.state) {
            for (ChatState.ConvRec c : AppHost.server.chat.conversationList(userId)) if (c.pinned) n++;
        }
        return n;
    }

    /** The signed-in user's conversation with the group, as the server holds it. */
    private static ChatState.ConvRec rec(long userId, long group) {
        synchronized (AppHost.server.state) {
            return AppHost.server.chat.conversationOf(userId, AppHost.server.chat.group(group));
        }
    }
}
