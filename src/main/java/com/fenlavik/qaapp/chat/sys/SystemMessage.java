/*
 * Holds one entry of a system conversation as read from a server JSON object. deserialize fills
 * every field, and each optional key keeps the field's current value when missing, so calling it
 * on a new instance leaves the defaults. refExtras holds SystemMessageRef ranges; the list screen
 * sends a tap on one of them to onRefClick, and a tap on the sender to onUserClick when userID is
 * set.
 */
package com.fenlavik.qaapp.chat.sys;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One entry of a system conversation (通知, 互动, 交易, 流水). Interaction messages (type 101) come
 * from another user and show that user's face; the others show a title.
 */
public class SystemMessage {

    /**
     * -1 until deserialize reads message_id, which is the one required key.
     */
    private long messageID = -1;
    private long conversationID = -1;
    private int conversationType = -1;
    /**
     * Stays -1 when the server sends no user, for example in non-interaction messages; the list
     * screen ignores user taps unless this is above 0.
     */
    private long userID = -1;  // 互动消息的发起用户
    private String nickname = "";
    private String faceUrl = "";
    private String title = "";
    private String detail = "";
    private String imageUrl = "";
    private String sendTime = "";
    /**
     * Starts empty rather than null, so callers can iterate it without a check.
     */
    private List<SystemMessageRef> refExtras = new ArrayList<>();

    public SystemMessage() {
    }

    /**
     * message_id is required: getLong throws when it is missing. Other keys fall back to the
     * current values. The highlight ranges of "ref_extras" replace the current list.
     */
    public SystemMessage deserialize(JSONObject object) throws Exception {
        messageID = object.getLong("message_id");
        conversationID = object.optLong("conversation_id", conversationID);
        conversationType = object.optInt("conversation_type", conversationType);
        userID = object.optLong("user_id", userID);
        nickname = object.optString("nickname", nickname);
        faceUrl = object.optString("face_url", faceUrl);
        title = object.optString("title", title);
        detail = object.optString("detail", detail);
        imageUrl = object.optString("image_url", imageUrl);
        sendTime = object.optString("send_time", sendTime);
        // A missing or non-array "ref_extras" keeps the current list; an element that is not an
        // object makes getJSONObject throw, and the whole deserialize fails.
        JSONArray refArray = object.optJSONArray("ref_extras");
        if (refArray != null) {
            List<SystemMessageRef> refs = new ArrayList<>();
            for (int i = 0; i < refArray.length(); i++) {
                refs.add(new SystemMessageRef().deserialize(refArray.getJSONObject(i)));
            }
            // The parsed list replaces the old one whole, so ranges from an earlier deserialize
            // are never mixed in.
            refExtras = refs;
        }
        return this;
    }

    public long getMessageID() {
        return messageID;
    }

    public void setMessageID(long messageID) {
        this.messageID = messageID;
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
        return userID;
    }

    public void setUserID(long userID) {
        this.userID = userID;
    }

    public String getNickname() {
        return nickname;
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

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDetail() {
        return detail;
    }

    public void setDetail(String detail) {
        this.detail = detail;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getSendTime() {
        return sendTime;
    }

    public void setSendTime(String sendTime) {
        this.sendTime = sendTime;
    }

    public List<SystemMessageRef> getRefExtras() {
        return refExtras;
    }

    public void setRefExtras(List<SystemMessageRef> refExtras) {
        this.refExtras = refExtras;
    }
}
