/*
 * Receives WeChat payment callbacks and passes the outcome on as a broadcast. The SDK reads the
 * intent in onCreate or onNewIntent and calls onResp. A pay response becomes a "DevWxPayResult"
 * broadcast, and its "wx_pay_result" text is chosen by errCode.
 */
package com.zenravik.admin.planm.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.fenlavik.qaapp.wxapi.WXApiProvider;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        try {
            // The API object is fetched from the provider on each call instead of being kept in a
            // field.
            IWXAPI api = WXApiProvider.getInstance().getWxApi();
            api.handleIntent(this.getIntent(), this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        IWXAPI api = WXApiProvider.getInstance().getWxApi();
        api.handleIntent(intent, this);
    }


    @Override
    public void onReq(BaseReq req) {

    }


    @Override
    public void onResp(BaseResp resp) {

        // Responses of other types are ignored, and the activity is then left open.
        if (resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {

            Intent intent = new Intent("DevWxPayResult");
            intent.setPackage(getPackageName());
            if (resp.errCode == 0) {
                intent.putExtra("wx_pay_result", "\u652f\u4ed8\u6210\u529f");
            } else if (resp.errCode == -1) {
                intent.putExtra("wx_pay_result", "\u652f\u4ed8\u5931\u8d25");
            } else {
                intent.putExtra("wx_pay_result", "\u4ea4\u6613\u4e2d\u6b62");
            }

            sendBroadcast(intent);
            finish();
        }
    }
}
