/*
 * Keeps one TCP connection to the chat server, writes newline-terminated JSON commands to it and
 * reads newline-terminated JSON frames back. connect runs on a worker thread. It retries until a
 * socket opens and announces the user. It then reads lines and sorts them by their "what" field
 * into four queues, or hands typing status straight to the handlers. init starts four loops on the
 * main looper, and each loop takes one queued item per tick and passes it to every registered
 * content handler. When reading ends, the socket is closed, listeners hear of the disconnect, and
 * a new thread calls connect again, until reset marks the client destroyed.
 */
package com.fenlavik.qaapp.chat.socket;

import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;

import com.fenlavik.qaapp.chat.conversation.base.Conversation;
import com.fenlavik.qaapp.chat.message.base.Message;
import com.fenlavik.qaapp.common.IApplication;
import com.fenlavik.qaapp.http.HttpServiceClient;
import com.fenlavik.qaapp.user.base.User;
import com.fenlavik.qaapp.user.base.UserProvider;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONArray;
import org.json.JSONObject;

public class SocketClient {
    /**
     * Pause in milliseconds between two polls of the same queue; each poll takes at most one item,
     * so ten queued messages take about 500 ms to reach the handlers.
     */
    private final long mDelay = 50;
    // 指示整体管理类是否已经销毁
    private Boolean mDestroyed;
    // 指示是否终止当前连接，重新连接服务器
    private Boolean mStopReceive;
    /**
     * Iterated on the main thread by the dispatch loops, but on the reading thread for chat
     * status.
     */
    private final List<ISocketContentHandler> mSocketContentHandlerList = new ArrayList<>();
    /**
     * Told of connect and disconnect on whichever thread is running connect.
     */
    private final List<IOnSocketConnectListener> mConnectListenerList = new ArrayList<>();

    private static SocketClient socketClient;

    /**
     * Values of the incoming "what" field, each choosing how the frame's "data" is parsed and
     * where it goes.
     */
    public static final String WHAT_STATUS = "status";
    public static final String WHAT_CONVERSATION = "conversation";
    public static final String WHAT_CONVERSATION_LIST = "conversation_list";
    public static final String WHAT_MESSAGE = "message";
    public static final String WHAT_MESSAGE_LIST = "message_list";

    /**
     * The socket and its two streams are created in connect, and are closed and nulled together in
     * stopSocketServiceComponents; sendMessage treats a null writer as no connection.
     */
    private Socket mSocket;
    private BufferedReader mBufferedReader;
    private PrintWriter mPrintWriter;
    /**
     * Set by init; while it is non-null the dispatch loops keep rescheduling themselves, and reset
     * with destroyed clears it to end them.
     */
    private Handler mMainHandler;

    /**
     * Hold the most recently created dispatch runnable for each queue, so the stop methods can
     * remove it from the handler.
     */
    private Runnable mConversationRunnable;
    private Runnable mConversationListRunnable;
    private Runnable mMessageRunnable;
    private Runnable mMessageListRunnable;

    /**
     * Filled by the reading thread and drained by the main-thread loops, which is why concurrent
     * queues are used.
     */
    private ConcurrentLinkedQueue<Conversation> mConversationQueue = new ConcurrentLinkedQueue<>();
    private ConcurrentLinkedQueue<List<Conversation>> mConversationListQueue = new ConcurrentLinkedQueue<>();
    private ConcurrentLinkedQueue<Message> mMessageQueue = new ConcurrentLinkedQueue<>();
    private ConcurrentLinkedQueue<List<Message>> mMessageListQueue = new ConcurrentLinkedQueue<>();

    public interface IOnSocketConnectListener {
        /**
         * 连接完成
         */
        void onSocketConnected();

        /**
         * 连接断开
         */
        void onSocketDisconnected();
    }

    /**
     * 聊天内容相关的处理
     */
    public interface ISocketContentHandler {
        /**
         * 接收会话
         * @param conversation
         */
        void handleConversation(Conversation conversation);

        /**
         * 接收会话列表
         * @param conversationList
         */
        void handleConversationList(List<Conversation> conversationList);

        /**
         * 接收消息
         * @param message
         */
        void handleMessage(Message message);

        /**
         * 接收消息列表
         * @param messageList
         */
        void handleMessageList(List<Message> messageList);

        /**
         * 聊天状态
         * @param inputting
         * @param userID
         * @param groupID
         * @param conversationType
         */
        void handleChatStatus(boolean inputting, long userID, long groupID, int conversationType);
    }

    public SocketClient() {}

    /**
     * Double-checked creation of the shared instance under a lock on the class.
     */
    public static SocketClient getInstance() {
        if (socketClient == null) {
            synchronized (SocketClient.class) {
                if (socketClient == null) {
                    socketClient = new SocketClient();
                }
            }
        }
        return socketClient;
    }

    /**
     * Blocks the calling thread for the whole life of a connection, so it must run off the main
     * thread. It returns only after starting the next connect on a new thread, or at once when the
     * client is destroyed.
     */
    public void connect() {
        // mDestroyed is null before the first call, so only an earlier reset with destroyed true
        // stops here; this check is also what ends the reconnect chain.
        if (Boolean.TRUE.equals(mDestroyed)) {
            return;
        }
        mDestroyed = false;
        // 特别注意：解决Android客户端连接服务器需要声明在子线程
        while (mSocket == null) {
            // A failed attempt sleeps 2000 ms, and the loop tries again with no limit on attempts.
            try {
                mSocket =  new Socket(HttpServiceClient.getSocketHost(), HttpServiceClient.getSocketPort());
                // autoFlush true makes every println go out at once, so each sendMessage call
                // writes one complete line.
                mPrintWriter = new PrintWriter(new BufferedWriter(new OutputStreamWriter(mSocket.getOutputStream())), true);
                if (mSocket == null) {
                    SystemClock.sleep(2000);
                }
            }catch (Exception e){
                SystemClock.sleep(2000);
            }
        }

        // The user is announced before listeners hear of the connection. An exception here or in a
        // listener skips the remaining listeners but not the reading that follows.
        try {
            // 连接后发送User指令
            connectUser();

            // 回调已连接
            for (IOnSocketConnectListener l : mConnectListenerList) {
                if (l != null) {
                    l.onSocketConnected();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // 拿到客户端的socket对象的输出流发送给服务器数据，也可以拿到socket对象的输入流来收取服务器
        // 发过来的数据，这里用输入流，来读取服务器发过来的数据。
        try {
            // Cleared because a reset(false, true) that ended the previous connection left this
            // flag true, which would otherwise end the new read loop at once.
            mStopReceive = false;
            mBufferedReader = new BufferedReader(new InputStreamReader(mSocket.getInputStream()));
            // Ends once reset sets either flag. Closing the socket from reset also makes a blocked
            // readLine throw, which leaves the loop through the IOException branch.
            while (!mDestroyed && !mStopReceive) {
                // 调用 bufferedReader.readLine() 循环收取服务器发过来的数据，读到空行或流结束时退出
                try {
                    String line = mBufferedReader.readLine();
                    if (line != null) {
                        line = line.trim();

                        // A line that is not valid JSON throws; the generic catch logs it and the
                        // loop moves on to the next line.
                        JSONObject jsonObject = new JSONObject(line);
                        // A missing "what" gives an empty string, which matches no case, so that
                        // frame is dropped, as is any unknown value.
                        String what = jsonObject.optString("what");
                        // The same "data" key is read both ways, and only the form matching its
                        // JSON type is non-null; object cases use objData and list cases use
                        // arrData.
                        JSONObject objData = jsonObject.optJSONObject("data");
                        JSONArray arrData = jsonObject.optJSONArray("data");
                        switch (what) {
                            case WHAT_CONVERSATION:
                                if (objData != null) {
                                    mConversationQueue.add(new Conversation().deserialize(objData));
                                }
                                break;
                            case WHAT_CONVERSATION_LIST:
                                if (arrData != null) {
                                    List<Conversation> conversationList = new ArrayList<>();
                                    for (int i = 0; i < arrData.length(); i++) {
                                        // getJSONObject throws for a non-object element, and the
                                        // generic catch then drops the whole list.
                                        conversationList.add(new Conversation().deserialize(arrData.getJSONObject(i)));
                                    }
                                    mConversationListQueue.add(conversationList);
                                }
                                break;
                            case WHAT_MESSAGE:
                                if (objData != null) {
                                    mMessageQueue.add(new Message().deserialize(objData));
                                }
                                break;
                            case WHAT_MESSAGE_LIST:
                                if (arrData != null) {
                                    List<Message> messageList = new ArrayList<>();
                                    for (int i = 0; i < arrData.length(); i++) {
                                        messageList.add(new Message().deserialize(arrData.getJSONObject(i)));
                                    }
                                    mMessageListQueue.add(messageList);
                                }
                                break;
                            case WHAT_STATUS:
                                if (objData != null) {
                                    // Status is not queued: handlers receive it right here on the
                                    // reading thread, with -1 or false standing for missing
                                    // fields.
                                    handleChatStatus(objData.optBoolean("inputting", false),
                                            objData.optLong("user_id", -1),
                                            objData.optLong("group_id", -1),
                                            objData.optInt("conversation_type", -1));
                                }
                                break;
                        }
                    }
                    // A null line (end of stream) or a line that is blank after trimming ends the
                    // reading.
                    if (TextUtils.isEmpty(line)) {
                        break;
                    }
                } catch (IOException e) {
                    // Read failures, such as a socket closed by reset, end the loop; any other
                    // exception only skips the current line.
                    e.printStackTrace();
                    break;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // The socket is closed before the disconnect callbacks run, so a sendMessage call from
            // a listener is dropped rather than written to the old connection.
            stopSocketServiceComponents();
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            // 回调连接断开
            for (IOnSocketConnectListener l : mConnectListenerList) {
                if (l != null) {
                    l.onSocketDisconnected();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Reconnects on a fresh thread while this thread returns; the new connect returns at once
        // if the client has been destroyed.
        new Thread(this::connect).start();
    }

    /**
     * 连接成功后，发送 User 信息
     */
    private void connectUser() {
        // Sends action_type 1 with the user id; nothing is sent when there is no self user.
        User selfUser = UserProvider.getInstance().getSelfUser();
        if (selfUser != null) {
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("action_type", 1);
                jsonObject.put("user_id", selfUser.getUserID());

                sendMessage(jsonObject.toString());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * With destroyed true it stops reconnecting and removes handlers, listeners, dispatch loops
     * and pending items. With destroyed false and stopReceive true it only drops the current
     * connection, so connect goes on to open a new one.
     */
    public void reset(boolean destroyed, boolean stopReceive) {
        mDestroyed = destroyed;
        mStopReceive = stopReceive;
        stopSocketServiceComponents();

        if (destroyed) {
            mSocketContentHandlerList.clear();
            mConnectListenerList.clear();

            // The stop methods also clear their queues, so items that were received but not yet
            // dispatched are lost.
            stopHandleConversation();
            stopHandleConversationList();
            stopHandleMessage();
            stopHandleMessageList();

            // The handler is cleared last so the stop methods above can still call
            // removeCallbacks; any loop tick already scheduled then finds it null and does not
            // reschedule.
            mMainHandler = null;
        }
    }

    /**
     * Closes the writer, reader and socket in that order and nulls each, so a second call does
     * nothing.
     */
    private void stopSocketServiceComponents() {
        try {
            if (mPrintWriter != null) {
                mPrintWriter.close();
                mPrintWriter = null;
            }
            if (mBufferedReader != null) {
                mBufferedReader.close();
                mBufferedReader = null;
            }
            if (mSocket != null) {
                mSocket.close();
                mSocket = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void init() {
        // The handler is created before the loops start because each handle method posts nothing
        // while it is null; items queued earlier wait until then.
        mMainHandler = new Handler(IApplication.getInstance().getMainLooper());

        handleConversation();
        handleConversationList();
        handleMessage();
        handleMessageList();
    }

    /**
     * Each tick takes at most one conversation and passes it to every non-null handler on the main
     * thread. It then schedules another call of this method after mDelay, which builds and posts a
     * fresh runnable into mConversationRunnable.
     */
    public void handleConversation() {
        mConversationRunnable = () -> {
            Conversation conversation = mConversationQueue.poll();
            if (conversation != null) {
                for (ISocketContentHandler s : mSocketContentHandlerList) {
                    if (s != null) {
                        try {
                            // A failing handler is logged and does not stop the others from
                            // receiving the item.
                            s.handleConversation(conversation);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

            if (mMainHandler != null) {
                mMainHandler.postDelayed(this::handleConversation, mDelay);
            }
        };

        if (mMainHandler != null) {
            mMainHandler.post(mConversationRunnable);
        }
    }

    /**
     * Removes the pending runnable and drops undelivered conversations; the loop stops
     * rescheduling for good only once mMainHandler is null, as reset arranges.
     */
    public void stopHandleConversation() {
        if (mMainHandler != null && mConversationRunnable != null) {
            mMainHandler.removeCallbacks(mConversationRunnable);
            mConversationRunnable = null;
        }
        mConversationQueue.clear();
    }

    /**
     * Same one-item-per-tick loop as handleConversation, delivering a whole conversation list per
     * tick.
     */
    public void handleConversationList() {
        mConversationListRunnable = () -> {
            List<Conversation> list = mConversationListQueue.poll();
            if (list != null) {
                for (ISocketContentHandler s : mSocketContentHandlerList) {
                    if (s != null) {
                        try {
                            s.handleConversationList(list);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

            if (mMainHandler != null) {
                mMainHandler.postDelayed(this::handleConversationList, mDelay);
            }
        };

        if (mMainHandler != null) {
            mMainHandler.post(mConversationListRunnable);
        }
    }

    public void stopHandleConversationList() {
        if (mMainHandler != null && mConversationListRunnable != null) {
            mMainHandler.removeCallbacks(mConversationListRunnable);
            mConversationListRunnable = null;
        }
        mConversationListQueue.clear();
    }

    /**
     * Same one-item-per-tick loop as handleConversation, for single messages.
     */
    public void handleMessage() {
        mMessageRunnable = () -> {
            Message message = mMessageQueue.poll();
            if (message != null) {
                for (ISocketContentHandler s : mSocketContentHandlerList) {
                    if (s != null) {
                        try {
                            s.handleMessage(message);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

            if (mMainHandler != null) {
                mMainHandler.postDelayed(this::handleMessage, mDelay);
            }
        };

        if (mMainHandler != null) {
            mMainHandler.post(mMessageRunnable);
        }
    }

    public void stopHandleMessage() {
        if (mMainHandler != null && mMessageRunnable != null) {
            mMainHandler.removeCallbacks(mMessageRunnable);
            mMessageRunnable = null;
        }
        mMessageQueue.clear();
    }

    /**
     * Same one-item-per-tick loop as handleConversation, delivering a whole message list per tick.
     */
    public void handleMessageList() {
        mMessageListRunnable = () -> {
            List<Message> list = mMessageListQueue.poll();
            if (list != null) {
                for (ISocketContentHandler s : mSocketContentHandlerList) {
                    if (s != null) {
                        try {
                            s.handleMessageList(list);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

            if (mMainHandler != null) {
                mMainHandler.postDelayed(this::handleMessageList, mDelay);
            }
        };

        if (mMainHandler != null) {
            mMainHandler.post(mMessageListRunnable);
        }
    }

    public void stopHandleMessageList() {
        if (mMainHandler != null && mMessageListRunnable != null) {
            mMainHandler.removeCallbacks(mMessageListRunnable);
            mMessageListRunnable = null;
        }
        mMessageListQueue.clear();
    }

    /**
     * Called from the reading thread, so for this event handlers run off the main thread, unlike
     * the queued content.
     */
    public void handleChatStatus(boolean inputting, long userID, long groupID, int conversationType) {
        for (ISocketContentHandler s : mSocketContentHandlerList) {
            if (s != null) {
                try {
                    s.handleChatStatus(inputting, userID, groupID, conversationType);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public void addSocketContentHandler(ISocketContentHandler socketContentHandler) {
        mSocketContentHandlerList.add(socketContentHandler);
    }

    public void removeSocketContentHandler(ISocketContentHandler socketContentHandler) {
        mSocketContentHandlerList.remove(socketContentHandler);
    }

    /**
     * Drops the line without notice when no connection is open; println ends it with the newline
     * that marks one frame, matching the line-based reading.
     */
    public void sendMessage(String s) {
        if (mPrintWriter == null) {
            return;
        }
        mPrintWriter.println(s);
    }

    public void addOnSocketConnectListener(IOnSocketConnectListener l) {
        mConnectListenerList.add(l);
    }

    public void removeOnSocketConnectListener(IOnSocketConnectListener l) {
        mConnectListenerList.remove(l);
    }
}
