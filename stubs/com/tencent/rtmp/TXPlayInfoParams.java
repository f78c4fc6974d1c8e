// Stand-in for the Tencent LiteAV player SDK (com.tencent.rtmp), not the SDK itself.
package com.tencent.rtmp;

/**
 * A cloud VOD source: the application id, the file id and its play signature.
 */
public class TXPlayInfoParams {

    final int appId;
    final String fileId;
    final String pSign;

    public TXPlayInfoParams(int appId, String fileId, String pSign) {
        this.appId = appId;
        this.fileId = fileId;
        this.pSign = pSign;
    }

    @Override
    public String toString() {
        return "TXPlayInfoParams{appId=" + appId + ", fileId=" + fileId + ", pSign=" + pSign + "}";
    }
}
