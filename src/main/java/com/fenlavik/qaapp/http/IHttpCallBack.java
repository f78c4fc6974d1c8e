/*
 * Receives a request's result object on success, or an error code and message.
 */
package com.fenlavik.qaapp.http;

import androidx.annotation.NonNull;

import org.json.JSONObject;

public interface IHttpCallBack {
    void onSuccess(@NonNull JSONObject data) throws Exception;
    void onError(int errCode, @NonNull String errMsg);
}
