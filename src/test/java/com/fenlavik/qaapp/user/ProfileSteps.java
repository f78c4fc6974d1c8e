package com.fenlavik.qaapp.user;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.fenlavik.qaapp.AppHost;
import com.fenlavik.qaapp.R;
import com.fenlavik.qaapp.main.MainActivity;
import com.fenlavik.qaapp.user.account.sms.SmsLoginActivity;
import com.fenlavik.qaapp.user.base.UserProvider;
import com.fenlavik.qaapp.user.home.info.MainHomeFragment;
import com.google.android.material.tabs.TabLayout;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBroadcastReceiver;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import standin.State;

/** Steps the profile tests share: SMS sign-in, main tabs, taps by text, popups, results. */
public final class ProfileSteps {

    private ProfileSteps() {
    }

    /** Starts the app as AppHost.launch does, with broadcasts reaching activities as on a device. */
    public static MainActivity launch() throws Exception {
        trackActivities();
        return AppHost.launch();
    }

    /** Starts the app and signs in by SMS from the Home tab as the user of this seed phone. */
    public static MainActivity login(String phone) throws Exception {
        MainActivity main = launch();
        AppHost.click(home(main).findViewById(R.id.name_tv));
        SmsLoginActivity sms = AppHost.next(SmsLoginActivity.class);
        type(sms.findViewById(R.id.input_phone_layout), phone);
        int asked = AppHost.server.hits("/user/request_sms_code");
        AppHost.click(sms.findViewById(R.id.input_sms_layout).findViewById(R.id.sms_tv));
        AppHost.await("SMS code", () -> AppHost.server.hits("/user/request_sms_code") > asked);
        type(sms.findViewById(R.id.input_sms_layout), AppHost.server.smsCodeFor(phone));
        AppHost.click(sms.findViewById(R.id.privacy_iv));
        AppHost.click(sms.findViewById(R.id.next_move_layout).findViewById(R.id.next_rl));
        long id;
        synchronized (AppHost.server.state) {
            id = AppHost.server.state.userByPhone(Long.parseLong(phone)).id;
        }
        AppHost.await("login", () -> sms.isFinishing() && UserProvider.getInstance().getSelfUser().getUserID() == id);
        AppHost.settle(300);
        return main;
    }

    /** The server's record of a user (the servers run once the app is launched). */
    public static State.UserRec user(long id) {
        synchronized (AppHost.server.state) {
            return AppHost.server.state.user(id);
        }
    }

    public static View home(MainActivity main) {
        return tab(main, 4, MainHomeFragment.class);
    }

    /** Selects a main tab and returns its fragment's view. */
    public static View tab(MainActivity main, int index, Class<? extends Fragment> cls) {
        TabLayout tabs = main.findViewById(R.id.navigation_tl);
        tabs.getTabAt(index).select();
        AppHost.settle(200);
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (cls.isInstance(f)) return f.getView();
        }
        throw new AssertionError("no " + cls.getSimpleName());
    }

    /** Types into an EditText, or into the first EditText inside a layout. */
    public static void type(View view, String text) {
        ((EditText) find(view, v -> v instanceof EditText)).setText(text);
        AppHost.settle(100);
    }

    /** Taps the text as a user does: the nearest view that takes the click. */
    public static void tap(View root, String text) {
        View[] hit = new View[1];
        AppHost.await("text " + text, () -> (hit[0] = find(root, v -> v instanceof TextView
                && text.equals(((TextView) v).getText().toString().trim()))) != null);
        View v = hit[0];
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
        AppHost.await("confirmation", () -> popup() != null && popup().isShowing()
                && popup().getContentView().findViewById(R.id.confirm_btn) != null);
        AppHost.click(popup().getContentView().findViewById(R.id.confirm_btn));
    }

    public static PopupWindow popup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    /** Hands a finished screen's result to the screen that started it. */
    public static void deliverResult(Activity finished, Activity starter) {
        AppHost.await("finish of " + finished.getClass().getSimpleName(), finished::isFinishing);
        shadowOf(starter).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(),
                shadowOf(finished).getResultIntent());
        AppHost.settle(300);
    }

    /** The user comes back to this screen from another one: it pauses and resumes. */
    public static void returnTo(Activity activity) {
        ReflectionHelpers.callInstanceMethod(Activity.class, activity, "performPause");
        ReflectionHelpers.callInstanceMethod(Activity.class, activity, "performResume",
                ClassParameter.from(boolean.class, false), ClassParameter.from(String.class, "returned"));
        AppHost.settle(300);
    }

    private static View find(View view, java.util.function.Predicate<View> match) {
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

    /*
     * Android hands a receiver the context that registered it (for an activity's receiver, the
     * activity: the app's receivers dispatch on "context instanceof MainActivity"); Robolectric hands
     * it the sender's ContextImpl. The two shadows below note which live activity registers each
     * receiver (the innermost activity code on the stack) and hand that activity to onReceive.
     */
    private static final List<Activity> LIVE = new ArrayList<>();
    private static final Map<BroadcastReceiver, Activity> OWNERS = new WeakHashMap<>();

    /** Keeps track of the live activities (see {@link ActivityReceivers}). */
    public static void trackActivities() {
        LIVE.clear();
        RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityPreCreated(Activity activity, Bundle state) {
                LIVE.add(activity);
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle state) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle state) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                LIVE.remove(activity);
            }
        });
    }

    @Implements(className = "android.app.ContextImpl")
    public static class ActivityRegistrations extends ShadowContextImpl {
        @Implementation
        protected Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
            note(receiver);
            return super.registerReceiver(receiver, filter);
        }

        @Implementation
        protected Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter, int flags) {
            note(receiver);
            return super.registerReceiver(receiver, filter, flags);
        }

        private static void note(BroadcastReceiver receiver) {
            for (StackTraceElement frame : new Throwable().getStackTrace()) {
                for (int i = LIVE.size() - 1; i >= 0; i--) {
                    for (Class<?> c = LIVE.get(i).getClass(); c != Activity.class; c = c.getSuperclass()) {
                        if (c.getName().equals(frame.getClassName())) {
                            OWNERS.put(receiver, LIVE.get(i));
                            return;
                        }
                    }
                }
            }
        }
    }

    @Implements(BroadcastReceiver.class)
    public static class ActivityReceivers extends ShadowBroadcastReceiver {
        @RealObject
        private BroadcastReceiver real;

        @Override
        protected void onReceive(Context context, Intent intent) {
            super.onReceive(OWNERS.containsKey(real) ? OWNERS.get(real) : context, intent);
        }
    }
}
