/*
 * Keeps two config strings in a singleton that getInstance creates lazily under a class lock, and
 * load fills them from a JSON object. optString is called without a fallback, so any key missing
 * from the JSON sets its field to an empty string instead of keeping the earlier value.
 */
package com.fenlavik.qaapp.data;

import org.json.JSONObject;

// 应用配置接口
public class AppConfigs {
    private static AppConfigs appConfigs;

    public static AppConfigs getInstance() {
        if (appConfigs == null) {
            synchronized (AppConfigs.class) {
                if (appConfigs == null) {
                    appConfigs = new AppConfigs();
                }
            }
        }

        return appConfigs;
    }

    private String mWxAppID;
    private String mWxAppSecretKey;

    public AppConfigs() {
        mWxAppID = "";
        mWxAppSecretKey = "";
    }

    public void load(JSONObject jsonObject) throws Exception {
        mWxAppID = jsonObject.optString("wx_app_id");
        mWxAppSecretKey = jsonObject.optString("wx_app_secret_key");
    }

    public String getWxAppID() {
        return mWxAppID;
    }

    public String getWxAppSecretKey() {
        return mWxAppSecretKey;
    }
}
