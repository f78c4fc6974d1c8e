package com.fenlavik.qaapp.video;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.fenlavik.qaapp.AppHost;
import com.fenlavik.qaapp.R;
import com.fenlavik.qaapp.common.IActivityManager;
import com.fenlavik.qaapp.main.MainActivity;
import com.fenlavik.qaapp.user.account.sms.SmsLoginActivity;
import com.fenlavik.qaapp.user.home.info.MainHomeFragment;
import com.fenlavik.qaapp.video.display_list.video.MainVideoFragment;
import com.google.android.material.tabs.TabLayout;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.time.Duration;

/** Steps the video tests share: sign in by SMS as a user does, move between tabs, tap by text. */
public final class VideoSteps {

    private VideoSteps() {
    }

    /**
     * AppHost.launch, then hands the activity lifecycle to the app's current IActivityManager:
     * AppHost.newProcess drops the instance IApplication registered, so the app would never know
     * its foreground screen (the watch-time handler asks it).
     */
    public static MainActivity launch() throws Exception {
        MainActivity main = AppHost.launch();
        RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(IActivityManager.getInstance());
        return main;
    }

    /** Starts the app and signs in with the phone through the SMS login screen. */
    public static MainActivity signIn(String phone) throws Exception {
        return signIn(launch(), phone);
    }

    /**
     * Signs in from Home's name through the SMS login screen; when that screen closes the main
     * screen is paused and resumed as the system does, so Home asks the server about the new user.
     */
    public static MainActivity signIn(MainActivity main, String phone) {
        AppHost.click(tab(main, 4).findViewById(R.id.name_tv));
        SmsLoginActivity sms = AppHost.next(SmsLoginActivity.class);
        ((TextView) sms.findViewById(R.id.input_phone_layout).findViewById(R.id.number_text)).setText(phone);
        AppHost.click(sms.findViewById(R.id.sms_tv));
        AppHost.await("SMS code", () -> AppHost.server.smsCodeFor(phone) != null);
        ((TextView) sms.findViewById(R.id.input_sms_layout).findViewById(R.id.number_text)).setText(AppHost.server.smsCodeFor(phone));
        AppHost.click(sms.findViewById(R.id.privacy_iv));
        AppHost.click(sms.findViewById(R.id.next_rl));
        AppHost.await("sign-in", () -> sms.isFinishing() && main.getSelf().getAccount().logged);
        try {
            new Instrumentation().callActivityOnPause(main);
            Method resume = Activity.class.getDeclaredMethod("performResume", boolean.class, String.class);
            resume.setAccessible(true);
            resume.invoke(main, false, "SMS login closed");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        AppHost.settle(500);
        return main;
    }

    /** Lets the app run for this real time with its clock keeping pace (the app times views by the wall clock). */
    public static void runFor(long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Selects a tab of the main screen (2 video, 4 home) and returns its fragment's view. */
    public static View tab(MainActivity main, int index) {
        TabLayout tabs = main.findViewById(R.id.navigation_tl);
        tabs.getTabAt(index).select();
        AppHost.settle(300);
        Class<?> cls = index == 2 ? MainVideoFragment.class : MainHomeFragment.class;
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (cls.isInstance(f)) return f.getView();
        }
        throw new AssertionError("no " + cls.getSimpleName());
    }

    /** The shown view whose text is exactly this, or null. */
    public static View findText(View root, String text) {
        if (!root.isShown()) return null;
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
        AppHost.await("confirmation window", () -> {
            PopupWindow w = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
            return w != null && w.isShowing();
        });
        PopupWindow w = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        View button = w.getContentView().findViewById(R.id.confirm_btn);
        assertNotNull(button);
        AppHost.click(button);
    }

    /** Types into the input of an InputContentLayout and presses the title bar's confirm text. */
    public static void submit(Activity activity, int inputLayoutId, String text) {
        ((TextView) activity.findViewById(inputLayoutId).findViewById(R.id.input_edt)).setText(text);
        AppHost.click(activity.findViewById(R.id.custom_title_bar).findViewById(R.id.confirm_tv));
        AppHost.settle(200);
    }
}
