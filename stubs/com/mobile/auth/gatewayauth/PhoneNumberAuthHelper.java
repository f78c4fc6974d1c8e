// Stand-in for the Aliyun number authentication SDK (com.mobile.auth.gatewayauth), not the SDK
// itself. One-tap number login is an outside sign-in service that cannot run here: the environment
// check, the page speed-up and the token request all fail, on the main looper, with
// CODE_UNAVAILABLE, the failure code the app answers with its SMS login.
package com.mobile.auth.gatewayauth;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.mobile.auth.gatewayauth.model.TokenRet;

public class PhoneNumberAuthHelper {

    // The service type of checkEnvAvailable for a login (SplashActivity passes the bare 2).
    public static final int SERVICE_TYPE_LOGIN = 2;

    // A failed result: IActivity's token listener sends "600011" to the SMS login, and its check
    // listener does so for any failure.
    public static final String CODE_UNAVAILABLE = "600011";
    private static final String MSG_UNAVAILABLE = "本机号码认证在此环境中不可用";

    private static volatile PhoneNumberAuthHelper sInstance;

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final Reporter mReporter = new Reporter();
    private TokenResultListener mListener;
    private String mSecretInfo;
    private AuthUIConfig mAuthUIConfig;

    /**
     * The log switch of the SDK.
     */
    public static class Reporter {
        private boolean mLoggerEnable;

        public void setLoggerEnable(boolean enable) {
            mLoggerEnable = enable;
        }
    }

    private PhoneNumberAuthHelper() {
    }

    /**
     * The one helper of the process; listener becomes the one that hears the answers.
     */
    public static PhoneNumberAuthHelper getInstance(Context context, TokenResultListener listener) {
        if (sInstance == null) {
            synchronized (PhoneNumberAuthHelper.class) {
                if (sInstance == null) {
                    sInstance = new PhoneNumberAuthHelper();
                }
            }
        }
        sInstance.setAuthListener(listener);
        return sInstance;
    }

    public Reporter getReporter() {
        return mReporter;
    }

    public void setAuthSDKInfo(String secretInfo) {
        mSecretInfo = secretInfo;
    }

    public void setAuthListener(TokenResultListener listener) {
        mListener = listener;
    }

    public void setAuthUIConfig(AuthUIConfig config) {
        mAuthUIConfig = config;
    }

    /**
     * This is empty here, unlike the SDK, which removes the custom XML layouts registered for its
     * auth page.
     */
    public void removeAuthRegisterXmlConfig() {
    }

    public void removeAuthRegisterViewConfig() {
    }

    /**
     * Answers onTokenFailed: no SIM card or mobile network usable for number authentication.
     */
    public void checkEnvAvailable(int serviceType) {
        failToListener();
    }

    public void accelerateLoginPage(int timeoutMS, PreLoginResultListener listener) {
        mMainHandler.post(() -> {
            if (listener != null) {
                listener.onTokenFailed("", MSG_UNAVAILABLE);
            }
        });
    }

    /**
     * Answers onTokenFailed; no auth page is shown.
     */
    public void getLoginToken(Context context, int timeoutMS) {
        failToListener();
    }

    /**
     * No auth page is ever shown, so there is nothing to close.
     */
    public void quitLoginPage() {
    }

    private void failToListener() {
        TokenRet ret = new TokenRet();
        ret.setCode(CODE_UNAVAILABLE);
        ret.setMsg(MSG_UNAVAILABLE);
        String json = ret.toJsonString();
        mMainHandler.post(() -> {
            // The listener at answer time hears it, as with a late answer of a real service.
            TokenResultListener listener = mListener;
            if (listener != null) {
                listener.onTokenFailed(json);
            }
        });
    }
}
