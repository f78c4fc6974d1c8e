package standin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import standin.BackendServer.Req;
import standin.ChatState.ConvRec;
import standin.ChatState.GroupRec;
import standin.ChatState.MsgRec;
import standin.ChatState.SysMsgRec;
import standin.State.UserRec;

import static standin.BackendServer.fail;
import static standin.BackendServer.obj;
import static standin.ChatState.TYPE_ARTICLE_GROUP;
import static standin.ChatState.TYPE_C2C;

/**
 * ChatProvider's paths of conversations and messages (/chat/...), on {@link ChatState}. Lists page
 * by prev_id/prev_score: 0/"0" asks for the first page, the answer's prev_id/prev_score go into the
 * next request, and a prev_id of -1 means there is nothing more. Message pages are newest first;
 * browse windows are oldest first. A message's score is its id.
 */
final class ChatPaths {
    static final int PAGE = 20;
    static final int BROWSE_SIDE = 10;

    private final State st;
    private final ChatState chat;

    private ChatPaths(ChatState chat) {
        this.st = chat.st;
        this.chat = chat;
    }

    /** Registers the paths; returns the chat state (its socket is started by BackendServer.listen). */
    static ChatState register(BackendServer s) {
        ChatState chat;
        try {
            chat = new ChatState(s.state);
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException("seed chat: " + e.getMessage(), e);
        }
        ChatPaths p = new ChatPaths(chat);
        s.auth("/chat/load_user_conversation_list", p::loadUserConversationList);
        s.auth("/chat/pin_conversation", r -> p.pin(r, true));
        s.auth("/chat/unpin_conversation", r -> p.pin(r, false));
        s.auth("/chat/read_conversation", p::readConversation);
        s.auth("/chat/mark_conversation_as_unread", p::markConversationAsUnread);
        s.auth("/chat/block_conversation", r -> p.block(r, true));
        s.auth("/chat/cancel_block_conversation", r -> p.block(r, false));
        s.auth("/chat/modify_notify_permitted", p::modifyNotifyPermitted);
        s.auth("/chat/modify_remind_permitted", p::modifyRemindPermitted);
        s.auth("/chat/delete_conversation", p::deleteConversation);
        s.auth("/chat/report_user", p::reportUser);
        s.auth("/chat/report_article_group", p::reportArticleGroup);

        s.auth("/chat/enter_c2c_private_chat", p::enterC2CPrivateChat);
        s.auth("/chat/enter_article_group_chat", p::enterArticleGroupChat);
        s.auth("/chat/load_c2c_private_chat_message_list", r -> p.loadMessageList(r, TYPE_C2C));
        s.auth("/chat/load_article_group_chat_message_list", r -> p.loadMessageList(r, TYPE_ARTICLE_GROUP));
        s.auth("/chat/send_c2c_private_chat_message", p::sendC2CPrivateChatMessage);
        s.auth("/chat/send_article_group_chat_message", p::sendArticleGroupChatMessage);
        s.auth("/chat/revoke_c2c_private_chat_message", r -> p.revoke(r, TYPE_C2C));
        s.auth("/chat/revoke_article_group_chat_message", r -> p.revoke(r, TYPE_ARTICLE_GROUP));
        s.auth("/chat/like_c2c_private_chat_message", r -> p.like(r, TYPE_C2C, true));
        s.auth("/chat/cancel_like_c2c_private_chat_message", r -> p.like(r, TYPE_C2C, false));
        s.auth("/chat/like_article_group_chat_message", r -> p.like(r, TYPE_ARTICLE_GROUP, true));
        s.auth("/chat/cancel_like_article_group_chat_message", r -> p.like(r, TYPE_ARTICLE_GROUP, false));
        s.auth("/chat/mute_speaker", p::muteSpeaker);
        s.auth("/chat/search_c2c_private_chat_message", r -> p.search(r, TYPE_C2C));
        s.auth("/chat/search_article_group_chat_message", r -> p.search(r, TYPE_ARTICLE_GROUP));
        s.auth("/chat/browse_c2c_private_chat_message", r -> p.browse(r, TYPE_C2C));
        s.auth("/chat/browse_article_group_chat_message", r -> p.browse(r, TYPE_ARTICLE_GROUP));

        s.auth("/chat/load_notification_message_list", r -> p.loadSystemMessageList(r, ChatState.TYPE_NOTIFICATION));
        s.auth("/chat/load_interaction_message_list", r -> p.loadSystemMessageList(r, ChatState.TYPE_INTERACTION));
        s.auth("/chat/load_transaction_message_list", r -> p.loadSystemMessageList(r, ChatState.TYPE_TRANSACTION));
        s.auth("/chat/load_balance_message_list", r -> p.loadSystemMessageList(r, ChatState.TYPE_BALANCE));
        return chat;
    }

    // ---- conversations ----

    /** Pinned first, then by last message time: {prev_id, prev_score, data: [Conversation]}. */
    private JSONObject loadUserConversationList(Req r) throws Exception {
        List<ConvRec> all = chat.conversationList(r.user.id);
        long prevId = r.lng("prev_id", 0);
        int from = 0;
        if (prevId > 0) {
            from = all.size();
            for (int i = 0; i < all.size(); i++) if (all.get(i).id == prevId) from = i + 1;
        }
        JSONArray data = new JSONArray();
        int to = Math.min(all.size(), from + PAGE);
        for (int i = from; i < to; i++) data.put(chat.conversationJson(all.get(i)));
        boolean more = to < all.size();
        ConvRec last = to > from ? all.get(to - 1) : null;
        return obj("prev_id", more && last != null ? last.id : -1L,
                "prev_score", more && last != null ? String.valueOf(chat.conversationJson(last).optLong("last_msg_time_mls")) : "-1",
                "data", data);
    }

    /** Answers the changed conversation and sends it to the owner's connections. */
    private JSONObject changed(ConvRec c) throws Exception {
        chat.pushConversation(c, null);
        return obj("conversation", chat.conversationJson(c));
    }

    private JSONObject pin(Req r, boolean pinned) throws Exception {
        ConvRec c = chat.ownConversation(r.lng("conversation_id"), r.user);
        if (pinned && !c.pinned) {
            int count = 0;
            for (ConvRec o : chat.conversationList(r.user.id)) if (o.pinned) count++;
            if (count >= ChatState.MAX_PINNED) throw fail(BackendServer.ERR_STATE, "最多置顶" + ChatState.MAX_PINNED + "个会话");
        }
        c.pinned = pinned;
        return changed(c);
    }

    private JSONObject readConversation(Req r) throws Exception {
        ConvRec c = chat.ownConversation(r.lng("conversation_id"), r.user);
        chat.markRead(c);
        return changed(c);
    }

    private JSONObject markConversationAsUnread(Req r) throws Exception {
        ConvRec c = chat.ownConversation(r.lng("conversation_id"), r.user);
        c.markedUnread = true;
        return changed(c);
    }

    private JSONObject block(Req r, boolean blocked) throws Exception {
        ConvRec c = chat.ownConversation(r.lng("conversation_id"), r.user);
        c.blocked = blocked;
        return changed(c);
    }

    private JSONObject modifyNotifyPermitted(Req r) throws Exception {
        ConvRec c = chat.ownConversation(r.lng("conversation_id"), r.user);
        c.notifyPermitted = r.bool("permitted");
        return changed(c);
    }

    private JSONObject modifyRemindPermitted(Req r) throws Exception {
        ConvRec c = chat.ownConversation(r.lng("conversation_id"), r.user);
        c.remindPermitted = r.bool("permitted");
        return changed(c);
    }

    /** Hides the conversation (read, unpinned) until a new message of the chat arrives. */
    private JSONObject deleteConversation(Req r) throws Exception {
        ConvRec c = chat.ownConversation(r.lng("conversation_id"), r.user);
        chat.markRead(c);
        c.pinned = false;
        c.deleted = true;
        return changed(c);
    }

    private JSONObject reportUser(Req r) throws Exception {
        UserRec reported = st.userOrFail(r.lng("reported_user_id"));
        if (reported.id == r.user.id) throw fail(BackendServer.ERR_PARAM, "不能举报自己");
        String reason = r.str("reason").trim();
        if (reason.isEmpty()) throw fail(BackendServer.ERR_PARAM, "请填写举报理由");
        long messageId = r.lng("message_id", -1);
        JSONObject report = obj("report_id", chat.userReports.size() + 1, "reporter_id", r.user.id,
                "reported_user_id", reported.id, "conversation_id", r.lng("conversation_id", -1),
                "conversation_type", r.integer("conversation_type", -1), "group_id", r.lng("group_id", -1),
                "message_id", messageId, "reason", reason, "time", System.currentTimeMillis());
        MsgRec m = messageId > 0 ? chat.message(messageId) : null;
        if (m != null && m.userId == reported.id) report.put("message_text", m.text);
        chat.userReports.add(report);
        return obj("report_id", report.getLong("report_id"));
    }

    private JSONObject reportArticleGroup(Req r) throws Exception {
        GroupRec g = chat.groupOrFail(r.lng("group_id"), TYPE_ARTICLE_GROUP);
        String reason = r.str("reason").trim();
        if (reason.isEmpty()) throw fail(BackendServer.ERR_PARAM, "请填写举报理由");
        JSONObject report = obj("report_id", chat.articleGroupReports.size() + 1, "reporter_id", r.user.id,
                "group_id", g.id, "title", g.title, "reason", reason, "time", System.currentTimeMillis());
        chat.articleGroupReports.add(report);
        return obj("report_id", report.getLong("report_id"));
    }

    // ---- entering a chat ----

    /**
     * By conversation_id, else group_id, else opposite_user_id. A chat not started yet answers a
     * conversation with id -1 and role 0 (the first message creates it). Entering reads the chat.
     */
    private JSONObject enterC2CPrivateChat(Req r) throws Exception {
        GroupRec g = null;
        long conversationId = r.lng("conversation_id", -1), groupId = r.lng("group_id", -1);
        if (conversationId > 0) {
            ConvRec c = chat.ownConversation(conversationId, r.user);
            if (c.type != TYPE_C2C) throw fail(ChatState.ERR_NO_CONVERSATION, "会话不存在");
            g = chat.group(c.groupId);
        } else if (groupId > 0) {
            g = c2cGroupOf(r, groupId);
        }
        UserRec other;
        if (g != null) {
            other = st.user(g.other(r.user.id));
        } else {
            other = st.userOrFail(r.lng("opposite_user_id"));
            if (other.id == r.user.id) throw fail(BackendServer.ERR_PARAM, "不能和自己聊天");
            g = chat.c2cBetween(r.user.id, other.id);
        }
        JSONObject res = g != null ? enter(r, g) : obj("conversation", chat.guestConversationJson(null, r.user, other),
                "prev_id", -1L, "prev_score", "-1", "message_list", new JSONArray());
        res.put("opposite_user", st.userJson(other, false).getJSONObject("info"));
        return res;
    }

    private JSONObject enterArticleGroupChat(Req r) throws Exception {
        long conversationId = r.lng("conversation_id", -1);
        long groupId = r.lng("group_id", -1);
        if (groupId <= 0 && conversationId > 0) groupId = chat.ownConversation(conversationId, r.user).groupId;
        GroupRec g = chat.groupOrFail(groupId, TYPE_ARTICLE_GROUP);
        JSONObject res = enter(r, g);
        res.put("article_group", chat.articleGroupJson(g, r.user.id));
        return res;
    }

    /** {conversation, prev_id, prev_score, message_list (newest first)}; the user's conversation is read. */
    private JSONObject enter(Req r, GroupRec g) throws Exception {
        ConvRec c = chat.conversationOf(r.user.id, g);
        JSONObject conv;
        if (c != null) {
            int before = chat.unreadCount(c);
            chat.markRead(c);
            if (before > 0) chat.pushConversation(c, null);
            conv = chat.conversationJson(c);
        } else {
            conv = chat.guestConversationJson(g, r.user, null);
        }
        JSONObject page = newestFirst(chat.visibleMessages(g, r.user.id), 0, r.user.id);
        return obj("conversation", conv, "prev_id", page.getLong("prev_id"), "prev_score", page.getString("prev_score"),
                "message_list", page.getJSONArray("data"));
    }

    private GroupRec c2cGroupOf(Req r, long groupId) {
        GroupRec g = chat.groupOrFail(groupId, TYPE_C2C);
        if (!g.isMember(r.user.id)) throw fail(ChatState.ERR_NOT_MEMBER, "你不在这个会话中");
        return g;
    }

    private GroupRec readableGroup(Req r, int type) {
        return type == TYPE_C2C ? c2cGroupOf(r, r.lng("group_id")) : chat.groupOrFail(r.lng("group_id"), type);
    }

    // ---- message lists ----

    /** A page of messages before prev_id (0: the newest), newest first. */
    private JSONObject newestFirst(List<MsgRec> msgs, long prevId, long viewerId) throws Exception {
        int end = msgs.size();
        if (prevId > 0) {
            end = 0;
            while (end < msgs.size() && msgs.get(end).id < prevId) end++;
        }
        int start = Math.max(0, end - PAGE);
        JSONArray data = new JSONArray();
        for (int i = end - 1; i >= start; i--) data.put(chat.messageJson(msgs.get(i), viewerId));
        long next = start > 0 ? msgs.get(start).id : -1;
        return obj("prev_id", next, "prev_score", String.valueOf(next), "data", data);
    }

    private JSONObject loadMessageList(Req r, int type) throws Exception {
        GroupRec g = readableGroup(r, type);
        return newestFirst(chat.visibleMessages(g, r.user.id), r.lng("prev_id", 0), r.user.id);
    }

    /** Keyword in the text of text messages, newest first. */
    private JSONObject search(Req r, int type) throws Exception {
        GroupRec g = readableGroup(r, type);
        String keyword = r.str("keyword").trim().toLowerCase(Locale.ROOT);
        if (keyword.isEmpty()) throw fail(BackendServer.ERR_PARAM, "请输入关键词");
        List<MsgRec> hits = new ArrayList<>();
        for (MsgRec m : chat.visibleMessages(g, r.user.id)) {
            if (m.msgType == ChatState.MSG_TEXT && !m.revoked && m.text.toLowerCase(Locale.ROOT).contains(keyword)) {
                hits.add(m);
            }
        }
        return newestFirst(hits, r.lng("prev_id", 0), r.user.id);
    }

    /**
     * Oldest-first windows: message_id &gt; 0 → around that message ("position" = its index);
     * else prev_id_down &ge; 0 → the messages after it (0: from the first); else prev_id_up &ge; 0 →
     * the messages before it (0: the last page). prev_id_down/up of -1: that side is exhausted.
     * Article groups (mode 0) also answer article_group and wx_share_info.
     */
    private JSONObject browse(Req r, int type) throws Exception {
        GroupRec g = readableGroup(r, type);
        List<MsgRec> msgs = new ArrayList<>();
        for (MsgRec m : chat.visibleMessages(g, r.user.id)) if (m.msgType != ChatState.MSG_EVENT) msgs.add(m);
        long messageId = r.lng("message_id", -1), down = r.lng("prev_id_down", -1), up = r.lng("prev_id_up", -1);
        int from, to, position = 0;
        if (messageId > 0) {
            int at = 0;
            while (at < msgs.size() && msgs.get(at).id < messageId) at++;
            from = Math.max(0, at - BROWSE_SIDE);
            to = Math.min(msgs.size(), at + BROWSE_SIDE + 1);
            position = at - from;
        } else if (down >= 0 || up < 0) {
            from = 0;
            while (down > 0 && from < msgs.size() && msgs.get(from).id <= down) from++;
            to = Math.min(msgs.size(), from + PAGE);
        } else {
            to = msgs.size();
            if (up > 0) {
                to = 0;
                while (to < msgs.size() && msgs.get(to).id < up) to++;
            }
            from = Math.max(0, to - PAGE);
        }
        JSONArray data = new JSONArray();
        for (int i = from; i < to; i++) data.put(chat.messageJson(msgs.get(i), r.user.id));
        long upId = from > 0 && from < msgs.size() ? msgs.get(from).id : -1;
        long downId = to < msgs.size() && to > 0 ? msgs.get(to - 1).id : -1;
        if (messageId <= 0 && down >= 0 && up < 0) upId = -1;
        if (messageId <= 0 && up >= 0 && down < 0) downId = -1;
        JSONObject res = obj("prev_id_up", upId, "prev_score_up", String.valueOf(upId),
                "prev_id_down", downId, "prev_score_down", String.valueOf(downId),
                "position", Math.min(position, Math.max(0, data.length() - 1)), "data", data);
        if (type == TYPE_ARTICLE_GROUP && r.integer("mode", 1) == 0) {
            res.put("article_group", chat.articleGroupJson(g, r.user.id));
            UserRec author = st.user(g.authorId());
            MsgRec first = msgs.isEmpty() ? null : msgs.get(0);
            String desc = first == null ? g.columnName : ChatState.previewText(first);
            res.put("wx_share_info", obj("web_url", r.baseUrl() + "/pages/article_group_" + g.id,
                    "title", g.title, "description", desc.length() > 60 ? desc.substring(0, 60) : desc,
                    "image_url", author.info.optString("face_url")));
        }
        return res;
    }

    // ---- sending ----

    private void checkSender(Req r) {
        if (!r.user.logged()) throw fail(ChatState.ERR_NOT_LOGGED, "请先登录");
    }

    /** Content of a text/image/audio message: {text, images, audios} checked against msg_type. */
    private Object[] content(Req r, boolean mention) throws Exception {
        int msgType = r.integer("msg_type");
        String text = r.str("text", "");
        JSONArray images = new JSONArray(), audios = new JSONArray();
        if (msgType == ChatState.MSG_TEXT) {
            if (text.trim().isEmpty() && !mention) throw fail(BackendServer.ERR_PARAM, "内容不能为空");
        } else if (msgType == ChatState.MSG_IMAGE) {
            JSONArray in = parseArray(r.str("image_list", "[]"));
            for (int i = 0; i < in.length(); i++) {
                JSONObject o = in.getJSONObject(i);
                if (o.optString("url").isEmpty()) throw fail(BackendServer.ERR_PARAM, "图片未上传");
                images.put(obj("url", o.optString("url"), "width", o.optInt("width"), "height", o.optInt("height")));
            }
            if (images.length() == 0) throw fail(BackendServer.ERR_PARAM, "缺少图片");
        } else if (msgType == ChatState.MSG_AUDIO) {
            JSONArray in = parseArray(r.str("audio_list", "[]"));
            for (int i = 0; i < in.length(); i++) {
                JSONObject o = in.getJSONObject(i);
                if (o.optString("url").isEmpty() || o.optInt("duration") <= 0) throw fail(BackendServer.ERR_PARAM, "语音未上传");
                audios.put(obj("url", o.optString("url"), "duration", o.optInt("duration")));
            }
            if (audios.length() == 0) throw fail(BackendServer.ERR_PARAM, "缺少语音");
        } else {
            throw fail(BackendServer.ERR_PARAM, "不支持的消息类型" + msgType);
        }
        return new Object[]{msgType, msgType == ChatState.MSG_TEXT ? text : "", images, audios};
    }

    private static JSONArray parseArray(String s) {
        try {
            return new JSONArray(s.isEmpty() ? "[]" : s);
        } catch (Exception e) {
            throw fail(BackendServer.ERR_PARAM, "列表格式错误");
        }
    }

    private JSONObject sent(Req r, GroupRec g, MsgRec m, boolean created) throws Exception {
        ConvRec own = chat.conversationOf(r.user.id, g);
        JSONObject res = obj("message_id", m.id, "conversation_id", own.id, "group_id", g.id,
                "user_role", own.role, "chat_created", created, "send_time_mls", m.sentAt,
                "send_time", ChatState.timeStr(m.sentAt), "message", chat.messageJson(m, r.user.id));
        if (g.type == TYPE_C2C) res.put("opposite_user_id", g.other(r.user.id));
        return res;
    }

    /** Text (with @ or quote), image or audio; the first message to a user starts the chat (chat_created). */
    private JSONObject sendC2CPrivateChatMessage(Req r) throws Exception {
        checkSender(r);
        GroupRec g = null;
        long groupId = r.lng("group_id", -1), conversationId = r.lng("conversation_id", -1);
        if (groupId > 0) g = c2cGroupOf(r, groupId);
        else if (conversationId > 0) {
            ConvRec c = chat.ownConversation(conversationId, r.user);
            if (c.type != TYPE_C2C) throw fail(ChatState.ERR_NO_CONVERSATION, "会话不存在");
            g = chat.group(c.groupId);
        }
        boolean created = false;
        if (g == null) {
            UserRec other = st.userOrFail(r.lng("opposite_user_id"));
            if (other.id == r.user.id) throw fail(BackendServer.ERR_PARAM, "不能和自己聊天");
            g = chat.c2cBetween(r.user.id, other.id);
            if (g == null) {
                content(r, r.lng("at_user_id", -1) > 0);
                g = chat.newC2C(r.user.id, other.id, System.currentTimeMillis());
                created = true;
            }
        }
        long atUserId = r.lng("at_user_id", -1);
        if (atUserId > 0 && !g.isMember(atUserId)) atUserId = -1;
        Object[] c = content(r, atUserId > 0);
        MsgRec m = chat.post(g, r.user.id, (int) c[0], (String) c[1], (JSONArray) c[2], (JSONArray) c[3],
                r.lng("ref_msg_id", -1), atUserId, false, r.str("device_id", ""), null);
        return sent(r, g, m, created);
    }

    /** Text (with @, @all by the author, or quote), image or audio; muted speakers are refused. */
    private JSONObject sendArticleGroupChatMessage(Req r) throws Exception {
        checkSender(r);
        long groupId = r.lng("group_id", -1), conversationId = r.lng("conversation_id", -1);
        if (groupId <= 0 && conversationId > 0) groupId = chat.ownConversation(conversationId, r.user).groupId;
        GroupRec g = chat.groupOrFail(groupId, TYPE_ARTICLE_GROUP);
        if (chat.isMuted(g, r.user.id)) throw fail(ChatState.ERR_MUTED, "你已被禁言，暂时不能发言");
        boolean atAll = r.bool("at_all", false);
        if (atAll && r.user.id != g.authorId()) throw fail(BackendServer.ERR_STATE, "只有作者可以@全体成员");
        long atUserId = r.lng("at_user_id", -1);
        Object[] c = content(r, atUserId > 0 || atAll);
        boolean created = chat.conversationOf(r.user.id, g) == null;
        MsgRec m = chat.post(g, r.user.id, (int) c[0], (String) c[1], (JSONArray) c[2], (JSONArray) c[3],
                r.lng("ref_msg_id", -1), atUserId, atAll, r.str("device_id", ""), null);
        return sent(r, g, m, created);
    }

    // ---- acting on a message ----

    /** The sender takes back their message within 5 minutes; everyone in the chat gets a type 21 line. */
    private JSONObject revoke(Req r, int type) throws Exception {
        MsgRec m = chat.messageFor(r.lng("message_id"), type, r.user);
        long groupId = r.lng("group_id", -1);
        if (groupId > 0 && groupId != m.group.id) throw fail(ChatState.ERR_NO_MESSAGE, "消息不存在");
        if (m.userId != r.user.id) throw fail(BackendServer.ERR_STATE, "只能撤回自己的消息");
        if (m.revoked) throw fail(BackendServer.ERR_STATE, "消息已撤回");
        if (System.currentTimeMillis() - m.sentAt >= ChatState.REVOKE_WINDOW_MS) {
            throw fail(ChatState.ERR_REVOKE_EXPIRED, "超过5分钟的消息不能撤回");
        }
        chat.revoke(m, r.user);
        return obj("message_id", m.id, "group_id", m.group.id, "revoked", true);
    }

    /** Like / cancel like; a like tells the message's sender (interaction message). */
    private JSONObject like(Req r, int type, boolean like) throws Exception {
        MsgRec m = chat.messageFor(r.lng("message_id"), type, r.user);
        if (m.revoked) throw fail(BackendServer.ERR_STATE, "消息已撤回");
        if (like) {
            if (!m.likedBy.add(r.user.id)) throw fail(BackendServer.ERR_STATE, "已经点过赞了");
            String preview = ChatState.previewText(m);
            if (preview.length() > 20) preview = preview.substring(0, 20) + "…";
            chat.interaction(r.user, m.userId, (type == TYPE_ARTICLE_GROUP ? "赞了你在《" + m.group.title + "》中的发言："
                    : "赞了你的消息：") + preview, "收到新的点赞");
        } else if (!m.likedBy.remove(r.user.id)) {
            throw fail(BackendServer.ERR_STATE, "还没有点赞");
        }
        return obj("message_id", m.id, "like_count", m.likedBy.size(), "liked", like);
    }

    /** The post's author mutes a speaker for AppValues.mute_days days; the speaker sees an event line. */
    private JSONObject muteSpeaker(Req r) throws Exception {
        GroupRec g = chat.groupOrFail(r.lng("group_id"), TYPE_ARTICLE_GROUP);
        if (g.authorId() != r.user.id) throw fail(BackendServer.ERR_STATE, "只有作者可以禁言");
        UserRec muted = st.userOrFail(r.lng("muted_user_id"));
        if (muted.id == r.user.id) throw fail(BackendServer.ERR_PARAM, "不能禁言自己");
        long messageId = r.lng("message_id", -1);
        if (messageId > 0) {
            MsgRec m = chat.message(messageId);
            if (m == null || m.group != g || m.userId != muted.id) throw fail(ChatState.ERR_NO_MESSAGE, "消息不存在");
        }
        int days = chat.mutedDays();
        long until = System.currentTimeMillis() + days * 24L * 3600 * 1000;
        g.mutedUntil.put(muted.id, until);
        chat.postEvent(g, muted.id, "你已被作者禁言" + days + "天", muted.id);
        return obj("muted_user_id", muted.id, "group_id", g.id, "mute_days", days, "mute_until", until);
    }

    // ---- system messages ----

    /** Newest first; the first page reads the system conversation. */
    private JSONObject loadSystemMessageList(Req r, int type) throws Exception {
        ConvRec c = chat.systemConversation(r.user.id, type);
        List<SysMsgRec> all = chat.systemMessages(r.user.id, type);
        long prevId = r.lng("prev_id", 0);
        int from = 0;
        if (prevId > 0) while (from < all.size() && all.get(from).id >= prevId) from++;
        int to = Math.min(all.size(), from + PAGE);
        JSONArray data = new JSONArray();
        for (int i = from; i < to; i++) data.put(chat.systemMessageJson(all.get(i), c));
        long next = to < all.size() ? all.get(to - 1).id : -1;
        if (prevId <= 0 && chat.unreadCount(c) > 0) {
            chat.markRead(c);
            chat.pushConversation(c, null);
        }
        return obj("prev_id", next, "prev_score", String.valueOf(next), "data", data,
                "conversation", chat.conversationJson(c));
    }
}
