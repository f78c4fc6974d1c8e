/*
 * Hands a WeChat payment result broadcast to DepositActivity by calling onWxPayResult with the
 * result string extra.
 */
package com.fenlavik.qaapp.user.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.fenlavik.qaapp.user.finance.DepositActivity;

public class DevWxPayResultReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Any other receiving context is ignored, which also keeps the cast below valid.
        if (!(context instanceof DepositActivity))
            return;

        if (null == intent)
            return;

        String strResult = intent.getStringExtra("wx_pay_result");
        ((DepositActivity)context).onWxPayResult(strResult);
    }
}
