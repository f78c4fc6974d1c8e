// Stand-in for the Aliyun number authentication SDK (com.mobile.auth.gatewayauth), not the SDK
// itself.
package com.mobile.auth.gatewayauth;

/**
 * Both answers carry a TokenRet as a JSON string (read it with TokenRet.fromJson).
 */
public interface TokenResultListener {

    void onTokenSuccess(String ret);

    void onTokenFailed(String ret);
}
