// Stand-in for the Tencent face verification SDK (com.tencent.cloud.huiyansdkface), not the SDK
// itself.
package com.tencent.cloud.huiyansdkface.facelight.process;

public class FaceVerifyStatus {

    /**
     * How the face is checked; the app asks for GRADE.
     */
    public enum Mode {
        GRADE
    }
}
