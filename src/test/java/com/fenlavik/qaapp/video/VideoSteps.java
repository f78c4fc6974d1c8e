package com.fenlavik.qaapp.video;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;


import com.fenlavik.qaapp.AppHost;
import com.fenlavik.qaapp.R;

import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/** Steps the video tests share: run the clock, tap by text, confirm, submit. */
public final class VideoSteps {

    private VideoSteps() {
    }

    /** Lets the app run for this real time with its clock keeping pace (the app times views by the wall clock). */
    public static void runFor(long millis) {
        // Each pass advances the main looper by 10 ms and then sleeps 10 ms of real time. This
        // keeps the looper's clock and the wall clock roughly together for the whole span.
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // Wrapped so callers need no throws clause. An interrupt ends the run with an
                // error.
                throw new RuntimeException(e);
            }
        }
    }

    /** The shown view whose text is exactly this, or null. */
    public static View findText(View root, String text) {
        // Hidden views and their subtrees never match, so text on a hidden page is not found.
        if (!root.isShown()) return null;
        // Match is on the trimmed text, otherwise exact. The search is depth first and returns the
        // first match in child order.
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString().trim())) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = findText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Waits for the text on the activity's screen and taps it (or the nearest tappable parent). */
    public static void tapText(Activity activity, String text) {
        tapText(activity.getWindow().getDecorView(), text);
    }

    /** Waits for the text under the view (a dialog's window, say) and taps it. */
    public static void tapText(View root, String text) {
        AppHost.await("\"" + text + "\"", () -> findText(root, text) != null);
        // Searched again because the wait keeps no result. After the wait it is not null.
        View v = findText(root, text);
        while (!v.isClickable() && v.getParent() instanceof View) v = (View) v.getParent();
        AppHost.click(v);
    }

    /** Waits until the activity's screen shows all these texts. */
    public static void awaitTexts(Activity activity, String... texts) {
        View root = activity.getWindow().getDecorView();
        for (String text : texts) {
            AppHost.await("\"" + text + "\" on " + activity.getClass().getSimpleName(), () -> findText(root, text) != null);
        }
    }

    /** Presses the confirm button of the confirmation window now showing. */
    public static void confirm() {
        press(R.id.confirm_btn);
    }

    /** Presses the cancel button of the confirmation window now showing. */
    public static void cancel() {
        press(R.id.cancel_btn);
    }

    private static void press(int buttonId) {
        // Only the latest popup is checked, so an older popup still showing is never pressed.
        AppHost.await("confirmation window", () -> {
            PopupWindow w = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
            return w != null && w.isShowing();
        });
        PopupWindow w = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        View button = w.getContentView().findViewById(buttonId);
        // Fails at once if the latest popup has no such button.
        assertNotNull(button);
        AppHost.click(button);
    }

    /** Types into the input of an InputContentLayout and presses the title bar's confirm text. */
    public static void submit(Activity activity, int inputLayoutId, String text) {
        ((TextView) activity.findViewById(inputLayoutId).findViewById(R.id.input_edt)).setText(text);
        AppHost.click(activity.findViewById(R.id.custom_title_bar).findViewById(R.id.confirm_tv));
        // Lets the click's effects, such as a toast or a confirmation window, run before the
        // caller checks them.
        AppHost.settle(200);
    }
}
