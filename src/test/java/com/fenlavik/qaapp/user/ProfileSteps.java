package com.fenlavik.qaapp.user;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;


import com.fenlavik.qaapp.AppHost;
import com.fenlavik.qaapp.R;

import org.robolectric.RuntimeEnvironment;


import standin.State;

/** Steps the profile tests share: taps by text, popups, results. */
public final class ProfileSteps {

    private ProfileSteps() {
    }

    /** The server's record of a user (the servers run once the app is launched). */
    public static State.UserRec user(long id) {
        // Locked on the state because the server threads change it while tests read it.
        synchronized (AppHost.server.state) {
            return AppHost.server.state.user(id);
        }
    }

    /** Types into an EditText, or into the first EditText inside a layout. */
    public static void type(View view, String text) {
        ((EditText) find(view, v -> v instanceof EditText)).setText(text);
        // Lets text watchers and pending main-thread work run before the next step.
        AppHost.settle(100);
    }

    /** Taps the text as a user does: the nearest view that takes the click. */
    public static void tap(View root, String text) {
        View[] hit = new View[1];
        // The text may appear later, so the test waits for it; surrounding whitespace is ignored
        // when matching.
        AppHost.await("text " + text, () -> (hit[0] = find(root, v -> v instanceof TextView
                && text.equals(((TextView) v).getText().toString().trim()))) != null);
        View v = hit[0];
        // Climbs to the nearest ancestor that has a click listener, and fails if it reaches the
        // root without one.
        while (!v.hasOnClickListeners()) {
            assertNotNull("nothing takes a click on " + text, v.getParent());
            v = (View) v.getParent();
        }
        AppHost.click(v);
    }

    public static boolean shows(View root, String text) {
        return AppHost.visibleTexts(root).contains(text);
    }

    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Presses the confirm button of the popup now showing (confirmation dialogs, privacy...). */
    public static void confirm() {
        // Each popup() call returns the latest popup, so a popup that replaces another is picked
        // up.
        AppHost.await("confirmation", () -> popup() != null && popup().isShowing()
                && popup().getContentView().findViewById(R.id.confirm_btn) != null);
        AppHost.click(popup().getContentView().findViewById(R.id.confirm_btn));
    }

    public static PopupWindow popup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }


    private static View find(View view, java.util.function.Predicate<View> match) {
        // Hidden views and everything under them are skipped, so only shown text matches; the
        // search is depth-first in child order.
        if (!view.isShown()) return null;
        if (match.test(view)) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View hit = find(((ViewGroup) view).getChildAt(i), match);
                if (hit != null) return hit;
            }
        }
        return null;
    }
}
