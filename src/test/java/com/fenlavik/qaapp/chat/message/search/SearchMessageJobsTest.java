/*
 * Checks message search inside a chat. Starting from a conversation with three messages, the test
 * goes through the contact info screen to the search screen and searches a keyword. It taps the
 * hit and checks that the browse screen opens at that message, with the conversation around it
 * shown.
 */
package com.fenlavik.qaapp.chat.message.search;

import static org.junit.Assert.assertEquals;

import com.fenlavik.qaapp.AppHost;
import com.fenlavik.qaapp.R;
import com.fenlavik.qaapp.chat.ChatActivity;
import com.fenlavik.qaapp.chat.ChatSteps;
import com.fenlavik.qaapp.chat.conversation.ContactInfoActivity;
import com.fenlavik.qaapp.main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.ChatState;

@RunWith(RobolectricTestRunner.class)
public class SearchMessageJobsTest {

    // Job 22: the chat's info → search by keyword → tap a hit → browse the chat at that message.
    @Test
    public void searchInChatAndBrowseFromHit() throws Exception {
        String tag = " " + System.nanoTime();
        AppHost.startServers();
        AppHost.server.chat.sendText(10002, 10001, "陈老师，想约一次算法辅导" + tag);
        // The hit is kept so its id can be compared with the one handed to the browse screen.
        ChatState.MsgRec hit = AppHost.server.chat.sendText(10002, 10001, "动态规划那章我还没看懂" + tag);
        AppHost.server.chat.sendText(10001, 10002, "周末可以" + tag);
        MainActivity main = ChatSteps.login(10001);
        // The chat is opened from the list row that shows its latest message.
        ChatActivity chat = ChatSteps.chatFromList(main, "周末可以" + tag);
        AppHost.click(chat.findViewById(R.id.action_iv));
        ContactInfoActivity info = AppHost.next(ContactInfoActivity.class);
        ChatSteps.shows(info.getWindow().getDecorView(), "林学姐");
        AppHost.click(info.findViewById(R.id.search_lcv));

        SearchMessageActivity search = AppHost.next(SearchMessageActivity.class);
        ChatSteps.type(search.findViewById(R.id.aet_search), "动态规划");
        ChatSteps.tap(search.findViewById(R.id.drag_recycler), "动态规划那章我还没看懂" + tag);
        BrowseMessageActivity browse = AppHost.next(BrowseMessageActivity.class);
        assertEquals(hit.id, browse.getIntent().getLongExtra("message_id", -1));
        ChatSteps.shows(browse.getWindow().getDecorView(), "动态规划那章我还没看懂" + tag);
        // A later message shows too, so browsing shows the conversation around the hit, not the
        // hit alone.
        ChatSteps.shows(browse.getWindow().getDecorView(), "周末可以" + tag);
    }
}
