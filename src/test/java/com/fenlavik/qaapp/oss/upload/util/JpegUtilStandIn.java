package com.fenlavik.qaapp.oss.upload.util;

import android.graphics.Bitmap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Stand-in for the native library "jpegutil" that NativeUtil loads (no .so exists for the JVM):
 * its one entry point writes the bitmap as a JPEG of the given quality to the path, as the
 * library's libjpeg encoder does. Needs instrumentedPackages "com.fenlavik.qaapp.oss.upload.util".
 */
@Implements(NativeUtil.class)
public class JpegUtilStandIn {

    @Implementation
    protected static void __staticInitializer__() {
        // System.loadLibrary("jpegutil"): this class is the library.
    }

    @Implementation
    protected static int compressBitmap(Bitmap bitmap, int quality, String savePath) {
        try (FileOutputStream out = new FileOutputStream(savePath)) {
            return bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out) ? 1 : 0;
        } catch (IOException e) {
            return 0;
        }
    }
}
