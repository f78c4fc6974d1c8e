/*
 * Relays a broadcast about a change to the user's own profile to whichever of three activities
 * received it. MainActivity and AccountActivity get the change type read from the intent, while
 * ActivateAnswerExpertActivity is only told that something changed.
 */
package com.fenlavik.qaapp.user.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.fenlavik.qaapp.main.MainActivity;
import com.fenlavik.qaapp.user.account.AccountActivity;
import com.fenlavik.qaapp.user.expert.ActivateAnswerExpertActivity;

public class ModifySelfInfoReceiver extends BroadcastReceiver {
    public static final int MODIFY_TYPE_NICKNAME       = 0x01;
    public static final int MODIFY_TYPE_FACE_URL       = 0x02;
    public static final int MODIFY_TYPE_INTRODUCTION   = 0x03;
    public static final int MODIFY_TYPE_GENDER         = 0x04;
    public static final int MODIFY_TYPE_CITY           = 0x05;
    public static final int MODIFY_TYPE_SCHOOL         = 0x06;
    public static final int MODIFY_TYPE_MAJOR          = 0x07;
    public static final int MODIFY_TYPE_GRADE          = 0x08;
    public static final int MODIFY_TYPE_PERFORMANCES   = 0x09;
    public static final int MODIFY_TYPE_STATUS         = 0x0A;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (null == intent)
            return;

        // Without the extra, type is -1, which matches none of the MODIFY_TYPE constants and is
        // still forwarded to the callbacks.
        int type = intent.getIntExtra("modify_self_info_type", -1);

        // The checks are independent rather than else-if, so a context matching several of these
        // types would be notified by each.
        if (context instanceof MainActivity) {
            ((MainActivity) context).onSelfInfoModified(type);
        }

        if (context instanceof AccountActivity) {
            ((AccountActivity) context).onSelfInfoModified(type);
        }

        if (context instanceof ActivateAnswerExpertActivity) {
            ((ActivateAnswerExpertActivity) context).onSelfInfoModified();
        }
    }
}
