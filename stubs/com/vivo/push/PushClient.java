// Stand-in for the vivo push SDK (com.vivo.push), not the SDK itself. Push is an outside service
// that cannot run here: turning push on answers STATE_UNAVAILABLE on the main looper and there is
// never a register id (getRegId gives null).
package com.vivo.push;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class PushClient {

    public static final int STATE_SUCCESS = 0;
    public static final int STATE_UNAVAILABLE = 1;

    private static volatile PushClient sInstance;

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private boolean mInitialized;

    private PushClient() {
    }

    public static PushClient getInstance(Context context) {
        if (sInstance == null) {
            synchronized (PushClient.class) {
                if (sInstance == null) {
                    sInstance = new PushClient();
                }
            }
        }
        return sInstance;
    }

    public void initialize() {
        mInitialized = true;
    }

    public void turnOnPush(IPushActionListener listener) {
        mMainHandler.post(() -> {
            if (listener != null) {
                listener.onStateChanged(STATE_UNAVAILABLE);
            }
        });
    }

    /**
     * The register id; the stand-in never has one.
     */
    public String getRegId() {
        return null;
    }
}
