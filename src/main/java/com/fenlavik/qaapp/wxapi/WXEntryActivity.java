/*
 * Activity the WeChat SDK calls back with results. Every result shows a toast and closes the
 * activity. On a successful login authorization, the code is exchanged for an access token through
 * NetworkUtil. MyHandler then parses the JSON reply and broadcasts the openid and token, limited
 * to this app's package, as "DevWxAuthorized".
 */
package com.fenlavik.qaapp.wxapi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.fenlavik.qaapp.data.AppConfigs;
import com.fenlavik.qaapp.utils.NetworkUtil;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

import org.json.JSONException;
import org.json.JSONObject;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
    private static final String TAG = "WXEntryActivity";

    private IWXAPI api;
    private MyHandler handler;

    /**
     * Both values are read from AppConfigs when the activity instance is created.
     */
    private final String mWxAppID = AppConfigs.getInstance().getWxAppID();
    private final String mWxAppSecret = AppConfigs.getInstance().getWxAppSecretKey();


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Relies on WXApiProvider.init having run first. Otherwise api is null and the
        // handleIntent call throws, which the catch below logs.
        api = WXApiProvider.getInstance().getWxApi();
        handler = new MyHandler(this);
        try {
            Intent intent = getIntent();
            api.handleIntent(intent, this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stores the new intent so later getIntent calls return it, not the launch intent.
        setIntent(intent);
        // Unlike onCreate, this call is not wrapped in a try block.
        api.handleIntent(intent, this);
    }

    @Override
    public void onResp(BaseResp resp) {
        String text;

        // Each known result code maps to its own toast text, and any other code falls to the
        // default text.
        switch (resp.errCode) {
            case BaseResp.ErrCode.ERR_AUTH_DENIED:
                text = "用户已拒绝微信授权";
                break;
            case BaseResp.ErrCode.ERR_UNSUPPORT:
                text = "不支持此项功能";
                break;
            case BaseResp.ErrCode.ERR_USER_CANCEL:
                text = "用户取消微信授权";
                break;
            case BaseResp.ErrCode.ERR_OK:
                text = "用户已授权微信";
                // Only authorization responses start the token exchange. Other successful
                // responses just show the toast.
                if (resp.getType() == ConstantsAPI.COMMAND_SENDAUTH) {      //判断是否是微信授权返回
                    SendAuth.Resp sendResp = ((SendAuth.Resp) resp);
                    String code = sendResp.code;
                    // The final argument 1 matches the msg.what that MyHandler checks for.
                    NetworkUtil.sendWxAPI(
                            handler,
                            String.format("https://api.weixin.qq.com/sns/oauth2/access_token?appid=%s&secret=%s&code=%s&grant_type=authorization_code", mWxAppID, mWxAppSecret, code),
                            1
                    );
                }
                break;
            default:
                text = "未知请求";
                break;
        }

        Toast.makeText(this, text, Toast.LENGTH_SHORT).show();

        // Finishes whatever the outcome. The token reply still reaches MyHandler, which does not
        // depend on the activity.
        finish();
    }

    @Override
    public void onReq(BaseReq baseReq) {
    }

    /**
     * Static and holding only the application context, so a reply that arrives after finish does
     * not keep the activity alive.
     */
    private static class MyHandler extends Handler {
        private final Context appContext;

        public MyHandler(WXEntryActivity wxEntryActivity) {
            appContext = wxEntryActivity.getApplicationContext();
        }

        @Override
        public void handleMessage(Message msg) {
            // Messages with any other what value are ignored.
            if (msg.what == 1) {
                Bundle data = msg.getData();
                try {
                    String result = data.getString("result");
                    // A message with no "result" entry is ignored.
                    if (result != null) {
                        JSONObject jsonObject = new JSONObject(result);
                        String openId = jsonObject.getString("openid");
                        String accessToken = jsonObject.getString("access_token");
                        // The values of refresh_token and scope are discarded. A reply missing
                        // either one still throws, so nothing is broadcast.
                        jsonObject.getString("refresh_token");
                        jsonObject.getString("scope");

                        Intent intent = new Intent("DevWxAuthorized");
                        // Limits delivery to receivers inside this app's package.
                        intent.setPackage(appContext.getPackageName());
                        intent.putExtra("wx_open_id", openId);
                        intent.putExtra("wx_access_token", accessToken);
                        appContext.sendBroadcast(intent);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
