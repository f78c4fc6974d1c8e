/*
 * Hands a WeChat authorization broadcast to WithdrawActivity by calling its onWxAuthorized with
 * the open id and access token extras; any other receiving context is ignored.
 */
package com.fenlavik.qaapp.user.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.fenlavik.qaapp.user.finance.WithdrawActivity;

public class DevWxAuthorizedReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (!(context instanceof WithdrawActivity))
            return;

        if (null == intent)
            return;

        // A missing extra yields null, which is passed on to onWxAuthorized unchanged.
        String strWxOpenId = intent.getStringExtra("wx_open_id");
        String strWxAccessToken = intent.getStringExtra("wx_access_token");
        ((WithdrawActivity) context).onWxAuthorized(strWxOpenId, strWxAccessToken);
    }
}
