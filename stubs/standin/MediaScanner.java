// Stand-in for the device's media scanner, not the scanner itself: a Robolectric shadow of
// MediaScannerConnection (whose callback Robolectric never calls), installed for every run by
// src/test/resources/robolectric.properties. It indexes nothing.
package standin;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;

/** Reports each file scanned on the main looper, as the device does once it has scanned it. */
@Implements(MediaScannerConnection.class)
public class MediaScanner {

    @Implementation
    protected static void scanFile(Context context, String[] paths, String[] mimeTypes,
                                   MediaScannerConnection.OnScanCompletedListener callback) {
        for (String path : paths) {
            if (callback != null) new Handler(Looper.getMainLooper()).post(() -> callback.onScanCompleted(path, Uri.fromFile(new File(path))));
        }
    }
}
