/*
 * Passes a WeChat authorization broadcast on to WithdrawActivity, calling onWxAuthorized with the
 * open id and access token extras; other receiving contexts are ignored.
 */
package com.fenlavik.qaapp.user.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.fenlavik.qaapp.user.finance.WithdrawActivity;

public class ProdWxAuthorizedReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (!(context instanceof WithdrawActivity))
            return;

        if (null == intent)
            return;

        // A missing extra comes back as null and reaches onWxAuthorized as null.
        String strWxOpenId = intent.getStringExtra("wx_open_id");
        String strWxAccessToken = intent.getStringExtra("wx_access_token");
        ((WithdrawActivity) context).onWxAuthorized(strWxOpenId, strWxAccessToken);
    }
}
