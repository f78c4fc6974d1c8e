// Stand-in for the Tencent face verification SDK (com.tencent.cloud.huiyansdkface), not the SDK
// itself.
package com.tencent.cloud.huiyansdkface.facelight.api.result;

/**
 * The outcome of one verification: passed or not, and the error when not.
 */
public class WbFaceVerifyResult {

    private final boolean success;
    private final WbFaceError error;

    public WbFaceVerifyResult(boolean success, WbFaceError error) {
        this.success = success;
        this.error = error;
    }

    public boolean isSuccess() {
        return success;
    }

    public WbFaceError getError() {
        return error;
    }
}
