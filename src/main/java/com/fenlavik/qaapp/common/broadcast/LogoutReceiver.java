package com.fenlavik.qaapp.common.broadcast;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.fenlavik.qaapp.main.MainActivity;
import com.fenlavik.qaapp.user.account.SplashActivity;

/**
 * Receives "Logout", sent after the account signed out, and closes the activity that registered
 * the receiver. The splash screen, started as the new entry point right after the broadcast, stays.
 */
public class LogoutReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Non-activity contexts are ignored. The splash screen is also left open, since it is
        // where the app goes after logout.
        if (!(context instanceof Activity) || context instanceof SplashActivity) {
            return;
        }

        // 主页面退出时不再弹出退出确认
        if (context instanceof MainActivity) {
            ((MainActivity) context).setForceFinish(true);
        }

        Activity activity = (Activity) context;
        // An activity that is already finishing is left alone, so finish is requested only once.
        if (!activity.isFinishing()) {
            activity.finish();
        }
    }
}
