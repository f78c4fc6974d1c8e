/*
 * Builds chat control commands as JSON and writes them through the shared SocketClient, each one
 * on a new thread so the socket write never runs on the caller's thread. Each command carries an
 * action_type code (2 enter, 3 exit, 4 pause, 10 typing) plus the user id, group id and
 * conversation type. The optional callback runs on that worker thread. onSuccess is called after
 * sendMessage returns, and onError gets a fixed code and text if building or sending throws.
 */
package com.fenlavik.qaapp.chat.socket;

import org.json.JSONObject;

public class SocketProvider {
    private static SocketProvider socketProvider;
    /**
     * Client singleton fetched once at construction.
     */
    private final SocketClient mSocketClient;

    public SocketProvider() {
        mSocketClient = SocketClient.getInstance();
    }

    /**
     * Double-checked creation, locking on SocketClient.class rather than on this class.
     */
    public static SocketProvider getInstance() {
        if (socketProvider == null) {
            synchronized (SocketClient.class) {
                if (socketProvider == null) {
                    socketProvider = new SocketProvider();
                }
            }
        }
        return socketProvider;
    }

    /**
     * 进入聊天
     * @param userID
     * @param groupID
     * @param conversationType
     * @param socketCallback
     */
    public void enterGroupChat(long userID, long groupID, int conversationType,
                               ISocketCallback socketCallback) {
        // 特别注意：解决Android客户端向服务器发送数据需要声明在子线程
        new Thread(() -> {
            // sendMessage returns without writing when the client has no connection, and onSuccess
            // is still called in that case. Because onSuccess sits inside the try, an exception it
            // throws is reported through onError with -125.
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("action_type", 2);
                jsonObject.put("user_id", userID);
                jsonObject.put("group_id", groupID);
                jsonObject.put("conversation_type", conversationType);
                // 客户端输出流发送数据给服务器
                mSocketClient.sendMessage(jsonObject.toString());
                if (socketCallback != null) {
                    socketCallback.onSuccess();
                }
            } catch (Exception e) {
                e.printStackTrace();
                if (socketCallback != null) {
                    socketCallback.onError(-125, "加入聊天异常");
                }
            }
        }).start();
    }

    /**
     * 退出聊天
     * @param userID
     * @param groupID
     * @param conversationType
     * @param socketCallback
     */
    public void exitGroupChat(long userID, long groupID, int conversationType,
                              ISocketCallback socketCallback) {
        // 特别注意：解决Android客户端向服务器发送数据需要声明在子线程
        new Thread(() -> {
            // Same shape as enterGroupChat, with action_type 3 and error code -126.
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("action_type", 3);
                jsonObject.put("user_id", userID);
                jsonObject.put("group_id", groupID);
                jsonObject.put("conversation_type", conversationType);
                // 客户端输出流发送数据给服务器
                mSocketClient.sendMessage(jsonObject.toString());
                if (socketCallback != null) {
                    socketCallback.onSuccess();
                }
            } catch (Exception e) {
                e.printStackTrace();
                if (socketCallback != null) {
                    socketCallback.onError(-126, "退出聊天异常");
                }
            }
        }).start();
    }

    /**
     * 暂停聊天
     * @param userID
     * @param groupID
     * @param conversationType
     * @param socketCallback
     */
    public void pauseGroupChat(long userID, long groupID, int conversationType,
                               ISocketCallback socketCallback) {
        // 特别注意：解决Android客户端向服务器发送数据需要声明在子线程
        new Thread(() -> {
            // Same shape as enterGroupChat, with action_type 4 and error code -127.
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("action_type", 4);
                jsonObject.put("user_id", userID);
                jsonObject.put("group_id", groupID);
                jsonObject.put("conversation_type", conversationType);
                // 客户端输出流发送数据给服务器
                mSocketClient.sendMessage(jsonObject.toString());
                if (socketCallback != null) {
                    socketCallback.onSuccess();
                }
            } catch (Exception e) {
                e.printStackTrace();
                if (socketCallback != null) {
                    socketCallback.onError(-127, "暂停聊天异常");
                }
            }
        }).start();
    }

    /**
     * 上报输入中
     * @param userID
     * @param oppositeUserID
     * @param groupID
     * @param conversationType
     * @param socketCallback
     */
    public void reportInputting(long userID, long oppositeUserID,
                                long groupID, int conversationType, ISocketCallback socketCallback) {
        // 特别注意：解决Android客户端向服务器发送数据需要声明在子线程
        new Thread(() -> {
            // The only command that also carries opposite_user_id. Failures report -127, the same
            // code as pauseGroupChat, so only the error text tells the two apart.
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("action_type", 10);
                jsonObject.put("user_id", userID);
                jsonObject.put("opposite_user_id", oppositeUserID);
                jsonObject.put("group_id", groupID);
                jsonObject.put("conversation_type", conversationType);
                // 客户端输出流发送数据给服务器
                mSocketClient.sendMessage(jsonObject.toString());
                if (socketCallback != null) {
                    socketCallback.onSuccess();
                }
            } catch (Exception e) {
                e.printStackTrace();
                if (socketCallback != null) {
                    socketCallback.onError(-127, "上报输入状态异常");
                }
            }
        }).start();
    }
}
