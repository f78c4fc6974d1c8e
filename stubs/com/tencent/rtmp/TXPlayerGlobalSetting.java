// Stand-in for the Tencent LiteAV player SDK (com.tencent.rtmp), not the SDK itself: it keeps the
// settings; nothing is cached because nothing is downloaded.
package com.tencent.rtmp;

public final class TXPlayerGlobalSetting {

    private static String sCacheFolderPath;
    private static int sMaxCacheSize;

    private TXPlayerGlobalSetting() {
    }

    public static synchronized String getCacheFolderPath() {
        return sCacheFolderPath;
    }

    public static synchronized void setCacheFolderPath(String path) {
        sCacheFolderPath = path;
    }

    /**
     * The cache limit shared by every player, in MB.
     */
    public static synchronized void setMaxCacheSize(int sizeMB) {
        sMaxCacheSize = sizeMB;
    }
}
