package com.fenlavik.qaapp.chat;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.fenlavik.qaapp.AppHost;
import com.fenlavik.qaapp.R;
import com.fenlavik.qaapp.main.MainActivity;
import com.google.android.material.tabs.TabLayout;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

import standin.ChatState;

/** Steps the chat tests share: signing in, finding and tapping rows, chats, popups, server views. */
public final class ChatSteps {

    private ChatSteps() {
    }

    /** Starts the app, signs in by SMS as this seed user and waits for the chat socket. */
    public static MainActivity login(long userId) throws Exception {
        // The phone number is derived from the seed user id. For example, user 10002 signs in as
        // "13800000002".
        MainActivity main = AppHost.signIn(String.valueOf(13800000000L + userId - 10000));
        // Waits until the server's chat socket counts this user as connected, then settles 300 ms
        // before any step runs.
        AppHost.await("socket of " + userId, () -> AppHost.server.chat.socket.isConnected(userId));
        AppHost.settle(300);
        return main;
    }

    /** The unread badge on the conversation tab ("" when hidden). */
    public static String badge(MainActivity main) {
        TabLayout tabs = main.findViewById(R.id.navigation_tl);
        TextView tv = tabs.getTabAt(0).getCustomView().findViewById(R.id.unread_count_tv);
        // A hidden badge reads as "" rather than whatever text it last held, so tests can compare
        // against "".
        return tv.getVisibility() == View.VISIBLE ? tv.getText().toString() : "";
    }

    public static void type(View edit, String text) {
        ((EditText) edit).setText(text);
        AppHost.settle(100);
    }

    /** The first shown TextView under root whose text contains this text, or null. */
    public static TextView find(View root, String text) {
        // isShown() is false when this view or any ancestor is not visible, so the whole hidden
        // subtree is skipped.
        if (!root.isShown()) return null;
        // This is a substring match, and the first hit in depth-first order wins.
        if (root instanceof TextView && ((TextView) root).getText().toString().contains(text)) return (TextView) root;
        if (root instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) root;
            for (int i = 0; i < g.getChildCount(); i++) {
                TextView t = find(g.getChildAt(i), text);
                if (t != null) return t;
            }
        }
        return null;
    }

    /** Waits until the screen under root shows this text. */
    public static void shows(View root, String text) {
        AppHost.await("text " + text, () -> find(root, text) != null);
    }

    /** The first RecyclerView under root, or null. */
    private static RecyclerView list(View root) {
        if (root instanceof RecyclerView) return (RecyclerView) root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                RecyclerView r = list(((ViewGroup) root).getChildAt(i));
                if (r != null) return r;
            }
        }
        return null;
    }

    /** The list row (a RecyclerView child) showing this text, once it shows; scrolls the list as a user looks for it. */
    public static View row(View root, String text) {
        // A one-element array lets the lambda hand back its result, because captured locals must
        // be effectively final.
        View[] found = new View[1];
        AppHost.await("row " + text, () -> {
            if ((found[0] = find(root, text)) != null) return true;
            RecyclerView r = list(root);
            // Scrolls half a list height while more lies below. At the end it jumps back to
            // position 0, so the search keeps cycling until the wait gives up.
            if (r != null && r.canScrollVertically(1)) r.scrollBy(0, r.getHeight() / 2);
            else if (r != null) r.scrollToPosition(0);
            return false;
        });
        View v = found[0];
        while (!(v.getParent() instanceof RecyclerView)) v = (View) v.getParent();
        return v;
    }

    /** Taps the text as a user does: the nearest view that takes the click. */
    public static void tap(View root, String text) {
        View v = row(root, text);
        // Searches again inside the row to get the text view itself, not the whole row.
        v = find(v, text);
        // Climbs to the first ancestor with a click listener. The assert fails once the climb runs
        // out of parents.
        while (!v.hasOnClickListeners()) {
            ViewParent p = v.getParent();
            assertNotNull("nothing takes a click on " + text, p);
            v = (View) p;
        }
        AppHost.click(v);
    }

    /** Long-presses the conversation row showing this text and returns the action window. */
    public static View longPress(View root, String text) {
        // The long press goes to the row's root_ll, not to the row view itself.
        row(root, text).findViewById(R.id.root_ll).performLongClick();
        AppHost.settle(100);
        return popup();
    }

    /** Long-presses the message row showing this text and taps one action (R.id.*_layout) of its window. */
    public static void messageAction(ChatActivity chat, String text, int actionId) {
        View row = row(chat.findViewById(R.id.message_recycler), text);
        row.findViewById(R.id.wrapper_ll).performLongClick();
        AppHost.settle(100);
        // Inside the action layout, main_ll is the view that takes the click.
        AppHost.click(popup().findViewById(actionId).findViewById(R.id.main_ll));
    }

    /** The content of the popup window showing now. */
    public static View popup() {
        // This is the application's most recent popup. If no new popup opened, an earlier one can
        // come back.
        PopupWindow w = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertNotNull("no popup", w);
        return w.getContentView();
    }

    /** Opens the chat in this conversation row of the conversation tab and waits until it is entered. */
    public static ChatActivity chatFromList(MainActivity main, String rowText) {
        tap(AppHost.tab(main, 0), rowText);
        ChatActivity chat = AppHost.next(ChatActivity.class);
        // The chat counts as entered only once its input layout is visible.
        AppHost.await("chat entered", () -> chat.findViewById(R.id.input_message_layout).getVisibility() == View.VISIBLE);
        return chat;
    }

    /** Types a text in the chat and taps send (which takes one tap a second). */
    public static void send(ChatActivity chat, String text) {
        type(chat.findViewById(R.id.message_edt), text);
        // The 1000 ms wait keeps this tap at least a second away from a send tap just before it.
        AppHost.settle(1000);
        AppHost.click(chat.findViewById(R.id.send_btn));
    }

    /** A tap with the pressed state a finger gives (switches only act on pressed taps). */
    public static void press(View v) {
        v.setPressed(true);
        v.performClick();
        v.setPressed(false);
        AppHost.settle(100);
    }

    /** A touch event at screen coordinates sent to the view. */
    public static void touch(View v, int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        // Down time and event time are equal, and the meta state is 0.
        MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
        v.dispatchTouchEvent(e);
        // The event goes back to the pool only after it has been dispatched.
        e.recycle();
    }

    /** A finger drag down over the list (scrolls towards older rows), ending with the finger lifted. */
    public static void dragDown(View list) {
        // Starts mid-width, a fifth of the way down. Step i moves to y + i·h/2, so for h = 1000
        // the last move is at 200 + 40·500 = 20200.
        float x = list.getWidth() / 2f, y = list.getHeight() / 5f;
        touch(list, MotionEvent.ACTION_DOWN, x, y);
        for (int i = 1; i <= 40; i++) {
            AppHost.settle(20);
            touch(list, MotionEvent.ACTION_MOVE, x, y + i * list.getHeight() / 2f);
        }
        // y + 20·h is the last move's point, so lifting the finger adds no further distance.
        touch(list, MotionEvent.ACTION_UP, x, y + 20 * list.getHeight());
        // 1500 ms lets the fling and any loading it starts finish.
        AppHost.settle(1500);
    }

    /** The user's conversation with a group as the server gives it to the app. */
    public static JSONObject conv(long userId, long groupId) throws Exception {
        return AppHost.server.chat.conversationJsonOf(userId, groupId);
    }

    /** The sum the badge shows: unread of the user's conversations with remind on and not blocked. */
    public static int unreadTotal(long userId) throws Exception {
        int n = 0;
        // Holding the server state lock over the whole sum keeps the list and its counts from
        // changing between reads.
        synchronized (AppHost.server.state) {
            for (ChatState.ConvRec c : AppHost.server.chat.conversationList(userId)) {
                if (c.remindPermitted && !c.blocked) n += AppHost.server.chat.unreadCount(c);
            }
        }
        return n;
    }

    /** A new post (article group) by this author on the server, with a first message. */
    public static ChatState.GroupRec newPost(long authorId, String title) throws Exception {
        synchronized (AppHost.server.state) {
            // Column 1, no tabs, and a first message of the title plus "：正文".
            return AppHost.server.chat.createArticleGroup(authorId, title, 1, new ArrayList<>(), title + "：正文");
        }
    }

    /** An image message (a stored OSS object) from a user in a group, as if sent from the app. */
    public static ChatState.MsgRec sendImage(long userId, long groupId, String key) throws Exception {
        synchronized (AppHost.server.state) {
            JSONArray images = new JSONArray().put(new JSONObject().put("url", key).put("width", 300).put("height", 200));
            return AppHost.server.chat.post(AppHost.server.chat.group(groupId), userId, ChatState.MSG_IMAGE, "",
                    images, null, -1, -1, false, "", null);
        }
    }

    /** The last message of a group on the server. */
    public static ChatState.MsgRec last(long groupId) {
        synchronized (AppHost.server.state) {
            ChatState.GroupRec g = AppHost.server.chat.group(groupId);
            // Precondition: the group has at least one message. An empty list throws
            // IndexOutOfBoundsException.
            return g.messages.get(g.messages.size() - 1);
        }
    }
}
