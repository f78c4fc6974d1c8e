package standin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import standin.ChatState.ConvRec;
import standin.ChatState.GroupRec;
import standin.ChatState.MsgRec;

import static standin.BackendServer.obj;

/**
 * Stand-in of the chat server's socket (what SocketClient talks to): a loopback ServerSocket,
 * one JSON object per line each way, UTF-8 (the server writes non-ASCII as \\uXXXX escapes, so
 * the client's default charset does not matter; it never writes an empty line, which would make
 * SocketClient drop the connection). No heartbeats either way.
 * <p>
 * Client → server ({@code action_type}):
 * 1 {user_id} binds the connection to the user (then the server pushes "conversation_list");
 * 2 {user_id, group_id, conversation_type} enters the chat: the server marks it read and pushes
 * the messages the user had not read as "message_list" and the read conversation as "conversation";
 * 3 {same} exits the chat; 4 {same} pauses it (messages still come, nothing is marked read);
 * 10 {user_id, opposite_user_id, group_id, conversation_type} typing: "status" to the other side.
 * <p>
 * Server → client: {"what": "conversation"|"conversation_list"|"message"|"message_list"|"status",
 * "data": object or array}. "message" goes to connections that entered (or paused) the message's
 * chat; "conversation" to every connection of the conversation's owner.
 */
public class ChatSocket {
    static final int ENTERED = 1;
    static final int PAUSED = 2;
    /** How many pushed lines / received commands are kept for {@link #pushed()} / {@link #received()}. */
    static final int LOG_LIMIT = 2000;

    /** One client connection. */
    public static final class Conn {
        final Socket socket;
        final LinkedBlockingQueue<String> out = new LinkedBlockingQueue<>();
        /** "type:group" -> ENTERED / PAUSED. */
        final Map<String, Integer> chats = new ConcurrentHashMap<>();
        volatile long userId = -1;
        volatile boolean closed;

        Conn(Socket socket) {
            this.socket = socket;
        }

        public long userId() {
            return userId;
        }
    }

    private final ChatState chat;
    private final List<Conn> conns = new CopyOnWriteArrayList<>();
    private final List<JSONObject> pushed = new ArrayList<>();
    private final List<JSONObject> received = new ArrayList<>();
    private ServerSocket server;

    ChatSocket(ChatState chat) {
        this.chat = chat;
    }

    // ---- life ----

    /** Listens on 127.0.0.1, a free port. */
    public synchronized void start() throws IOException {
        start(0);
    }

    public synchronized void start(int port) throws IOException {
        if (server != null) return;
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread t = new Thread(this::acceptLoop, "standin-chat-accept");
        t.setDaemon(true);
        t.start();
        BackendServer.log("chat socket listening on 127.0.0.1:" + port());
    }

    public synchronized int port() {
        return server == null ? -1 : server.getLocalPort();
    }

    /** The value for System property "qaapp.socket.host". */
    public String host() {
        return "127.0.0.1";
    }

    public synchronized void stop() {
        try {
            if (server != null) server.close();
        } catch (IOException ignored) {
        }
        server = null;
        for (Conn c : conns) close(c);
    }

    /** Drops every connection of the user (the app reconnects after 2 s). */
    public void disconnect(long userId) {
        for (Conn c : conns) if (c.userId == userId) close(c);
    }

    // ---- test-facing views ----

    public boolean isConnected(long userId) {
        for (Conn c : conns) if (c.userId == userId && !c.closed) return true;
        return false;
    }

    /** Waits until the user has a bound connection (action 1 seen). */
    public boolean awaitConnected(long userId, long timeoutMs) throws InterruptedException {
        return await(() -> isConnected(userId), timeoutMs);
    }

    /** Waits until a connection of the user has entered the chat (action 2, not paused since). */
    public boolean awaitEntered(long userId, int conversationType, long groupId, long timeoutMs)
            throws InterruptedException {
        return await(() -> isActive(userId, conversationType, groupId), timeoutMs);
    }

    /** Every line pushed so far: {"user_id", "what", "data"}, oldest first (copies). */
    public List<JSONObject> pushed() {
        synchronized (pushed) {
            List<JSONObject> l = new ArrayList<>();
            for (JSONObject o : pushed) l.add(State.copy(o));
            return l;
        }
    }

    /** The pushed lines of one kind to one user. */
    public List<JSONObject> pushed(long userId, String what) {
        List<JSONObject> l = new ArrayList<>();
        for (JSONObject o : pushed()) if (o.optLong("user_id") == userId && what.equals(o.optString("what"))) l.add(o);
        return l;
    }

    /** Every command received so far, oldest first (copies). */
    public List<JSONObject> received() {
        synchronized (received) {
            List<JSONObject> l = new ArrayList<>();
            for (JSONObject o : received) l.add(State.copy(o));
            return l;
        }
    }

    /** Waits until some pushed line matches. */
    public boolean awaitPushed(long userId, String what, long timeoutMs) throws InterruptedException {
        int before = pushed(userId, what).size();
        return await(() -> pushed(userId, what).size() > before, timeoutMs);
    }

    private interface Cond {
        boolean ok();
    }

    private static boolean await(Cond cond, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            if (cond.ok()) return true;
            Thread.sleep(20);
        }
        return cond.ok();
    }

    // ---- used by ChatState ----

    /** True if a connection of the user has entered this chat (and not paused/exited). */
    public boolean isActive(long userId, int type, long groupId) {
        for (Conn c : conns) {
            if (c.userId == userId && !c.closed && Integer.valueOf(ENTERED).equals(c.chats.get(key(type, groupId)))) {
                return true;
            }
        }
        return false;
    }

    /** Connections that entered or paused this chat. */
    public List<Conn> connsInGroup(int type, long groupId) {
        List<Conn> l = new ArrayList<>();
        for (Conn c : conns) if (c.userId > 0 && !c.closed && c.chats.containsKey(key(type, groupId))) l.add(c);
        return l;
    }

    /** Pushes a line to every connection of the user. */
    public void push(long userId, String what, Object data) {
        for (Conn c : conns) if (c.userId == userId && !c.closed) send(c, what, data);
    }

    public void send(Conn c, String what, Object data) {
        JSONObject line = obj("what", what, "data", data);
        synchronized (pushed) {
            if (pushed.size() >= LOG_LIMIT) pushed.remove(0);
            pushed.add(obj("user_id", c.userId, "what", what, "data", data));
        }
        BackendServer.log("socket -> " + c.userId + " " + what);
        c.out.offer(ascii(line.toString()));
    }

    private static String key(int type, long groupId) {
        return type + ":" + groupId;
    }

    /** JSON with every non-ASCII character as a \\uXXXX escape (only strings hold such characters). */
    static String ascii(String json) {
        StringBuilder sb = new StringBuilder(json.length());
        for (int i = 0; i < json.length(); i++) {
            char ch = json.charAt(i);
            if (ch < 0x80) sb.append(ch);
            else sb.append(String.format("\\u%04x", (int) ch));
        }
        return sb.toString();
    }

    // ---- connections ----

    private void acceptLoop() {
        ServerSocket ss;
        synchronized (this) {
            ss = server;
        }
        while (ss != null && !ss.isClosed()) {
            try {
                Socket s = ss.accept();
                Conn c = new Conn(s);
                conns.add(c);
                Thread r = new Thread(() -> readLoop(c), "standin-chat-read");
                r.setDaemon(true);
                r.start();
                Thread w = new Thread(() -> writeLoop(c), "standin-chat-write");
                w.setDaemon(true);
                w.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void writeLoop(Conn c) {
        try {
            OutputStream os = c.socket.getOutputStream();
            while (!c.closed) {
                String line = c.out.poll(200, TimeUnit.MILLISECONDS);
                if (line == null) continue;
                os.write((line + "\n").getBytes(StandardCharsets.UTF_8));
                os.flush();
            }
        } catch (Exception e) {
            close(c);
        }
    }

    private void readLoop(Conn c) {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(c.socket.getInputStream(), StandardCharsets.UTF_8))) {
            String line;
            while ((line = in.readLine()) != null) {
                line = line.trim();
                if (line.isEmpty()) continue;
                try {
                    handle(c, new JSONObject(line));
                } catch (Exception e) {
                    BackendServer.log("socket: bad line from " + c.userId + ": " + line + " (" + e + ")");
                }
            }
        } catch (IOException ignored) {
        } finally {
            close(c);
        }
    }

    private void close(Conn c) {
        if (c.closed) return;
        c.closed = true;
        conns.remove(c);
        try {
            c.socket.close();
        } catch (IOException ignored) {
        }
        BackendServer.log("socket: user " + c.userId + " disconnected");
    }

    private void handle(Conn c, JSONObject cmd) throws Exception {
        synchronized (received) {
            if (received.size() >= LOG_LIMIT) received.remove(0);
            received.add(State.copy(cmd));
        }
        int action = cmd.optInt("action_type", -1);
        long userId = cmd.optLong("user_id", -1);
        long groupId = cmd.optLong("group_id", -1);
        int type = cmd.optInt("conversation_type", -1);
        BackendServer.log("socket <- " + userId + " action " + action + (groupId > 0 ? " group " + type + ":" + groupId : ""));
        synchronized (chat.st) {
            if (action == 1) {
                if (chat.st.user(userId) == null) return;
                c.userId = userId;
                JSONArray list = new JSONArray();
                for (ConvRec conv : chat.conversationList(userId)) list.put(chat.conversationJson(conv));
                if (list.length() > 0) send(c, "conversation_list", list);
                return;
            }
            // the other commands need the bound user (and name it)
            if (c.userId < 0 || userId != c.userId) return;
            if (action == 2) enter(c, type, groupId);
            else if (action == 3) c.chats.remove(key(type, groupId));
            else if (action == 4) {
                if (c.chats.containsKey(key(type, groupId))) c.chats.put(key(type, groupId), PAUSED);
            } else if (action == 10) typing(c, cmd.optLong("opposite_user_id", -1), type, groupId);
        }
    }

    /** Enter: the user must have a conversation with the chat; unread messages come as "message_list". */
    private void enter(Conn c, int type, long groupId) throws Exception {
        GroupRec g = chat.group(groupId);
        if (g == null || g.type != type) return;
        ConvRec conv = chat.conversationOf(c.userId, g);
        if (conv == null) return;
        c.chats.put(key(type, groupId), ENTERED);
        JSONArray unread = new JSONArray();
        List<MsgRec> visible = chat.visibleMessages(g, c.userId);
        for (MsgRec m : visible.subList(Math.max(0, visible.size() - 50), visible.size())) {
            if (m.id > conv.readMsgId && m.userId != c.userId) unread.put(chat.messageJson(m, c.userId));
        }
        if (unread.length() > 0) send(c, "message_list", unread);
        int before = chat.unreadCount(conv);
        chat.markRead(conv);
        if (before > 0) chat.pushConversation(conv, null);
    }

    /** Typing: private chat → the other user's connections; article group → the others in it. */
    private void typing(Conn c, long oppositeUserId, int type, long groupId) {
        JSONObject status = obj("inputting", true, "user_id", c.userId, "group_id", groupId, "conversation_type", type);
        if (type == ChatState.TYPE_C2C) {
            // a chat not started yet (group -1) goes by opposite_user_id
            GroupRec g = groupId > 0 ? chat.group(groupId) : null;
            long to = g == null ? (groupId > 0 ? -1 : oppositeUserId) : g.isMember(c.userId) ? g.other(c.userId) : -1;
            if (to > 0 && to != c.userId) push(to, "status", status);
        } else {
            for (Conn o : connsInGroup(type, groupId)) if (o.userId != c.userId) send(o, "status", status);
        }
    }
}
