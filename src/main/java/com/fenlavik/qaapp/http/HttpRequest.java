/*
 * Sends one JSON POST to the app server and turns the outcome into a call on an IHttpCallBack. The
 * setters store the URL path, the alternating key/value parameters, the token and the callback.
 * execute serializes the parameters, adds a bearer header when auth is required, and queues the
 * call on a background task after 50 ms. With an activity, results go through the activity's
 * runOnUiThread; without one, they arrive on the network callback thread only if inMainThread is
 * false. Each error goes first to onError, which reports it to ErrorHandler, and then to the
 * callback.
 */
package com.fenlavik.qaapp.http;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fenlavik.qaapp.common.IActivity;
import com.fenlavik.qaapp.utils.BackgroundTasks;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONObject;

public class HttpRequest {

    private final OkHttpClient mClient;
    private boolean mInMainThread;
    private IActivity mActivity;
    private String mUrl;
    private Object[] mParams;
    private boolean mRequireAuth;
    private String mAccessToken;
    private IHttpCallBack mCallBack;

    /**
     * The activity may be null. If inMainThread is also left true, the network result or error is
     * never delivered.
     */
    public HttpRequest(@Nullable IActivity activity) {
        mClient = HttpServiceClient.getClient();
        mInMainThread = true;
        mActivity = activity;
        mUrl = "";
        mParams = new Object[0];
        mRequireAuth = false;
        mAccessToken = "";
        mCallBack = null;
    }

    @NonNull
    public HttpRequest inMainThread(boolean inMainThread) {
        this.mInMainThread = inMainThread;
        return this;
    }

    @NonNull
    public HttpRequest url(@NonNull String url) {
        mUrl = url;
        return this;
    }

    @NonNull
    public HttpRequest params(@NonNull  Object... params) {
        mParams = params;
        return this;
    }

    @NonNull
    public HttpRequest requireAuth(boolean requireAuth) {
        mRequireAuth = requireAuth;
        return this;
    }

    @NonNull
    public HttpRequest accessToken(@NonNull String accessToken) {
        mAccessToken = accessToken;
        return this;
    }

    @NonNull
    public HttpRequest callback(@NonNull IHttpCallBack callBack) {
        mCallBack = callBack;
        return this;
    }

    public void execute() {
        JSONObject jo = new JSONObject();
        try {
            // Keys and values alternate, and an odd trailing element is dropped: ("a", 1, "b")
            // sends {"a":1}. A non-String key reports error 100 to ErrorHandler only, and nothing
            // is sent.
            for (int i = 0; i < mParams.length / 2; ++i) {
                jo.put((String) mParams[i * 2], mParams[i * 2 + 1]);
            }
        } catch (Exception e) {
            e.printStackTrace();
            onError(100, "网络错误，请求参数错误");
            return;
        }

        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json"), jo.toString());
        final Request request;
        if (mRequireAuth) {
            request = new Request.Builder()
                    .url(HttpServiceClient.getServerUrl() + mUrl)
                    .post(requestBody)
                    .header("Authorization", "Bearer " + mAccessToken)
                    .build();
        } else {
            request = new Request.Builder()
                    .url(HttpServiceClient.getServerUrl() + mUrl)
                    .post(requestBody)
                    .build();
        }

        // The background task and the 50 ms delay only postpone enqueueing; OkHttp then runs the
        // call asynchronously.
        BackgroundTasks.getInstance().postDelayed(()-> {
            mClient.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(@NonNull Call call, @NonNull IOException e) {
                    if (mActivity != null) {
                        mActivity.runOnUiThread(()-> callBackErrFailConnection());
                    } else if (!mInMainThread) {
                        callBackErrFailConnection();
                    }
                }

                @Override
                public void onResponse(@NonNull Call call, @NonNull Response response) {
                    // With no activity and delivery asked for on the main thread, there is nowhere
                    // to deliver, so the response is dropped.
                    if (mActivity == null && mInMainThread) {
                        return;
                    }

                    ResponseBody body = response.body();
                    if (body == null) {
                        if (mActivity != null) {
                            mActivity.runOnUiThread(() -> callbackErrEmptyData());
                        } else {
                            callbackErrEmptyData();
                        }
                        return;
                    }

                    try {
                        // The body is parsed as JSON before the status is checked, so a non-2xx
                        // reply whose body is not JSON is reported as 102, not as its HTTP code.
                        JSONObject data = new JSONObject(body.string());
                        // A 2xx reply is logged by onSuccess and then checked for the server's own
                        // err_code.
                        if (response.isSuccessful()) {
                            onSuccess(data);
                            if (mActivity != null) {
                                mActivity.runOnUiThread(() -> {
                                    try {
                                        // A missing err_code or result, or an exception thrown by
                                        // the caller's onSuccess, ends up here as error 104.
                                        callbackApiResult(data);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        callbackErrParseData();
                                    }
                                });
                            } else {
                                try {
                                    callbackApiResult(data);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    callbackErrParseData();
                                }
                            }
                        } else {
                            if (mActivity != null) {
                                mActivity.runOnUiThread(() -> callbackErrUnsuccessfulResponse(response));
                            } else {
                                callbackErrUnsuccessfulResponse(response);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        if (mActivity != null) {
                            mActivity.runOnUiThread(() -> callbackErrNoResponse());
                        } else {
                            callbackErrNoResponse();
                        }
                    }
                    // Release the response
                    response.close();
                }
            });
        }, 50);
    }

    /**
     * Each fixed-code helper reports to ErrorHandler through onError first, then to the callback
     * if one is set. Codes 101 to 104 mean connection failure, unreadable body, null body and
     * unparsable result.
     */
    private void callBackErrFailConnection() {
        String message = "网络错误，连接请求失败";
        onError(101, message);
        if (mCallBack != null) {
            mCallBack.onError(101, message);
        }
    }

    private void callbackErrNoResponse() {
        String message = "网络错误，请求未响应";
        onError(102, message);
        if (mCallBack != null) {
            mCallBack.onError(102, message);
        }
    }

    private void callbackErrEmptyData() {
        String message = "网络错误，未收到返回数据";
        onError(103, message);
        if (mCallBack != null) {
            mCallBack.onError(103, message);
        }
    }

    private void callbackErrParseData() {
        String message = "网络错误，返回数据解析失败";
        onError(104, message);
        if (mCallBack != null) {
            mCallBack.onError(104, message);
        }
    }

    /**
     * The HTTP status and reason phrase become the error code and message, so a 403 reply arrives
     * as errCode 403, which AuthHttpRequest treats as a cue to refresh the token.
     */
    private void callbackErrUnsuccessfulResponse(Response response) {
        int errCode = response.code();
        String errMsg = response.message();
        onError(errCode, errMsg);
        if (mCallBack != null) {
            mCallBack.onError(errCode, errMsg);
        }
    }

    /**
     * err_code is required and err_msg defaults to empty. Code 0 passes the result object to the
     * callback; any other code is handled as an error with the server's code and message.
     */
    private void callbackApiResult(JSONObject data) throws Exception {
        int errCode = data.getInt("err_code");
        String errMsg = data.optString("err_msg");
        if (errCode == 0) {
            JSONObject result = data.getJSONObject("result");
            if (mCallBack != null) {
                mCallBack.onSuccess(result);
            }
        } else {
            onError(errCode, errMsg);
            if (mCallBack != null) {
                mCallBack.onError(errCode, errMsg);
            }
        }
    }

    /**
     * Logs the full response JSON at debug level before the callback runs; being public, it can be
     * overridden.
     */
    public void onSuccess(@NonNull JSONObject data) {
        Log.d("XLHttpRequest", "service success, data = " + data.toString());
    }

    public void onError(int errCode, @NonNull String errMsg) {
        ErrorHandler.getInstance().handle(errCode, errMsg);
    }

}
