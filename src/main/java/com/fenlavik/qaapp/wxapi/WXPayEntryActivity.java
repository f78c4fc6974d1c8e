/*
 * Activity the WeChat SDK calls back with payment results. A payment response is re-sent inside
 * the app as a "DevWxPayResult" broadcast carrying one text for success, one for ERR_COMM and one
 * for every other code, and then the activity closes. Responses of any other type are ignored and
 * leave the activity open.
 */
package com.fenlavik.qaapp.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // Needs WXApiProvider.init to have run. A failure here is only logged.
            WXApiProvider.getInstance().getWxApi().handleIntent(getIntent(), this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        // Unlike onCreate, a failure here is not caught.
        WXApiProvider.getInstance().getWxApi().handleIntent(intent, this);
    }

    @Override
    public void onResp(BaseResp baseResp) {
        // Only payment responses produce a broadcast and finish the activity.
        if (baseResp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
            Intent intent = new Intent("DevWxPayResult");
            intent.setPackage(getPackageName());
            if (baseResp.errCode == BaseResp.ErrCode.ERR_OK) {
                intent.putExtra("wx_pay_result", "支付成功");
            } else if (baseResp.errCode == BaseResp.ErrCode.ERR_COMM) {
                intent.putExtra("wx_pay_result", "支付失败");
            } else {
                intent.putExtra("wx_pay_result", "交易中止");
            }
            sendBroadcast(intent);

            finish();
        }
    }

    @Override
    public void onReq(BaseReq baseReq) {

    }
}
