package com.fenlavik.qaapp.chat;

import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.fenlavik.qaapp.AppHost;
import com.fenlavik.qaapp.R;
import com.fenlavik.qaapp.main.MainActivity;
import com.fenlavik.qaapp.user.account.sms.SmsLoginActivity;
import com.fenlavik.qaapp.user.home.info.MainHomeFragment;
import com.google.android.material.tabs.TabLayout;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Steps the expert, post and search tests share: sign-in, main tabs, finding and tapping texts. */
public final class PostSteps {

    private PostSteps() {
    }

    /** Starts the app and signs in with a phone through the SMS login screen, as a user does. */
    public static MainActivity signIn(String phone) throws Exception {
        MainActivity main = AppHost.launch();
        AppHost.click(tab(main, 4, MainHomeFragment.class).findViewById(R.id.name_tv));
        SmsLoginActivity sms = AppHost.next(SmsLoginActivity.class);
        ((TextView) sms.findViewById(R.id.input_phone_layout).findViewById(R.id.number_text)).setText(phone);
        AppHost.click(sms.findViewById(R.id.sms_tv));
        AppHost.await("SMS code", () -> AppHost.server.smsCodeFor(phone) != null);
        ((TextView) sms.findViewById(R.id.input_sms_layout).findViewById(R.id.number_text)).setText(AppHost.server.smsCodeFor(phone));
        AppHost.click(sms.findViewById(R.id.privacy_iv));
        AppHost.click(sms.findViewById(R.id.next_rl));
        AppHost.await("sign-in", () -> sms.isFinishing() && main.getSelf().getAccount().logged);
        return main;
    }

    /** Selects a tab of the main screen and returns the view of its fragment of that class. */
    public static View tab(MainActivity main, int index, Class<? extends Fragment> cls) {
        TabLayout tabs = main.findViewById(R.id.navigation_tl);
        tabs.getTabAt(index).select();
        AppHost.settle(300);
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (cls.isInstance(f)) return f.getView();
        }
        throw new AssertionError("no " + cls.getSimpleName());
    }

    /** The shown text view under root whose text is exactly this, or null. */
    public static View findText(View root, String text) {
        if (!root.isShown()) return null;
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString().trim())) return root;
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = findText(((ViewGroup) root).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /** Waits until the view shows all these texts. */
    public static void await(View root, String... texts) {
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
        PopupWindow w = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        AppHost.click(w.getContentView().findViewById(R.id.confirm_btn));
    }

    /** The content of the dialog (e.g. a bottom sheet) showing now. */
    public static View dialog() {
        AppHost.await("a dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }
}
