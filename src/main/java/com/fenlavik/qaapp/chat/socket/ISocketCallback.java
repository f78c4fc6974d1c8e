package com.fenlavik.qaapp.chat.socket;

/**
 * Reports the result of one send. SocketProvider calls it on its own worker thread, not the main
 * thread.
 */
public interface ISocketCallback {
    /**
     * 成功
     */
    void onSuccess();

    /**
     * 失败回调
     * @param errorCode
     * @param errorMsg
     */
    void onError(int errorCode, String errorMsg);
}
