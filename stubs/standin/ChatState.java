package standin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import standin.State.UserRec;

import static standin.BackendServer.fail;
import static standin.BackendServer.obj;

/**
 * What the stand-in knows about chat: groups (a private chat between two users, or an article
 * group = post), their messages, each user's conversation with a group (pin, block, read marker),
 * system messages, reports and mutes. Conversations, messages and groups get increasing long ids.
 * Everything runs under the {@link State} lock (HTTP requests take it; so do socket commands);
 * a change that concerns other users is pushed through {@link #socket} to their open connections.
 * Unread counts and the @/quote flags are computed from each conversation's read marker.
 */
public class ChatState {
    public static final int TYPE_NOTIFICATION = 0;
    public static final int TYPE_C2C = 1;
    public static final int TYPE_ARTICLE_GROUP = 4;
    public static final int TYPE_INTERACTION = 101;
    public static final int TYPE_TRANSACTION = 102;
    public static final int TYPE_BALANCE = 103;

    public static final int ROLE_GUEST = 0;
    public static final int ROLE_SENDER = 1;
    public static final int ROLE_RECEIVER = 2;
    public static final int ROLE_AUTHOR = 8;
    public static final int ROLE_SPEAKER = 9;

    public static final int MSG_TEXT = 1;
    public static final int MSG_IMAGE = 2;
    public static final int MSG_AUDIO = 3;
    public static final int MSG_ORDER = 10;
    public static final int MSG_REVOKE = 21;
    public static final int MSG_EVENT = 32;

    /** Chat error codes (the app only shows their text). */
    public static final int ERR_NO_CONVERSATION = 10040;
    public static final int ERR_NO_MESSAGE = 10041;
    public static final int ERR_NOT_MEMBER = 10042;
    public static final int ERR_MUTED = 10043;
    public static final int ERR_REVOKE_EXPIRED = 10044;
    public static final int ERR_NOT_LOGGED = 10045;
    public static final int ERR_NO_GROUP = 10046;

    public static final long REVOKE_WINDOW_MS = 5 * 60 * 1000L;
    public static final int MAX_PINNED = 5;

    public final State st;
    public final ChatSocket socket;
    public final Map<Long, GroupRec> groups = new LinkedHashMap<>();
    public final Map<Long, ConvRec> conversations = new LinkedHashMap<>();
    public final Map<Long, MsgRec> messages = new LinkedHashMap<>();
    public final List<SysMsgRec> systemMessages = new ArrayList<>();
    public final List<JSONObject> userReports = new ArrayList<>();
    public final List<JSONObject> articleGroupReports = new ArrayList<>();

    private long nextGroupId = 100;
    private long nextConversationId = 1000;
    private long nextMessageId = 100000;

    /** A private chat (two members) or an article group (author + whoever speaks). */
    public static class GroupRec {
        public final long id;
        public final int type;
        /** C2C: [initiator, receiver]. Article group: [author]. */
        public final long[] members;
        public String title = "";
        public int columnId = -1;
        public String columnName = "";
        public final List<Integer> tabs = new ArrayList<>();
        public long createdAt;
        public boolean deleted;
        public final Set<Long> likedBy = new LinkedHashSet<>();
        public final Set<Long> collectedBy = new LinkedHashSet<>();
        /** user id -> muted until (ms). */
        public final Map<Long, Long> mutedUntil = new HashMap<>();
        public final List<MsgRec> messages = new ArrayList<>();

        GroupRec(long id, int type, long[] members) {
            this.id = id;
            this.type = type;
            this.members = members;
        }

        public long authorId() {
            return members[0];
        }

        public long other(long userId) {
            return members.length > 1 && members[0] == userId ? members[1] : members[0];
        }

        public boolean isMember(long userId) {
            for (long m : members) if (m == userId) return true;
            return false;
        }
    }

    /** One user's conversation (c2c / article group with groupId, system with groupId -1). */
    public static class ConvRec {
        public final long id;
        public final long userId;
        public final int type;
        public final long groupId;
        public int role;
        public boolean pinned;
        public boolean blocked;
        public boolean remindPermitted = true;
        public boolean notifyPermitted = true;
        public boolean deleted;
        public boolean markedUnread;
        /** Messages up to this id are read. */
        public long readMsgId = -1;
        public long createdAt;

        ConvRec(long id, long userId, int type, long groupId, int role) {
            this.id = id;
            this.userId = userId;
            this.type = type;
            this.groupId = groupId;
            this.role = role;
        }
    }

    /** One chat message. */
    public static class MsgRec {
        public final long id;
        public final GroupRec group;
        public final long userId;
        public int role;
        public final int msgType;
        public String text = "";
        public JSONArray images = new JSONArray();
        public JSONArray audios = new JSONArray();
        public JSONObject extra = new JSONObject();
        public long orderId = -1;
        public long refMsgId = -1;
        public long refUserId = -1;
        public long atUserId = -1;
        public boolean atAll;
        public String deviceId = "";
        public long sentAt;
        public boolean revoked;
        public final Set<Long> likedBy = new LinkedHashSet<>();
        /** Event messages shown to one user only (-1 = everybody). */
        public long onlyFor = -1;

        MsgRec(long id, GroupRec group, long userId, int role, int msgType) {
            this.id = id;
            this.group = group;
            this.userId = userId;
            this.role = role;
            this.msgType = msgType;
        }

        public boolean visibleTo(long userId) {
            return onlyFor < 0 || onlyFor == userId;
        }
    }

    /** One entry of a system conversation; userId 0 = every user. */
    public static class SysMsgRec {
        public final long id;
        public final long userId;
        public final int type;
        public long fromUserId = -1;
        public String title = "";
        public String detail = "";
        public String imageUrl = "";
        public JSONArray refs = new JSONArray();
        public long sentAt;

        SysMsgRec(long id, long userId, int type) {
            this.id = id;
            this.userId = userId;
            this.type = type;
        }
    }

    public ChatState(State st) throws Exception {
        this.st = st;
        this.socket = new ChatSocket(this);
        loadSeed(st.section("chat"));
    }

    // ---- seed ----

    private void loadSeed(JSONObject chat) throws Exception {
        long now = System.currentTimeMillis();
        JSONArray ags = chat.optJSONArray("article_groups");
        for (int i = 0; ags != null && i < ags.length(); i++) {
            JSONObject a = ags.getJSONObject(i);
            long created = now - a.optLong("minutes_ago", 0) * 60000L;
            GroupRec g = newArticleGroup(a.optLong("group_id", -1), a.getLong("user_id"), a.getString("title"),
                    a.optInt("column_id", -1), intList(a.optJSONArray("tabs")), created);
            seedMessages(g, a.optJSONArray("messages"), now);
            seedUnread(g, a.optJSONObject("unread"));
        }
        JSONArray chats = chat.optJSONArray("c2c_chats");
        for (int i = 0; chats != null && i < chats.length(); i++) {
            JSONObject c = chats.getJSONObject(i);
            JSONArray users = c.getJSONArray("users");
            GroupRec g = newC2C(users.getLong(0), users.getLong(1), now - c.optLong("minutes_ago", 0) * 60000L);
            seedMessages(g, c.optJSONArray("messages"), now);
            seedUnread(g, c.optJSONObject("unread"));
        }
        JSONArray sys = chat.optJSONArray("system_messages");
        for (int i = 0; sys != null && i < sys.length(); i++) {
            JSONObject m = sys.getJSONObject(i);
            SysMsgRec r = new SysMsgRec(nextMessageId++, m.optLong("user_id", 0), m.optInt("type", TYPE_NOTIFICATION));
            r.fromUserId = m.optLong("from_user_id", -1);
            r.title = m.optString("title");
            r.detail = m.optString("detail");
            r.imageUrl = m.optString("image_url");
            if (m.optJSONArray("refs") != null) r.refs = m.getJSONArray("refs");
            r.sentAt = now - m.optLong("minutes_ago", 0) * 60000L;
            systemMessages.add(r);
            if (r.userId > 0) systemConversation(r.userId, r.type);
        }
    }

    /** Messages {user_id, text | image_list | audio_list, ref (index of an earlier one), at_all, minutes_ago}. */
    private void seedMessages(GroupRec g, JSONArray list, long now) throws Exception {
        List<MsgRec> added = new ArrayList<>();
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject m = list.getJSONObject(i);
            long uid = m.getLong("user_id");
            int msgType = m.has("image_list") ? MSG_IMAGE : m.has("audio_list") ? MSG_AUDIO : MSG_TEXT;
            MsgRec r = new MsgRec(nextMessageId++, g, uid, ensureMember(g, uid, now).role, msgType);
            r.text = m.optString("text");
            if (m.has("image_list")) r.images = m.getJSONArray("image_list");
            if (m.has("audio_list")) r.audios = m.getJSONArray("audio_list");
            if (m.has("ref")) {
                MsgRec ref = added.get(m.getInt("ref"));
                r.refMsgId = ref.id;
                r.refUserId = ref.userId;
            }
            r.atUserId = m.optLong("at_user_id", -1);
            r.atAll = m.optBoolean("at_all", false);
            r.sentAt = now - m.optLong("minutes_ago", 0) * 60000L;
            store(r);
            added.add(r);
            ConvRec c = conversationOf(uid, g);
            c.readMsgId = r.id;
        }
    }

    /** {"<user id>": n}: that user has the last n messages of others unread; all others read all. */
    private void seedUnread(GroupRec g, JSONObject unread) {
        for (ConvRec c : conversationsOf(g)) {
            int left = unread == null ? 0 : unread.optInt(String.valueOf(c.userId), 0);
            long mark = g.messages.isEmpty() ? -1 : g.messages.get(g.messages.size() - 1).id;
            for (int i = g.messages.size() - 1; i >= 0 && left > 0; i--) {
                // the marker goes before each message of the others still to count as unread
                mark = i > 0 ? g.messages.get(i - 1).id : -1;
                if (g.messages.get(i).userId != c.userId) left--;
            }
            c.readMsgId = mark;
        }
    }

    private static List<Integer> intList(JSONArray a) {
        List<Integer> l = new ArrayList<>();
        for (int i = 0; a != null && i < a.length(); i++) l.add(a.optInt(i));
        return l;
    }

    // ---- groups and conversations ----

    public GroupRec group(long id) {
        return groups.get(id);
    }

    public GroupRec groupOrFail(long id, int type) {
        GroupRec g = groups.get(id);
        if (g == null || g.type != type || g.deleted) {
            throw fail(ERR_NO_GROUP, type == TYPE_ARTICLE_GROUP ? "帖子不存在或已删除" : "会话不存在");
        }
        return g;
    }

    /** The private chat of two users, or null. */
    public GroupRec c2cBetween(long a, long b) {
        for (GroupRec g : groups.values()) {
            if (g.type == TYPE_C2C && g.isMember(a) && g.isMember(b)) return g;
        }
        return null;
    }

    /** A new private chat: both get a conversation (initiator role 1, receiver role 2). */
    public GroupRec newC2C(long initiator, long receiver, long at) throws Exception {
        st.userOrFail(initiator);
        st.userOrFail(receiver);
        GroupRec g = new GroupRec(nextGroupId++, TYPE_C2C, new long[]{initiator, receiver});
        g.createdAt = at;
        groups.put(g.id, g);
        newConversation(initiator, TYPE_C2C, g.id, ROLE_SENDER, at);
        newConversation(receiver, TYPE_C2C, g.id, ROLE_RECEIVER, at);
        for (long uid : g.members) {
            UserRec u = st.user(uid);
            u.info.put("contact_count", u.info.optInt("contact_count") + 1);
        }
        return g;
    }

    /**
     * A new article group (post) by its author, who gets a conversation with role 8; content, if
     * not empty, becomes the author's first message. Also for the paths that create posts.
     */
    public GroupRec createArticleGroup(long authorId, String title, int columnId, List<Integer> tabs, String content)
            throws Exception {
        long now = System.currentTimeMillis();
        GroupRec g = newArticleGroup(-1, authorId, title, columnId, tabs, now);
        if (content != null && !content.isEmpty()) {
            MsgRec m = new MsgRec(nextMessageId++, g, authorId, ROLE_AUTHOR, MSG_TEXT);
            m.text = content;
            m.sentAt = now;
            store(m);
            conversationOf(authorId, g).readMsgId = m.id;
        }
        UserRec u = st.user(authorId);
        u.info.put("article_count", u.info.optInt("article_count") + 1);
        return g;
    }

    private GroupRec newArticleGroup(long id, long authorId, String title, int columnId, List<Integer> tabs, long at)
            throws Exception {
        st.userOrFail(authorId);
        if (id <= 0) id = nextGroupId++;
        nextGroupId = Math.max(nextGroupId, id + 1);
        GroupRec g = new GroupRec(id, TYPE_ARTICLE_GROUP, new long[]{authorId});
        g.title = title;
        g.columnId = columnId;
        g.columnName = columnName(columnId);
        g.tabs.addAll(tabs);
        g.createdAt = at;
        groups.put(g.id, g);
        newConversation(authorId, TYPE_ARTICLE_GROUP, g.id, ROLE_AUTHOR, at);
        return g;
    }

    private ConvRec newConversation(long userId, int type, long groupId, int role, long at) {
        ConvRec c = new ConvRec(nextConversationId++, userId, type, groupId, role);
        c.createdAt = at;
        conversations.put(c.id, c);
        return c;
    }

    public ConvRec conversation(long id) {
        return conversations.get(id);
    }

    /** The user's own conversation by id, else ERR_NO_CONVERSATION. */
    public ConvRec ownConversation(long id, UserRec u) {
        ConvRec c = conversations.get(id);
        if (c == null || c.userId != u.id) throw fail(ERR_NO_CONVERSATION, "会话不存在");
        return c;
    }

    /** The user's conversation with a group, or null. */
    public ConvRec conversationOf(long userId, GroupRec g) {
        for (ConvRec c : conversations.values()) {
            if (c.userId == userId && c.groupId == g.id) return c;
        }
        return null;
    }

    public List<ConvRec> conversationsOf(GroupRec g) {
        List<ConvRec> l = new ArrayList<>();
        for (ConvRec c : conversations.values()) if (c.groupId == g.id) l.add(c);
        return l;
    }

    /** The user's conversation with the group, made on first speech (article group: role 9). */
    private ConvRec ensureMember(GroupRec g, long userId, long at) {
        ConvRec c = conversationOf(userId, g);
        if (c == null) {
            c = newConversation(userId, g.type, g.id, g.type == TYPE_ARTICLE_GROUP
                    ? (userId == g.authorId() ? ROLE_AUTHOR : ROLE_SPEAKER) : ROLE_SENDER, at);
        }
        return c;
    }

    /** The user's system conversation of a type (0, 101, 102, 103), made when first needed. */
    public ConvRec systemConversation(long userId, int type) {
        for (ConvRec c : conversations.values()) {
            if (c.userId == userId && c.type == type && c.groupId < 0) return c;
        }
        return newConversation(userId, type, -1, ROLE_RECEIVER, System.currentTimeMillis());
    }

    /** The user's conversations for the list: not deleted, system ones for every kind they have. */
    public List<ConvRec> conversationList(long userId) {
        for (SysMsgRec m : systemMessages) {
            if (m.userId == 0 || m.userId == userId) systemConversation(userId, m.type);
        }
        List<ConvRec> l = new ArrayList<>();
        for (ConvRec c : conversations.values()) {
            if (c.userId != userId || c.deleted) continue;
            if (c.groupId > 0 && groups.get(c.groupId).deleted) continue;
            l.add(c);
        }
        l.sort((a, b) -> {
            if (a.pinned != b.pinned) return a.pinned ? -1 : 1;
            int t = Long.compare(lastTime(b), lastTime(a));
            return t != 0 ? t : Long.compare(b.id, a.id);
        });
        return l;
    }

    // ---- messages ----

    private void store(MsgRec m) {
        messages.put(m.id, m);
        m.group.messages.add(m);
    }

    public MsgRec message(long id) {
        return messages.get(id);
    }

    /** A message of the given kind of group that this user may see, else ERR_NO_MESSAGE. */
    public MsgRec messageFor(long id, int type, UserRec u) {
        MsgRec m = messages.get(id);
        if (m == null || m.group.type != type || m.group.deleted || !m.visibleTo(u.id)
                || (type == TYPE_C2C && !m.group.isMember(u.id))) {
            throw fail(ERR_NO_MESSAGE, "消息不存在");
        }
        return m;
    }

    /** Messages of the group this user may see, oldest first. */
    public List<MsgRec> visibleMessages(GroupRec g, long userId) {
        List<MsgRec> l = new ArrayList<>();
        for (MsgRec m : g.messages) if (m.visibleTo(userId)) l.add(m);
        return l;
    }

    public MsgRec lastMessage(GroupRec g, long userId) {
        for (int i = g.messages.size() - 1; i >= 0; i--) {
            if (g.messages.get(i).visibleTo(userId)) return g.messages.get(i);
        }
        return null;
    }

    /**
     * Stores a message from a user (text/image/audio/order/event) in a group, makes the sender's
     * conversation if it has none, revives conversations deleted by their owners and pushes the
     * message to the connections in the group and the changed conversations to every member.
     * Returns the new message.
     */
    public MsgRec post(GroupRec g, long userId, int msgType, String text, JSONArray images, JSONArray audios,
                       long refMsgId, long atUserId, boolean atAll, String deviceId, JSONObject extra) throws Exception {
        long now = System.currentTimeMillis();
        ConvRec own = ensureMember(g, userId, now);
        MsgRec m = new MsgRec(nextMessageId++, g, userId, own.role, msgType);
        m.text = text == null ? "" : text;
        if (images != null) m.images = images;
        if (audios != null) m.audios = audios;
        if (extra != null) m.extra = extra;
        if (msgType == MSG_ORDER && m.extra.optJSONObject("order") != null) {
            m.orderId = m.extra.getJSONObject("order").optLong("order_id", -1);
        }
        MsgRec ref = refMsgId > 0 ? messages.get(refMsgId) : null;
        if (ref != null && ref.group == g) {
            m.refMsgId = ref.id;
            m.refUserId = ref.userId;
        }
        m.atUserId = atUserId > 0 && st.user(atUserId) != null ? atUserId : -1;
        m.atAll = atAll;
        m.deviceId = deviceId == null ? "" : deviceId;
        m.sentAt = now;
        store(m);
        own.readMsgId = m.id;
        own.deleted = false;
        own.markedUnread = false;
        for (ConvRec c : conversationsOf(g)) {
            if (c.userId != userId && socket.isActive(c.userId, g.type, g.id)) {
                c.readMsgId = m.id;
                c.markedUnread = false;
            }
            if (c.userId != userId && g.type == TYPE_C2C) c.deleted = false;
        }
        pushMessage(m);
        pushConversations(g, null);
        return m;
    }

    /** An event line (type 32) in a group, for everybody or only for one user. */
    public MsgRec postEvent(GroupRec g, long aboutUserId, String text, long onlyFor) throws Exception {
        MsgRec m = new MsgRec(nextMessageId++, g, aboutUserId, aboutUserId > 0 ? ROLE_SPEAKER : ROLE_GUEST, MSG_EVENT);
        m.text = text;
        m.onlyFor = onlyFor;
        m.sentAt = System.currentTimeMillis();
        store(m);
        pushMessage(m);
        return m;
    }

    /** Marks a message revoked and pushes a type 21 line for it (message and conversation). */
    public void revoke(MsgRec m, UserRec by) throws Exception {
        m.revoked = true;
        JSONObject notice = obj("message_id", m.id, "conversation_type", m.group.type, "group_id", m.group.id,
                "user_id", by.id, "nickname", by.nickname(), "msg_type", MSG_REVOKE,
                "send_time_mls", System.currentTimeMillis(), "send_time", timeStr(System.currentTimeMillis()));
        for (ChatSocket.Conn conn : socket.connsInGroup(m.group.type, m.group.id)) {
            JSONObject n = State.copy(notice);
            ConvRec c = conversationOf(conn.userId, m.group);
            n.put("conversation_id", c == null ? -1 : c.id);
            socket.send(conn, "message", n);
        }
        pushConversations(m.group, notice);
    }

    /** Sends each member's conversation (with lastMsgOverride as last_msg if given) to that member. */
    public void pushConversations(GroupRec g, JSONObject lastMsgOverride) throws Exception {
        for (ConvRec c : conversationsOf(g)) pushConversation(c, lastMsgOverride);
    }

    public void pushConversation(ConvRec c, JSONObject lastMsgOverride) throws Exception {
        if (!socket.isConnected(c.userId)) return;
        JSONObject j = conversationJson(c);
        if (lastMsgOverride != null) j.put("last_msg", lastMsgOverride);
        socket.push(c.userId, "conversation", j);
    }

    private void pushMessage(MsgRec m) throws Exception {
        for (ChatSocket.Conn conn : socket.connsInGroup(m.group.type, m.group.id)) {
            if (!m.visibleTo(conn.userId)) continue;
            socket.send(conn, "message", messageJson(m, conn.userId));
        }
    }

    /** Re-sends a changed message under its own id (e.g. an order whose state changed). */
    public void pushChanged(MsgRec m) throws Exception {
        pushMessage(m);
        pushConversations(m.group, null);
    }

    // ---- shortcuts for tests (take the State lock themselves) ----

    /** A text message from one user to another, as if sent from the app (the chat is made if missing). */
    public MsgRec sendText(long fromUserId, long toUserId, String text) throws Exception {
        synchronized (st) {
            GroupRec g = c2cBetween(fromUserId, toUserId);
            if (g == null) g = newC2C(fromUserId, toUserId, System.currentTimeMillis());
            return post(g, fromUserId, MSG_TEXT, text, null, null, -1, -1, false, "", null);
        }
    }

    /** A text message from a user in an article group (the user becomes a speaker if new). */
    public MsgRec sendToArticleGroup(long fromUserId, long groupId, String text) throws Exception {
        synchronized (st) {
            return post(groupOrFail(groupId, TYPE_ARTICLE_GROUP), fromUserId, MSG_TEXT, text, null, null,
                    -1, -1, false, "", null);
        }
    }

    /** The user's conversation with a private chat / article group as the app gets it, or null. */
    public JSONObject conversationJsonOf(long userId, long groupId) throws Exception {
        synchronized (st) {
            GroupRec g = groups.get(groupId);
            ConvRec c = g == null ? null : conversationOf(userId, g);
            return c == null ? null : conversationJson(c);
        }
    }

    // ---- system messages ----

    /**
     * Adds a system message (type 0 notification, 101 interaction, 102 transaction, 103 balance)
     * for a user (0 = everybody) and pushes the changed system conversation. fromUserId: the user
     * an interaction comes from (-1 none); refs: [{highlight_start, highlight_end, ref_type, ref_id}].
     */
    public SysMsgRec addSystemMessage(long userId, int type, long fromUserId, String title, String detail,
                                      String imageUrl, JSONArray refs) throws Exception {
        SysMsgRec r = new SysMsgRec(nextMessageId++, userId, type);
        r.fromUserId = fromUserId;
        r.title = title == null ? "" : title;
        r.detail = detail == null ? "" : detail;
        r.imageUrl = imageUrl == null ? "" : imageUrl;
        if (refs != null) r.refs = refs;
        r.sentAt = System.currentTimeMillis();
        systemMessages.add(r);
        List<Long> targets = new ArrayList<>();
        if (userId > 0) targets.add(userId);
        else targets.addAll(st.users.keySet());
        for (long uid : targets) {
            ConvRec c = systemConversation(uid, type);
            c.deleted = false;
            pushConversation(c, null);
        }
        return r;
    }

    /** The user's system messages of a type, newest first. */
    public List<SysMsgRec> systemMessages(long userId, int type) {
        List<SysMsgRec> l = new ArrayList<>();
        for (int i = systemMessages.size() - 1; i >= 0; i--) {
            SysMsgRec m = systemMessages.get(i);
            if (m.type == type && (m.userId == 0 || m.userId == userId)) l.add(m);
        }
        return l;
    }

    /** An interaction message "<nickname> <action>" from one user to another, the name linking to the user. */
    public void interaction(UserRec from, long toUserId, String action, String title) throws Exception {
        if (from.id == toUserId) return;
        String name = from.nickname();
        addSystemMessage(toUserId, TYPE_INTERACTION, from.id, title, name + " " + action, "",
                new JSONArray().put(obj("highlight_start", 0, "highlight_end", name.length(),
                        "ref_type", 1, "ref_id", from.id)));
    }

    // ---- orders (for the commerce paths) ----

    /**
     * An order message (type 10) from the buyer in the buyer/seller private chat (made if missing),
     * with extra.order = the order JSON (keys of the app's Order). Returns the message.
     */
    public MsgRec postOrderMessage(long buyerId, long sellerId, JSONObject order) throws Exception {
        GroupRec g = c2cBetween(buyerId, sellerId);
        if (g == null) g = newC2C(buyerId, sellerId, System.currentTimeMillis());
        String name = order.optString(order.optInt("order_type") == 2 ? "material_name" : "assistance_name");
        return post(g, buyerId, MSG_ORDER, "[订单] " + name, null, null, -1, -1, false, "",
                obj("order", State.copy(order)));
    }

    /** The order changed (paid, refunded, favoured): its messages get the new JSON and are pushed again. */
    public void orderChanged(JSONObject order) throws Exception {
        long orderId = order.optLong("order_id", -1);
        for (MsgRec m : new ArrayList<>(messages.values())) {
            if (m.msgType == MSG_ORDER && m.orderId == orderId) {
                m.extra.put("order", State.copy(order));
                pushChanged(m);
            }
        }
    }

    // ---- counts ----

    private long lastTime(ConvRec c) {
        if (c.groupId > 0) {
            MsgRec m = lastMessage(groups.get(c.groupId), c.userId);
            return m != null ? m.sentAt : c.createdAt;
        }
        List<SysMsgRec> l = systemMessages(c.userId, c.type);
        return l.isEmpty() ? c.createdAt : l.get(0).sentAt;
    }

    /** Unread messages of others after the read marker (at least 1 when marked unread). */
    public int unreadCount(ConvRec c) {
        int n = 0;
        if (c.groupId > 0) {
            for (MsgRec m : groups.get(c.groupId).messages) {
                if (m.id > c.readMsgId && m.userId != c.userId && m.visibleTo(c.userId) && m.msgType != MSG_EVENT) n++;
            }
        } else {
            for (SysMsgRec m : systemMessages(c.userId, c.type)) if (m.id > c.readMsgId) n++;
        }
        return c.markedUnread ? Math.max(n, 1) : n;
    }

    private boolean unreadMatches(ConvRec c, java.util.function.Predicate<MsgRec> p) {
        if (c.groupId < 0) return false;
        for (MsgRec m : groups.get(c.groupId).messages) {
            if (m.id > c.readMsgId && m.userId != c.userId && !m.revoked && p.test(m)) return true;
        }
        return false;
    }

    /** Everything read: marker at the last message, flags cleared. */
    public void markRead(ConvRec c) {
        if (c.groupId > 0) {
            MsgRec m = lastMessage(groups.get(c.groupId), c.userId);
            if (m != null) c.readMsgId = Math.max(c.readMsgId, m.id);
        } else {
            List<SysMsgRec> l = systemMessages(c.userId, c.type);
            if (!l.isEmpty()) c.readMsgId = Math.max(c.readMsgId, l.get(0).id);
        }
        c.markedUnread = false;
    }

    public int mutedDays() {
        return Math.max(1, st.section("values").optInt("mute_days", 1));
    }

    public boolean isMuted(GroupRec g, long userId) {
        Long until = g.mutedUntil.get(userId);
        return until != null && until > System.currentTimeMillis();
    }

    // ---- JSON in the app's shapes ----

    /** The app's Conversation JSON as this conversation's owner sees it. */
    public JSONObject conversationJson(ConvRec c) throws Exception {
        JSONObject j = obj("conversation_id", c.id, "conversation_type", c.type, "user_role", c.role,
                "group_id", c.groupId, "unread_count", unreadCount(c),
                "was_referred", unreadMatches(c, m -> m.refUserId == c.userId),
                "was_at", unreadMatches(c, m -> m.atUserId == c.userId),
                "all_at", unreadMatches(c, m -> m.atAll),
                "pinned", c.pinned, "blocked", c.blocked, "remind_permitted", c.remindPermitted,
                "notify_permitted", c.notifyPermitted, "deleted", c.deleted, "anonymous", false);
        if (c.type == TYPE_C2C) {
            GroupRec g = groups.get(c.groupId);
            UserRec other = st.user(g.other(c.userId));
            j.put("user_id", other.id);
            j.put("opposite_user_id", other.id);
            j.put("nickname", other.nickname());
            j.put("face_url", other.info.optString("face_url"));
            j.put("expert_id", other.account.optLong("expert_id", -1));
            j.put("group_name", other.nickname());
        } else if (c.type == TYPE_ARTICLE_GROUP) {
            GroupRec g = groups.get(c.groupId);
            UserRec author = st.user(g.authorId());
            j.put("user_id", author.id);
            j.put("nickname", author.nickname());
            j.put("face_url", author.info.optString("face_url"));
            j.put("group_name", g.title);
            j.put("group_face_url", author.info.optString("face_url"));
            j.put("expert_id", author.account.optLong("expert_id", -1));
        } else {
            j.put("user_id", c.userId);
            j.put("group_name", systemName(c.type));
            j.put("nickname", systemName(c.type));
        }
        if (c.groupId > 0) {
            MsgRec last = lastMessage(groups.get(c.groupId), c.userId);
            if (last != null) {
                j.put("last_msg_id", last.id);
                j.put("last_msg_time", timeStr(last.sentAt));
                j.put("last_msg_time_mls", last.sentAt);
                j.put("last_msg", messageJson(last, c.userId));
            } else {
                j.put("last_msg_time_mls", c.createdAt);
                j.put("last_msg_time", timeStr(c.createdAt));
            }
        } else {
            List<SysMsgRec> l = systemMessages(c.userId, c.type);
            if (!l.isEmpty()) {
                SysMsgRec s = l.get(0);
                j.put("last_msg_id", s.id);
                j.put("last_msg_time", timeStr(s.sentAt));
                j.put("last_msg_time_mls", s.sentAt);
                j.put("last_msg", obj("message_id", s.id, "conversation_id", c.id, "conversation_type", c.type,
                        "user_id", s.fromUserId, "msg_type", MSG_TEXT, "text", s.title.isEmpty() ? s.detail : s.title,
                        "send_time_mls", s.sentAt, "send_time", timeStr(s.sentAt)));
            } else {
                j.put("last_msg_time_mls", c.createdAt);
                j.put("last_msg_time", timeStr(c.createdAt));
            }
        }
        return j;
    }

    /** A conversation of a group the viewer has none with (guest in a post, or a chat not started). */
    public JSONObject guestConversationJson(GroupRec g, UserRec viewer, UserRec opposite) throws Exception {
        JSONObject j = obj("conversation_id", -1L, "user_role", ROLE_GUEST, "unread_count", 0);
        if (g != null && g.type == TYPE_ARTICLE_GROUP) {
            UserRec author = st.user(g.authorId());
            j.put("conversation_type", TYPE_ARTICLE_GROUP);
            j.put("group_id", g.id);
            j.put("group_name", g.title);
            j.put("user_id", author.id);
            j.put("nickname", author.nickname());
            j.put("face_url", author.info.optString("face_url"));
            j.put("group_face_url", author.info.optString("face_url"));
        } else {
            j.put("conversation_type", TYPE_C2C);
            j.put("group_id", -1L);
            j.put("user_id", opposite.id);
            j.put("opposite_user_id", opposite.id);
            j.put("nickname", opposite.nickname());
            j.put("face_url", opposite.info.optString("face_url"));
            j.put("expert_id", opposite.account.optLong("expert_id", -1));
        }
        return j;
    }

    /** The app's Message JSON as a viewer sees it (liked, revoke/mute enabled, own conversation id). */
    public JSONObject messageJson(MsgRec m, long viewerId) throws Exception {
        return messageJson(m, viewerId, true);
    }

    private JSONObject messageJson(MsgRec m, long viewerId, boolean withRef) throws Exception {
        UserRec u = st.user(m.userId);
        ConvRec vc = conversationOf(viewerId, m.group);
        JSONObject j = obj("message_id", m.id, "conversation_id", vc == null ? -1L : vc.id,
                "conversation_type", m.group.type, "group_id", m.group.id, "user_id", m.userId,
                "nickname", u == null ? "" : u.nickname(), "face_url", u == null ? "" : u.info.optString("face_url"),
                "user_role", m.role, "msg_type", m.msgType,
                "text", m.revoked ? "" : m.text,
                "image_list", m.revoked ? new JSONArray() : new JSONArray(m.images.toString()),
                "audio_list", m.revoked ? new JSONArray() : new JSONArray(m.audios.toString()),
                "extra", State.copy(m.extra), "order_id", m.orderId,
                "ref_msg_id", m.refMsgId, "ref_user_id", m.refUserId,
                "at_user_id", m.atUserId, "at_all", m.atAll,
                "at_user_nickname", m.atUserId > 0 && st.user(m.atUserId) != null ? st.user(m.atUserId).nickname() : "",
                "like_count", m.likedBy.size(), "liked", m.likedBy.contains(viewerId),
                "device_id", m.deviceId, "send_time_mls", m.sentAt, "send_time", timeStr(m.sentAt),
                "anonymous", false, "revoked", m.revoked,
                "revoke_enabled", !m.revoked && m.userId == viewerId && m.msgType != MSG_EVENT
                        && System.currentTimeMillis() - m.sentAt < REVOKE_WINDOW_MS,
                "mute_enabled", m.group.type == TYPE_ARTICLE_GROUP && viewerId == m.group.authorId()
                        && m.userId != viewerId && m.msgType != MSG_EVENT);
        if (withRef && m.refMsgId > 0 && messages.containsKey(m.refMsgId)) {
            j.put("ref_msg", messageJson(messages.get(m.refMsgId), viewerId, false));
        }
        return j;
    }

    /** The app's SystemMessage JSON. */
    public JSONObject systemMessageJson(SysMsgRec m, ConvRec c) throws Exception {
        UserRec from = m.fromUserId > 0 ? st.user(m.fromUserId) : null;
        return obj("message_id", m.id, "conversation_id", c.id, "conversation_type", m.type,
                "user_id", m.fromUserId, "nickname", from == null ? "" : from.nickname(),
                "face_url", from == null ? "" : from.info.optString("face_url"),
                "title", m.title, "detail", m.detail, "image_url", m.imageUrl,
                "send_time", timeStr(m.sentAt), "ref_extras", new JSONArray(m.refs.toString()));
    }

    /** The app's ArticleGroup JSON as a viewer sees it. */
    public JSONObject articleGroupJson(GroupRec g, long viewerId) throws Exception {
        UserRec author = st.user(g.authorId());
        JSONArray tabs = new JSONArray();
        for (int t : g.tabs) tabs.put(obj("tab_id", t, "tab_name", tabName(t)));
        MsgRec last = lastMessage(g, -2);
        Set<Long> speakers = new LinkedHashSet<>();
        int count = 0;
        for (MsgRec m : g.messages) {
            if (m.msgType == MSG_EVENT) continue;
            count++;
            if (m.userId != g.authorId()) speakers.add(m.userId);
        }
        return obj("group_id", g.id, "title", g.title, "user_id", author.id, "nickname", author.nickname(),
                "face_url", author.info.optString("face_url"), "column_id", g.columnId, "column_name", g.columnName,
                "tabs", tabs, "last_msg_id", last == null ? -1L : last.id,
                "last_msg_text", last == null ? "" : (last.revoked ? "消息已撤回" : previewText(last)),
                "last_msg_time", last == null ? "" : timeStr(last.sentAt), "create_time", fullTime(g.createdAt),
                "like_count", g.likedBy.size(), "collect_count", g.collectedBy.size(), "msg_count", count,
                "speaker_count", speakers.size(), "liked", g.likedBy.contains(viewerId),
                "collected", g.collectedBy.contains(viewerId));
    }

    public static String previewText(MsgRec m) {
        switch (m.msgType) {
            case MSG_IMAGE:
                return "[图片]";
            case MSG_AUDIO:
                return "[语音]";
            default:
                return m.text;
        }
    }

    public static String systemName(int type) {
        switch (type) {
            case TYPE_INTERACTION:
                return "互动消息";
            case TYPE_TRANSACTION:
                return "交易消息";
            case TYPE_BALANCE:
                return "余额变动";
            default:
                return "系统通知";
        }
    }

    private String columnName(int columnId) {
        JSONArray cols = st.list("columns");
        for (int i = 0; i < cols.length(); i++) {
            if (cols.optJSONObject(i).optInt("column_id") == columnId) return cols.optJSONObject(i).optString("column_name");
        }
        return "";
    }

    private String tabName(int tabId) {
        JSONArray cats = st.list("tab_cats");
        for (int i = 0; i < cats.length(); i++) {
            JSONArray tabs = cats.optJSONObject(i).optJSONArray("tab_list");
            for (int k = 0; tabs != null && k < tabs.length(); k++) {
                if (tabs.optJSONObject(k).optInt("tab_id") == tabId) return tabs.optJSONObject(k).optString("tab_name");
            }
        }
        return "";
    }

    /** "HH:mm" today, "昨天 HH:mm", "MM-dd HH:mm" this year, else "yyyy-MM-dd HH:mm". */
    public static String timeStr(long ms) {
        Calendar now = Calendar.getInstance(), t = Calendar.getInstance();
        t.setTimeInMillis(ms);
        String hm = new SimpleDateFormat("HH:mm", Locale.CHINA).format(new Date(ms));
        if (now.get(Calendar.YEAR) != t.get(Calendar.YEAR)) return fullTime(ms);
        int days = now.get(Calendar.DAY_OF_YEAR) - t.get(Calendar.DAY_OF_YEAR);
        if (days == 0) return hm;
        if (days == 1) return "昨天 " + hm;
        return new SimpleDateFormat("MM-dd HH:mm", Locale.CHINA).format(new Date(ms));
    }

    public static String fullTime(long ms) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(new Date(ms));
    }
}
