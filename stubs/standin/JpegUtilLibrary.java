// Stand-in for the native library "jpegutil" that NativeUtil loads with System.loadLibrary (no such
// library exists for the JVM that hosts the app here), not the library itself: a Robolectric shadow
// of NativeUtil, installed for every run by src/test/resources/robolectric.properties (shadows, and
// instrumentedPackages "com.fenlavik.qaapp.oss.upload.util").
package standin;

import android.graphics.Bitmap;

import com.fenlavik.qaapp.oss.upload.util.NativeUtil;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.FileOutputStream;
import java.io.IOException;

/** Its one entry point writes the bitmap as a JPEG of the given quality to the path, as the library's encoder does. */
@Implements(NativeUtil.class)
public class JpegUtilLibrary {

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
