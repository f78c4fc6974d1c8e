// Stand-in for the Tencent face verification SDK (com.tencent.cloud.huiyansdkface), not the SDK
// itself.
package com.tencent.cloud.huiyansdkface.facelight.api.result;

/**
 * Why a login or a verification did not go through: a code and a readable description.
 */
public class WbFaceError {

    private final String code;
    private final String desc;

    public WbFaceError(String code, String desc) {
        this.code = code;
        this.desc = desc;
    }

    public String getCode() {
        return code;
    }

    public String getDesc() {
        return desc;
    }

    @Override
    public String toString() {
        return "WbFaceError{code=" + code + ", desc=" + desc + "}";
    }
}
