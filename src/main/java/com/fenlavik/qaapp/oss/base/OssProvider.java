/*
 * Caches one set of STS credentials for the process and fetches a new set from the server's
 * /oss/sts endpoint when none is held or the held set is old. runOss is the entry point: it calls
 * back success at once with cached values, or requests new ones and calls back after load stores
 * them. The download and upload handlers then read the key id, secret and token through the
 * getters.
 */
package com.fenlavik.qaapp.oss.base;

import android.text.TextUtils;

import com.fenlavik.qaapp.common.IActivity;
import com.fenlavik.qaapp.http.AuthHttpRequest;
import com.fenlavik.qaapp.http.IHttpCallBack;

import org.json.JSONObject;

public class OssProvider {
    private static OssProvider ossProvider;
    private static final String TAG = "OssProvider";
    private String accessKeyId = "";
    private String accessKeySecret = "";
    private String securityToken = "";
    /**
     * -1 means never loaded; otherwise it holds the server-sent time, compared with the device
     * clock in milliseconds.
     */
    private long lastRefreshTime = -1;

    public static OssProvider getInstance() {
        if (ossProvider == null) {
            synchronized (OssProvider.class) {
                if (ossProvider == null) {
                    ossProvider = new OssProvider();
                }
            }
        }
        return ossProvider;
    }

    public OssProvider() {

    }

    /**
     * Example: with lastRefreshTime 1,000,000 and a current time of 2,900,000, the age is
     * 1,900,000 ms, above 1,800,000, so a new request is made.
     */
    public void runOss(IActivity activity, OssStsCallBack ossStsCallBack) {
        if ((isEmpty() || expired())) {
            getOssAuthorization(activity, ossStsCallBack);
        } else if (ossStsCallBack != null) {
            ossStsCallBack.onGetOssAuthorizationSucc();
        }
    }

    public void getOssAuthorization(IActivity activity, OssStsCallBack callBack) {
        // Without an activity no request is made, and the failure callback runs synchronously.
        if (activity == null) {
            if (callBack != null) {
                callBack.onGetOssAuthorizationFail();
            }
            return;
        }

        new AuthHttpRequest(activity)
                .addDefaultUser()
                .url("/oss/sts")
                .params()
                .callback(new IHttpCallBack() {
                    @Override
                    public void onSuccess(JSONObject result) throws Exception {
                        // If load throws on a missing field, the success callback is not called.
                        load(result);
                        if (callBack != null) {
                            callBack.onGetOssAuthorizationSucc();
                        }
                    }

                    @Override
                    public void onError(int code, String msg) {
                        if (callBack != null) {
                            callBack.onGetOssAuthorizationFail();
                        }
                    }
                })
                .execute();
    }

    /**
     * Requires all four fields; org.json throws when one is absent, and fields set before the
     * failing one keep their new values.
     */
    public void load(JSONObject result) throws Exception {
        setAccessKeyId(result.getString("access_key_id"));
        setAccessKeySecret(result.getString("access_key_secret"));
        setSecurityToken(result.getString("security_token"));
        setLastRefreshTime(result.getLong("last_refresh_time"));
    }

    /**
     * Any blank string or an unset time counts as empty and forces a fetch.
     */
    private boolean isEmpty() {
        return TextUtils.isEmpty(accessKeyId) ||
                TextUtils.isEmpty(accessKeySecret) ||
                TextUtils.isEmpty(securityToken) ||
                lastRefreshTime == -1;
    }

    private boolean expired() {
        // Credentials count as stale once more than 30 minutes have passed since lastRefreshTime.
        return lastRefreshTime == -1 || (System.currentTimeMillis() - lastRefreshTime) > 30 * 60 * 1000;
    }

    public String getAccessKeyId() {
        return accessKeyId;
    }

    public void setAccessKeyId(String accessKeyId) {
        this.accessKeyId = accessKeyId;
    }

    public String getAccessKeySecret() {
        return accessKeySecret;
    }

    public void setAccessKeySecret(String accessKeySecret) {
        this.accessKeySecret = accessKeySecret;
    }

    public String getSecurityToken() {
        return securityToken;
    }

    public void setSecurityToken(String securityToken) {
        this.securityToken = securityToken;
    }

    public long getLastRefreshTime() {
        return lastRefreshTime;
    }

    public void setLastRefreshTime(long lastRefreshTime) {
        this.lastRefreshTime = lastRefreshTime;
    }
}
