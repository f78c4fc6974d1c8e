package com.fenlavik.qaapp.brand_push;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.fenlavik.qaapp.brand_push.vivo.VIVOPushHandler;
import com.fenlavik.qaapp.brand_push.xiaomi.XiaomiPushHandler;
import com.fenlavik.qaapp.common.IActivity;
import com.fenlavik.qaapp.common.IActivityManager;
import com.fenlavik.qaapp.data.LocalDataProvider;
import com.fenlavik.qaapp.http.AuthHttpRequest;
import com.fenlavik.qaapp.http.IHttpCallBack;
import com.fenlavik.qaapp.user.base.User;
import com.fenlavik.qaapp.user.base.UserProvider;
import com.fenlavik.qaapp.utils.immerse_status_bar.OsUtil;

import org.json.JSONObject;

/**
 * Registers the phone brand's push service (Xiaomi or Vivo) and records the register id the
 * service hands back with the server, for the signed-in user. An id is recorded only once: the
 * recorded id is kept in LocalDataProvider, and callers clear it before registering again after
 * a login.
 */
public class BrandPushHandler {

    private static BrandPushHandler brandPushHandler;

    // Huawei push token; empty while the device has no Huawei push service
    private String mHuaweiPushToken = "";

    /**
     * Created on first use. The second null check inside the lock stops two threads that both saw
     * null from each creating an instance.
     */
    public static BrandPushHandler getInstance() {
        if (brandPushHandler == null) {
            synchronized (BrandPushHandler.class) {
                if (brandPushHandler == null) {
                    brandPushHandler = new BrandPushHandler();
                }
            }
        }
        return brandPushHandler;
    }

    // 按手机品牌注册推送；注册结果由各品牌的回调交给 recordPushRegisterID
    public void registerPush(Context context) {
        // Xiaomi is checked before Vivo. A phone of any other brand registers nothing here, so
        // recordPushRegisterID is never reached through this path.
        if (OsUtil.isBrandXiaoMi()) {
            XiaomiPushHandler.getInstance().register(context);
        } else if (OsUtil.isBrandVivo()) {
            VIVOPushHandler.getInstance().register(context);
        }
    }

    public String getHuaweiPushToken() {
        return mHuaweiPushToken;
    }

    // 向服务器记录推送注册ID，brand 为 "xiaomi"、"vivo" 或 "huawei"
    public void recordPushRegisterID(final String registerID, String brand) {
        // A null or empty id sends no request.
        if (TextUtils.isEmpty(registerID)) {
            return;
        }
        final LocalDataProvider localDataProvider = LocalDataProvider.getInstance();
        // An id equal to the one already recorded sends nothing, so repeated callbacks with the
        // same id cost one request.
        if (registerID.equals(localDataProvider.getPushRegisterID())) {
            return;
        }
        User self = UserProvider.getInstance().getSelfUser();
        // Without a signed-in user holding a token nothing is sent and nothing is stored, so a
        // later call with the same id tries again.
        if (self == null || self.getToken() == null) {
            return;
        }

        // 回调不依赖页面，在网络线程返回
        Activity currentActivity = IActivityManager.getInstance().getCurrentActivity();
        // Null when the front activity is not an IActivity.
        IActivity activity = currentActivity instanceof IActivity ? (IActivity) currentActivity : null;
        new AuthHttpRequest(activity)
                .inMainThread(false)
                .addUser(self)
                .url("/user/record_push_register_id")
                .params("register_id", registerID, "brand", brand, "os", "android")
                .callback(new IHttpCallBack() {
                    @Override
                    public void onSuccess(JSONObject data) throws Exception {
                        // The id is stored only after the server accepts it. A failed request
                        // leaves the old value, so the same id is sent again on the next call.
                        localDataProvider.updatePushRegisterID(registerID);
                    }

                    // A failure is dropped silently. Nothing is stored.
                    @Override
                    public void onError(int errCode, String errMsg) {
                    }
                })
                .execute();
    }
}
