// Stand-in for the Tencent face verification SDK (com.tencent.cloud.huiyansdkface), not the SDK
// itself. Face verification is an outside sign-in service that cannot run here, so this stand-in
// never passes a face: every login fails with STANDIN_UNAVAILABLE, on the main looper.
package com.tencent.cloud.huiyansdkface.facelight.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.tencent.cloud.huiyansdkface.facelight.api.listeners.WbCloudFaceVerifyLoginListener;
import com.tencent.cloud.huiyansdkface.facelight.api.listeners.WbCloudFaceVerifyResultListener;
import com.tencent.cloud.huiyansdkface.facelight.api.result.WbFaceError;
import com.tencent.cloud.huiyansdkface.facelight.api.result.WbFaceVerifyResult;
import com.tencent.cloud.huiyansdkface.facelight.process.FaceVerifyStatus;

import java.io.Serializable;

public class WbCloudFaceVerifySdk {

    public static final String STANDIN_UNAVAILABLE = "STANDIN_UNAVAILABLE";
    private static final String STANDIN_DESC = "人脸核身服务在此环境中不可用";

    private static volatile WbCloudFaceVerifySdk sInstance;

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    /**
     * One verification order, put into the login bundle under "inputData".
     */
    public static class InputData implements Serializable {
        public final String faceId;
        public final String orderNo;
        public final String appId;
        public final String version;
        public final String nonce;
        public final String userId;
        public final String sign;
        public final FaceVerifyStatus.Mode verifyMode;
        public final String keyLicence;

        public InputData(String faceId, String orderNo, String appId, String version, String nonce,
                         String userId, String sign, FaceVerifyStatus.Mode verifyMode, String keyLicence) {
            this.faceId = faceId;
            this.orderNo = orderNo;
            this.appId = appId;
            this.version = version;
            this.nonce = nonce;
            this.userId = userId;
            this.sign = sign;
            this.verifyMode = verifyMode;
            this.keyLicence = keyLicence;
        }
    }

    public static WbCloudFaceVerifySdk getInstance() {
        if (sInstance == null) {
            synchronized (WbCloudFaceVerifySdk.class) {
                if (sInstance == null) {
                    sInstance = new WbCloudFaceVerifySdk();
                }
            }
        }
        return sInstance;
    }

    /**
     * Answers onLoginFailed: the verification service cannot be reached from here.
     */
    public void initAdvSdk(Context context, Bundle data, WbCloudFaceVerifyLoginListener listener) {
        mMainHandler.post(() -> listener.onLoginFailed(new WbFaceError(STANDIN_UNAVAILABLE, STANDIN_DESC)));
    }

    /**
     * Only reachable after a successful login, which this stand-in never gives; answers a result
     * that did not pass.
     */
    public void startWbFaceVerifySdk(Context context, WbCloudFaceVerifyResultListener listener) {
        mMainHandler.post(() -> listener.onFinish(
                new WbFaceVerifyResult(false, new WbFaceError(STANDIN_UNAVAILABLE, STANDIN_DESC))));
    }
}
