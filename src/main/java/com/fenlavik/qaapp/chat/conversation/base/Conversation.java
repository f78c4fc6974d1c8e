/*
 * Holds one chat conversation's state on the client: ids, display names and avatars, last-message
 * data, unread count, and per-user flags such as pinned, blocked and reminder permission.
 * deserialize fills it from a JSON object, and every field starts with a default, so a partly
 * filled object stays usable. It is Serializable so it can travel in an Intent extra, as
 * SystemConversationActivity receives it. lastMsg is transient and so arrives as null on the
 * receiving side. isSystem splits conversations by type code into the system kinds and the rest.
 */
package com.fenlavik.qaapp.chat.conversation.base;

import com.fenlavik.qaapp.chat.message.base.Message;

import java.io.Serializable;

import org.json.JSONObject;

public class Conversation implements Serializable {
    /**
     * These are the values for userRole; none equals the field's default of -1, so -1 means no
     * role was set.
     */
    public static final int ROLE_GUEST = 0;
    public static final int ROLE_SENDER = 1;
    public static final int ROLE_RECEIVER = 2;
    public static final int ROLE_AUTHOR = 8;
    public static final int ROLE_SPEAKER = 9;

    /**
     * These are the values for conversationType; TYPE_NOTIFICATION and the three codes from 101 up
     * are the ones isSystem treats as system conversations.
     */
    public static final int TYPE_NOTIFICATION = 0;
    public static final int TYPE_C2C_PRIVATE = 1;  // 私聊
    public static final int TYPE_ARTICLE_GROUP = 4;
    public static final int TYPE_INTERACTION = 101;  // 互动
    public static final int TYPE_TRANSACTION = 102;  // 交易
    public static final int TYPE_BALANCE = 103;  // 流水

    /**
     * Numeric fields use -1 and strings use the empty string to mean unset, and deserialize keeps
     * these values when a key is absent.
     */
    private long conversationID = -1;
    private int conversationType = -1;
    private long userID = -1;  // 用户自身的ID
    private int userRole = -1;  // 用户在当前 Conversation 的角色
    private String nickname = "";
    private String faceUrl = "";
    private long oppositeUserID = -1;  // 对方的ID
    private long groupID = -1;
    private String groupName = "";
    private String groupFaceUrl = "";
    private long expertID = -1;
    private long lastMsgID = -1;
    private String lastMsgTime = "";
    /**
     * This is the millisecond form of the last message time, kept beside the string lastMsgTime;
     * deserialize reads each from its own key, and nothing here keeps the two in sync.
     */
    private long lastMsgTimeMls = -1;
    private int unreadCount = 0;
    private boolean wasReferred = false;
    private boolean wasAt = false;
    private boolean allAt = false;
    private boolean pinned = false;
    private boolean blocked = false;
    /**
     * Both permission flags start true, so a conversation whose JSON lacks them allows reminders
     * and notifications.
     */
    private boolean remindPermitted = true;
    private boolean notifyPermitted = true;
    private boolean deleted = false;
    private boolean anonymous = false;
    /**
     * Java serialization skips this transient field, so a copy rebuilt that way, such as one read
     * from an Intent extra, holds null here.
     */
    private transient Message lastMsg = null;

    public Conversation() {
    }

    /**
     * Fills this instance in place and returns it, so new Conversation().deserialize(json) works
     * in one expression. Only conversation_id is required: getLong throws a JSONException when it
     * is absent or cannot be read as a long, and since it is read first, nothing changes in that
     * case. Every other key uses an opt call with the field's current value as fallback; with
     * {"conversation_id": 7} the result keeps type -1, nickname "" and remindPermitted true.
     * Calling it again on a filled object merges: present keys overwrite, absent keys keep the
     * earlier values.
     */
    public Conversation deserialize(JSONObject object) throws Exception {
        this.conversationID = object.getLong("conversation_id");
        this.conversationType = object.optInt("conversation_type", conversationType);
        this.userID = object.optLong("user_id", userID);
        this.userRole = object.optInt("user_role", userRole);
        this.nickname = object.optString("nickname", nickname);
        this.faceUrl = object.optString("face_url", faceUrl);
        this.oppositeUserID = object.optLong("opposite_user_id", oppositeUserID);
        this.groupID = object.optLong("group_id", groupID);
        this.groupName = object.optString("group_name", groupName);
        this.groupFaceUrl = object.optString("group_face_url", groupFaceUrl);
        this.expertID = object.optLong("expert_id", expertID);
        this.lastMsgID = object.optLong("last_msg_id", lastMsgID);
        this.lastMsgTime = object.optString("last_msg_time", lastMsgTime);
        this.lastMsgTimeMls = object.optLong("last_msg_time_mls", lastMsgTimeMls);
        this.unreadCount = object.optInt("unread_count", unreadCount);
        this.wasReferred = object.optBoolean("was_referred", wasReferred);
        this.wasAt = object.optBoolean("was_at", wasAt);
        this.allAt = object.optBoolean("all_at", allAt);
        this.pinned = object.optBoolean("pinned", pinned);
        this.blocked = object.optBoolean("blocked", blocked);
        this.remindPermitted = object.optBoolean("remind_permitted", remindPermitted);
        this.notifyPermitted = object.optBoolean("notify_permitted", notifyPermitted);
        this.deleted = object.optBoolean("deleted", deleted);
        this.anonymous = object.optBoolean("anonymous", anonymous);
        // optJSONObject gives null when last_msg is absent or not an object, and lastMsg then
        // keeps whatever it held before rather than being cleared. Anything Message.deserialize
        // throws passes to the caller.
        JSONObject lastMsgObj = object.optJSONObject("last_msg");
        if (lastMsgObj != null) {
            Message lastMsg = new Message().deserialize(lastMsgObj);
            this.lastMsg = lastMsg;
        }
        return this;
    }

    /**
     * This is true only for codes 0, 101, 102 and 103; a private chat (1), an article group (4) or
     * the unset default -1 gives false.
     */
    public boolean isSystem() {
        return conversationType == TYPE_NOTIFICATION ||
                conversationType == TYPE_INTERACTION ||
                conversationType == TYPE_TRANSACTION ||
                conversationType == TYPE_BALANCE;
    }

    public long getConversationID() {
        return conversationID;
    }

    public void setConversationID(long conversationID) {
        this.conversationID = conversationID;
    }

    public int getConversationType() {
        return conversationType;
    }

    public void setConversationType(int conversationType) {
        this.conversationType = conversationType;
    }

    public long getUserID() {
        return this.userID;
    }

    public void setUserID(long userID) {
        this.userID = userID;
    }

    public int getUserRole() {
        return userRole;
    }

    public void setUserRole(int userRole) {
        this.userRole = userRole;
    }

    public String getNickname() {
        return this.nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getFaceUrl() {
        return faceUrl;
    }

    public void setFaceUrl(String faceUrl) {
        this.faceUrl = faceUrl;
    }

    public long getOppositeUserID() {
        return oppositeUserID;
    }

    public void setOppositeUserID(long oppositeUserID) {
        this.oppositeUserID = oppositeUserID;
    }

    public long getGroupID() {
        return groupID;
    }

    public void setGroupID(long groupID) {
        this.groupID = groupID;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public String getGroupFaceUrl() {
        return groupFaceUrl;
    }

    public void setGroupFaceUrl(String groupFaceUrl) {
        this.groupFaceUrl = groupFaceUrl;
    }

    public long getExpertID() {
        return expertID;
    }

    public void setExpertID(long expertID) {
        this.expertID = expertID;
    }

    public long getLastMsgID() {
        return lastMsgID;
    }

    public void setLastMsgID(long lastMsgID) {
        this.lastMsgID = lastMsgID;
    }

    public String getLastMsgTime() {
        return lastMsgTime;
    }

    public void setLastMsgTime(String lastMsgTime) {
        this.lastMsgTime = lastMsgTime;
    }

    public long getLastMsgTimeMls() {
        return lastMsgTimeMls;
    }

    public void setLastMsgTimeMls(long lastMsgTimeMls) {
        this.lastMsgTimeMls = lastMsgTimeMls;
    }

    public int getUnreadCount() {
        return unreadCount;
    }

    public void setUnreadCount(int unreadCount) {
        this.unreadCount = unreadCount;
    }

    public boolean isWasReferred() {
        return wasReferred;
    }

    public void setWasReferred(boolean wasReferred) {
        this.wasReferred = wasReferred;
    }

    public boolean isWasAt() {
        return wasAt;
    }

    public void setWasAt(boolean wasAt) {
        this.wasAt = wasAt;
    }

    public boolean isAllAt() {
        return allAt;
    }

    public void setAllAt(boolean allAt) {
        this.allAt = allAt;
    }

    public boolean isPinned() {
        return pinned;
    }

    /**
     * SystemConversationActivity calls this with the negation of isPinned after a pin or unpin
     * request succeeds.
     */
    public void setPinned(boolean pinned) {
        this.pinned = pinned;
    }

    public boolean isBlocked() {
        return blocked;
    }

    public void setBlocked(boolean blocked) {
        this.blocked = blocked;
    }

    public boolean isRemindPermitted() {
        return remindPermitted;
    }

    public void setRemindPermitted(boolean remindPermitted) {
        this.remindPermitted = remindPermitted;
    }

    public boolean isNotifyPermitted() {
        return notifyPermitted;
    }

    public void setNotifyPermitted(boolean notifyPermitted) {
        this.notifyPermitted = notifyPermitted;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    public boolean isAnonymous() {
        return anonymous;
    }

    public void setAnonymous(boolean anonymous) {
        this.anonymous = anonymous;
    }

    /**
     * This is null until it is set or until deserialize parses a last_msg object, and null again
     * in a copy rebuilt by Java deserialization.
     */
    public Message getLastMsg() {
        return this.lastMsg;
    }

    public void setLastMsg(Message lastMsg) {
        this.lastMsg = lastMsg;
    }

    /**
     * Lists every field except lastMsgTimeMls and lastMsg, wrapping strings in single quotes
     * without escaping, so a quote inside a name prints as is.
     */
    @Override
    public String toString() {
        return "Conversation{" +
                "conversationID=" + conversationID +
                ", conversationType=" + conversationType +
                ", userID=" + userID +
                ", userRole=" + userRole +
                ", nickname='" + nickname + '\'' +
                ", faceUrl='" + faceUrl + '\'' +
                ", oppositeUserID=" + oppositeUserID +
                ", groupID=" + groupID +
                ", groupName='" + groupName + '\'' +
                ", groupFaceUrl='" + groupFaceUrl + '\'' +
                ", expertID=" + expertID +
                ", lastMsgID=" + lastMsgID +
                ", lastMsgTime='" + lastMsgTime + '\'' +
                ", unreadCount=" + unreadCount +
                ", wasReferred=" + wasReferred +
                ", wasAt=" + wasAt +
                ", allAt=" + allAt +
                ", pinned=" + pinned +
                ", blocked=" + blocked +
                ", remindPermitted=" + remindPermitted +
                ", notifyPermitted=" + notifyPermitted +
                ", deleted=" + deleted +
                ", anonymous=" + anonymous +
                '}';
    }
}
