package com.fenlavik.qaapp.chat;

import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;


import com.fenlavik.qaapp.AppHost;
import com.fenlavik.qaapp.R;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Steps the expert, post and search tests share: finding and tapping texts. */
public final class PostSteps {

    private PostSteps() {
    }

    /** The shown text view under root whose text is exactly this, or null. */
    public static View findText(View root, String text) {
        if (!root.isShown()) return null;
        // This is an exact match after trimming, unlike ChatSteps.find, which matches any
        // substring.
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString().trim())) return root;
        // The instanceof check in the loop condition lets views that are not groups end the loop
        // at once.
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = findText(((ViewGroup) root).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /** Waits until the view shows all these texts. */
    public static void await(View root, String... texts) {
        // One wait per text, in order. Each lambda captures its own loop variable.
        for (String text : texts) AppHost.await("\"" + text + "\"", () -> findText(root, text) != null);
    }

    /** Waits for the text inside the view and taps it (or the nearest tappable parent). */
    public static void tap(View root, String text) {
        await(root, text);
        View v = findText(root, text);
        while (!v.hasOnClickListeners() && v.getParent() instanceof View) v = (View) v.getParent();
        AppHost.click(v);
    }

    /** Presses the confirm button of the confirmation window showing now. */
    public static void confirm() {
        // Nothing waits here, so the popup must already be showing.
        PopupWindow w = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        AppHost.click(w.getContentView().findViewById(R.id.confirm_btn));
    }

    /** The content of the dialog (e.g. a bottom sheet) showing now. */
    public static View dialog() {
        // isShowing() is checked as well, since the latest dialog can be one already dismissed.
        AppHost.await("a dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }
}
