/*
 * Makes an activity-registered receiver get that activity, not the ContextImpl, as onReceive's
 * context. The lifecycle callback that install() registers gives each activity's ContextImpl the
 * activity as its outer context before onCreate. The registerReceiver overrides then read that
 * outer context and register a wrapper that passes the activity on. sWrapped is static and shared
 * by every shadowed ContextImpl: it maps each wrapped receiver to its wrapper so
 * unregisterReceiver can remove the wrapper it registered.
 */
package com.fenlavik.qaapp;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.HashMap;
import java.util.Map;

/**
 * Android hands a receiver that an activity registered that activity as onReceive's context (the
 * app's receivers dispatch on "context instanceof MainActivity"); Robolectric hands it the sender's
 * ContextImpl. This gives each activity's ContextImpl the activity as outer context (as
 * ActivityThread does) and delivers to receivers registered there with that outer context.
 * Installed for every test by robolectric.properties; AppHost.newProcess calls {@link #install()}.
 */
@Implements(className = "android.app.ContextImpl")
public class ActivityReceivers extends ShadowContextImpl {
    /**
     * Keyed by the app's receiver, so registering the same receiver again replaces its entry with
     * the newer wrapper.
     */
    private static final Map<BroadcastReceiver, BroadcastReceiver> sWrapped = new HashMap<>();
    /**
     * The application install() last ran for; a different one means a new test, because
     * Robolectric builds an application per test.
     */
    private static Application sApp;
    @RealObject
    private Context mReal;

    private static final Application.ActivityLifecycleCallbacks OUTER_CONTEXT = new Application.ActivityLifecycleCallbacks() {
        @Override
        public void onActivityPreCreated(Activity a, Bundle b) {
            // Pre-created runs before onCreate, so receivers registered in onCreate already find
            // the activity as outer context; setOuterContext is not public API, hence reflection.
            ReflectionHelpers.callInstanceMethod(a.getBaseContext(), "setOuterContext", ClassParameter.from(Context.class, a));
        }

        public void onActivityCreated(Activity a, Bundle b) {}
        public void onActivityStarted(Activity a) {}
        public void onActivityResumed(Activity a) {}
        public void onActivityPaused(Activity a) {}
        public void onActivityStopped(Activity a) {}
        public void onActivitySaveInstanceState(Activity a, Bundle b) {}
        public void onActivityDestroyed(Activity a) {}
    };

    /** Sets each new activity as its ContextImpl's outer context (once per test's application). */
    public static void install() {
        Application app = RuntimeEnvironment.getApplication();
        // Same application means the callback is already registered; registering again would set
        // the outer context twice per activity.
        if (app == sApp) return;
        sApp = app;
        // Wrappers from the previous test's contexts are dropped so they cannot be matched in this
        // test.
        sWrapped.clear();
        app.registerActivityLifecycleCallbacks(OUTER_CONTEXT);
    }

    private BroadcastReceiver wrap(BroadcastReceiver receiver) {
        // Read at registration time, so receivers registered before the outer context was set, or
        // on a non-activity context, are passed through unwrapped.
        Context outer = ReflectionHelpers.callInstanceMethod(mReal, "getOuterContext");
        if (receiver == null || !(outer instanceof Activity)) return receiver;
        BroadcastReceiver wrapped = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The context Robolectric passes is ignored; the activity captured at registration
                // is delivered instead.
                receiver.onReceive(outer, intent);
            }
        };
        sWrapped.put(receiver, wrapped);
        return wrapped;
    }

    @Implementation
    protected Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        // Every overload wraps before delegating, so dispatch always reaches the wrapper, never
        // the receiver directly.
        return super.registerReceiver(wrap(receiver), filter);
    }

    @Implementation
    protected Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter, int flags) {
        return super.registerReceiver(wrap(receiver), filter, flags);
    }

    @Implementation
    protected Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter, String permission, Handler handler) {
        return super.registerReceiver(wrap(receiver), filter, permission, handler);
    }

    @Implementation
    protected Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter, String permission, Handler handler, int flags) {
        return super.registerReceiver(wrap(receiver), filter, permission, handler, flags);
    }

    @Implementation
    protected void unregisterReceiver(BroadcastReceiver receiver) {
        // remove returns the wrapper actually registered; a receiver that was never wrapped is
        // unregistered as itself.
        BroadcastReceiver wrapped = sWrapped.remove(receiver);
        super.unregisterReceiver(wrapped != null ? wrapped : receiver);
    }
}
