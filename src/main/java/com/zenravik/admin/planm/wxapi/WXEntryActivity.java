/*
 * Receives the result of a WeChat login request and turns it into an in-app broadcast. The SDK
 * reads the launching intent in onCreate or onNewIntent and reports back through onResp. For a
 * successful auth response, onResp builds an OAuth access_token URL from the app id, app secret
 * and returned code, and hands it to NetworkUtil.sendWxAPI together with MyHandler and tag 1.
 * Every response shows a toast and closes the activity. MyHandler later parses the JSON reply and
 * broadcasts the open id and access token under action "DevWxAuthorized" to this app only.
 */
package com.zenravik.admin.planm.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.fenlavik.qaapp.data.AppConfigs;
import com.fenlavik.qaapp.utils.NetworkUtil;
import com.fenlavik.qaapp.wxapi.WXApiProvider;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    private static final String TAG = "WXEntryActivity";

    /**
     * Both values are read from the AppConfigs singleton once per instance, when the object is
     * constructed and before onCreate runs.
     */
    private final String mWxAppID = AppConfigs.getInstance().getWxAppID();
    private final String mWxAppSecret = AppConfigs.getInstance().getWxAppSecretKey();

    private IWXAPI api;

    /**
     * Created in onCreate and passed to sendWxAPI so that the network reply comes back through
     * MyHandler instead of this activity.
     */
    private MyHandler handler;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        api = WXApiProvider.getInstance().getWxApi();
        handler = new MyHandler(this);

        try {
            Intent intent = getIntent();
            // Exceptions are only printed, so a bad intent leaves the activity open, because
            // finish is only reached through onResp.
            api.handleIntent(intent, this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent makes later getIntent calls return this one rather than the
        // intent that first launched the activity.
        setIntent(intent);
        api.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq req) {

    }

    @Override
    public void onResp(BaseResp resp) {

        // This default text stays when errCode matches none of the four cases below.
        String errInfo = "\u672a\u77e5\u8bf7\u6c42";

        switch (resp.errCode) {
            case BaseResp.ErrCode.ERR_OK:
                //用户同意
                errInfo = "\u7528\u6237\u5df2\u6388\u6743\u5fae\u4fe1";
                // Only auth responses start the token exchange; any other successful type just
                // shows the toast.
                if (resp.getType() == ConstantsAPI.COMMAND_SENDAUTH) {
                    //resp的类型是注册的类型(ConstantsAPI.COMMAND_SENDAUTH)
                    SendAuth.Resp sendResp = (SendAuth.Resp) resp;
                    String code = sendResp.code;
                    String strURL = String.format("https://api.weixin.qq.com/sns/oauth2/access_token?appid=%s&secret=%s&code=%s&grant_type=authorization_code", mWxAppID, mWxAppSecret, code);
                    // The 1 becomes msg.what, which MyHandler checks before handling the reply.
                    NetworkUtil.sendWxAPI(handler, strURL, 1);
                }
                break;
            case BaseResp.ErrCode.ERR_USER_CANCEL:
                //用户取消微信授权
                errInfo = "\u7528\u6237\u53d6\u6d88\u5fae\u4fe1\u6388\u6743";
                break;
            case BaseResp.ErrCode.ERR_AUTH_DENIED:
                //用户已拒绝微信授权
                errInfo = "\u7528\u6237\u5df2\u62d2\u7edd\u5fae\u4fe1\u6388\u6743";
                break;
            case BaseResp.ErrCode.ERR_UNSUPPORT:
                //不支持此项功能
                errInfo = "\u4e0d\u652f\u6301\u6b64\u9879\u529f\u80fd";
                break;
        }

        Toast.makeText(WXEntryActivity.this, errInfo, Toast.LENGTH_SHORT).show();
        // The activity finishes whatever the outcome, usually before the token reply arrives.
        finish();
    }


    private static class MyHandler extends Handler {

        private final WeakReference<WXEntryActivity> wxEntryActivityWeakReference;

        public MyHandler(WXEntryActivity activity) {
            wxEntryActivityWeakReference = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            // Messages with any other what value are dropped.
            if (msg.what == 1) {
                Bundle bundle = msg.getData();
                try {
                    String result = bundle.getString("result");
                    // When the bundle has no "result" string, nothing happens and no broadcast is
                    // sent.
                    if (result != null) {
                        JSONObject obj = new JSONObject(result);
                        // getString throws JSONException when a key is absent, for example in a
                        // reply without openid, so the catch below runs and no broadcast is sent.
                        String openID = obj.getString("openid");
                        String accessToken = obj.getString("access_token");
                        String refreshToken = obj.getString("refresh_token");
                        String scope = obj.getString("scope");

                        // Only the open id and access token are added to the broadcast.
                        Intent intent = new Intent("DevWxAuthorized");
                        intent.putExtra("wx_open_id", openID);
                        intent.putExtra("wx_access_token", accessToken);
                        // the activity finishes right after the request, so it may already be collected
                        WXEntryActivity activity = wxEntryActivityWeakReference.get();
                        if (activity != null) {
                            // Setting the package limits delivery to receivers inside this app.
                            intent.setPackage(activity.getPackageName());
                            activity.sendBroadcast(intent);
                        }

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

    }

}
