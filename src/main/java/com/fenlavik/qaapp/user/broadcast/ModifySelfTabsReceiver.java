/*
 * Relays a broadcast about a change to the user's own tabs: MainActivity receives the interest or
 * expertise type code, while ActivateAnswerExpertActivity is only told that a change happened.
 */
package com.fenlavik.qaapp.user.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.fenlavik.qaapp.main.MainActivity;
import com.fenlavik.qaapp.user.expert.ActivateAnswerExpertActivity;

public class ModifySelfTabsReceiver extends BroadcastReceiver {
    public static final int MODIFY_TYPE_INTEREST   = 0x01;
    public static final int MODIFY_TYPE_EXPERTISE  = 0x02;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (null == intent)
            return;

        // A missing extra gives -1, which matches neither constant, and it is forwarded as is.
        int type = intent.getIntExtra("modify_self_tabs_type", -1);

        if (context instanceof MainActivity) {
            ((MainActivity) context).onSelfTabsModified(type);
        }

        if (context instanceof ActivateAnswerExpertActivity) {
            ((ActivateAnswerExpertActivity) context).onSelfTabsModified();
        }
    }
}
