package com.fenlavik.qaapp.commerce;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewParent;
import android.widget.EditText;
import android.widget.PopupWindow;

import androidx.recyclerview.widget.RecyclerView;

import com.fenlavik.qaapp.AppHost;
import com.fenlavik.qaapp.R;
import com.fenlavik.qaapp.chat.ChatActivity;

import org.robolectric.RuntimeEnvironment;

/** Steps the commerce tests share: chats, tapping rows, confirming popups, passing results. */
public final class Shop {

    private Shop() {
    }


    /** Opens the chat's function panel and taps one of its items (R.id.layout_1..4). */
    public static void panelItem(ChatActivity chat, int itemId) {
        // The panel item is tapped only once the panel shows; before that it is not laid out to
        // take the click.
        AppHost.click(chat.findViewById(R.id.aiv_open_panel));
        AppHost.await("function panel", () -> chat.findViewById(R.id.fl_function_panel).isShown());
        // The click target is the item's root_ll, not the item itself.
        AppHost.click(chat.findViewById(itemId).findViewById(R.id.root_ll));
    }

    public static void type(View inputLayout, String text) {
        // Takes the EditText itself or a layout holding one as number_text.
        EditText edit = inputLayout instanceof EditText ? (EditText) inputLayout : inputLayout.findViewById(R.id.number_text);
        edit.setText(text);
        // Gives the screen time to react to the text, such as updating a hint, before the next
        // step.
        AppHost.settle(100);
    }

    /** Sets a user's payment balance (hundredths of 回答币) on the server. */
    public static void setBalance(long userId, int balance) throws Exception {
        // The server has to be running before its state can be changed.
        AppHost.startServers();
        synchronized (AppHost.server.state) {
            // 10000 means 100 回答币.
            AppHost.server.state.user(userId).info.put("payment_balance", balance);
        }
    }

    public static int balance(long userId) {
        synchronized (AppHost.server.state) {
            return AppHost.server.state.user(userId).info.optInt("payment_balance");
        }
    }

    /** The list row (a RecyclerView child) showing this text, once it shows; scrolls down to it as a user does. */
    public static View row(View root, String text) {
        View[] found = new View[1];
        // scrollDown always returns false, so each failed look scrolls a little and the wait tries
        // again.
        AppHost.await("row " + text, () -> (found[0] = find(root, text)) != null || scrollDown(root));
        View v = found[0];
        while (!(v.getParent() instanceof RecyclerView)) v = (View) v.getParent();
        return v;
    }

    /** Taps the text the way a user does (scrolling down to it): the nearest view that takes the click. */
    public static void tap(View root, String text) {
        View[] found = new View[1];
        AppHost.await("text " + text, () -> (found[0] = find(root, text)) != null || scrollDown(root));
        View v = found[0];
        // Climbs from the text to the nearest ancestor with a click listener and fails with a
        // message at the top.
        while (!v.hasOnClickListeners()) {
            ViewParent p = v.getParent();
            assertNotNull("nothing takes a click on " + text, p);
            v = (View) p;
        }
        AppHost.click(v);
    }

    /** Presses the confirm button of the confirmation popup now showing. */
    public static void confirm() {
        // Only the latest popup counts, and it must be showing and have a confirm button.
        AppHost.await("confirmation", () -> popup() != null && popup().isShowing()
                && popup().getContentView().findViewById(R.id.confirm_btn) != null);
        AppHost.click(popup().getContentView().findViewById(R.id.confirm_btn));
    }

    private static PopupWindow popup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }


    private static boolean scrollDown(View view) {
        // Scrolls every shown RecyclerView in the tree by half its height, nested ones included.
        if (view instanceof RecyclerView && view.isShown()) view.scrollBy(0, view.getHeight() / 2);
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) view;
            for (int i = 0; i < g.getChildCount(); i++) scrollDown(g.getChildAt(i));
        }
        return false;
    }

    private static View find(View view, String text) {
        // Hidden subtrees are skipped, so only text a user could see matches; the first match
        // depth-first wins.
        if (!view.isShown()) return null;
        // Text is trimmed before an exact comparison.
        if (view instanceof android.widget.TextView && text.equals(String.valueOf(((android.widget.TextView) view).getText()).trim())) {
            return view;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) view;
            for (int i = 0; i < g.getChildCount(); i++) {
                View hit = find(g.getChildAt(i), text);
                if (hit != null) return hit;
            }
        }
        return null;
    }
}
