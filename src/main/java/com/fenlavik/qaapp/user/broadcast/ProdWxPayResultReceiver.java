/*
 * Passes a WeChat payment result broadcast on to DepositActivity, calling onWxPayResult with the
 * result string extra.
 */
package com.fenlavik.qaapp.user.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.fenlavik.qaapp.user.finance.DepositActivity;

public class ProdWxPayResultReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {

        // Delivery to any other context does nothing, so the cast below cannot fail.
        if (!(context instanceof DepositActivity))
            return;

        if (null == intent)
            return;

        String strResult = intent.getStringExtra("wx_pay_result");
        ((DepositActivity)context).onWxPayResult(strResult);
    }
}
