package com.fenlavik.qaapp.utils;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.fenlavik.qaapp.http.HttpServiceClient;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Plain GET requests to the WeChat open API, run on a new thread. The result goes back to the
 * handler as a message with the given what: sendWxAPI puts the body text under "result",
 * getImage puts the bytes under "imgdata" and the tag under "facetype". On failure the key is
 * missing (null).
 */
public class NetworkUtil {

    public static void sendWxAPI(final Handler handler, final String url, final int what) {
        // A new thread per call, because execute() blocks and Android does not allow network calls
        // on the main thread.
        new Thread(() -> {
            Bundle data = new Bundle();
            try {
                byte[] body = get(url);
                if (body != null) {
                    // A non-2xx response, an empty body and an exception all leave "result"
                    // absent.
                    data.putString("result", new String(body, "UTF-8"));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            sendMessage(handler, what, data);
        }).start();
    }

    public static void getImage(final Handler handler, final String url, final int what, final String faceType) {
        new Thread(() -> {
            Bundle data = new Bundle();
            // Put in before the request, so "facetype" is present even when the download fails.
            data.putString("facetype", faceType);
            try {
                byte[] body = get(url);
                if (body != null) {
                    data.putByteArray("imgdata", body);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            sendMessage(handler, what, data);
        }).start();
    }

    private static byte[] get(String url) throws Exception {
        Request request = new Request.Builder().url(url).get().build();
        // try-with-resources closes the response. The body is read before the close, so its bytes
        // are still available.
        try (Response response = HttpServiceClient.getClient().newCall(request).execute()) {
            ResponseBody body = response.body();
            if (!response.isSuccessful() || body == null) {
                return null;
            }
            return body.bytes();
        }
    }

    private static void sendMessage(Handler handler, int what, Bundle data) {
        // With no handler the result is dropped.
        if (handler == null) {
            return;
        }
        Message msg = Message.obtain();
        msg.what = what;
        msg.setData(data);
        // Delivered on the handler's own looper thread, not on this worker thread.
        handler.sendMessage(msg);
    }
}
