/*
 * Models one chat message parsed from JSON: its sender, text, image and audio attachments, an
 * optional quoted message, and flags for likes, revoking and local sending state. deserialize
 * fills the fields in place and returns the same instance. For the quoted message it recurses into
 * ref_msg, and it builds an Order from extra.order. equalsTo decides whether two instances
 * describe the same message, first by ID and then by content for some message types. clone gives
 * the copy its own first image and first audio entry, with the audio reset so it is not playing.
 */
package com.fenlavik.qaapp.chat.message.base;

import com.fenlavik.qaapp.chat.message.audio.SoundPlayLayout;
import com.fenlavik.qaapp.commerce.base.Order;
import com.fenlavik.qaapp.user.base.UserProvider;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Message implements Cloneable {
    /**
     * Codes stored in msgType. equalsTo compares content only for text, image and audio, and for
     * event when both IDs are negative.
     */
    public static final int MSG_TYPE_TEXT = 1;
    public static final int MSG_TYPE_IMAGE = 2;
    public static final int MSG_TYPE_AUDIO = 3;
    public static final int MSG_TYPE_ORDER = 10;
    public static final int MSG_TYPE_REVOKE = 21;
    public static final int MSG_TYPE_EVENT = 32;

    /**
     * Fields start at -1, an empty string or false, and deserialize passes each current value as
     * the fallback for its optional key, so a missing key keeps what the field already held.
     */
    private long messageID = -1;
    private long conversationID = -1;
    private int conversationType = -1;
    private long groupID = -1;
    private long userID = -1;
    private String nickname = "";
    private String faceUrl = "";
    private int userRole = -1;
    private int msgType = -1;
    private String text = "";
    private List<ImageInfo> imageList = new ArrayList<>();
    private List<AudioInfo> audioList = new ArrayList<>();
    private JSONObject extra = new JSONObject();
    private long orderID = -1;
    private long refMsgID = -1;
    private long refUserID = -1;
    private Message refMsg = null;
    private long atUserID = -1;
    private String atUserNickname = "";
    private int likeCount = 0;
    private boolean liked = false;
    private String deviceID = "";
    private long sendTimeMls = -1;
    private String sendTime = "";
    private boolean anonymous = false;
    private boolean revoked = false;
    private boolean revokeEnabled = false;
    /**
     * deserialize never sets referEnabled, the sending and upload flags or locateBrowse; only
     * their setters change them.
     */
    private boolean referEnabled = false;//是否可以回复
    private boolean muteEnabled = false;
    private boolean sending = false;
    private boolean sendFail = false;
    private boolean imageUploaded = false;
    private boolean audioUploaded = false;

    private boolean atAll = false;//是否@所有人
    private boolean locateBrowse = false;

    /**
     * Layouts for this message's audio and for the quoted message's audio. clone shares these
     * references with the copy.
     */
    private SoundPlayLayout mSoundPlayLayout;
    private SoundPlayLayout mRefSoundPlayLayout;


    /**
     * Filled from extra.order during deserialize; null until an order is seen or set.
     */
    private Order mOrder = null;


    public Message deserialize(JSONObject data) throws Exception {
        // message_id is the only required key. getLong throws when it is missing or not numeric.
        messageID = data.getLong("message_id");
        conversationID = data.optLong("conversation_id", conversationID);
        conversationType = data.optInt("conversation_type", conversationType);
        groupID = data.optLong("group_id", groupID);
        userID = data.optLong("user_id", userID);
        nickname = data.optString("nickname", nickname);
        faceUrl = data.optString("face_url", faceUrl);
        userRole = data.optInt("user_role", userRole);
        msgType = data.optInt("msg_type", msgType);
        text = data.optString("text", text);
        // Parsed entries are appended without clearing the list, so a second deserialize on the
        // same instance keeps the first call's entries as well.
        JSONArray imageData = data.optJSONArray("image_list");
        if (imageData != null) {
            for (int i = 0; i < imageData.length(); i++) {
                // getJSONObject throws when an element is not an object, which leaves deserialize
                // part-way, with earlier fields already overwritten.
                imageList.add(new ImageInfo().deserialize(imageData.getJSONObject(i)));
            }
        }
        JSONArray audioData = data.optJSONArray("audio_list");
        if (audioData != null) {
            for (int i = 0; i < audioData.length(); i++) {
                audioList.add(new AudioInfo().deserialize(audioData.getJSONObject(i)));
            }
        }

        // If extra is present but not an object, optJSONObject yields null and a fresh empty
        // object takes its place, so the extra.has check below never meets null from this path.
        if (data.has("extra")) {
            if (null == (extra = data.optJSONObject("extra"))) {
                extra = new JSONObject();
            }
        }
        orderID = data.optLong("order_id", orderID);
        refMsgID = data.optLong("ref_msg_id", refMsgID);
        refUserID = data.optLong("ref_user_id", refUserID);
        // The quoted message goes through this same method, so it needs its own message_id. A
        // missing or non-object ref_msg leaves refMsg unchanged.
        JSONObject refData = data.optJSONObject("ref_msg");
        if (refData != null) {
            refMsg = new Message().deserialize(refData);
        }
        atUserID = data.optLong("at_user_id", atUserID);
        atUserNickname = data.optString("at_user_nickname", atUserNickname);
        likeCount = data.optInt("like_count", likeCount);
        liked = data.optBoolean("liked", liked);
        deviceID = data.optString("device_id", deviceID);
        sendTimeMls = data.optLong("send_time_mls", sendTimeMls);
        sendTime = data.optString("send_time", sendTime);
        anonymous = data.optBoolean("anonymous", anonymous);
        revoked = data.optBoolean("revoked", revoked);
        revokeEnabled = data.optBoolean("revoke_enabled", revokeEnabled);
        muteEnabled = data.optBoolean("mute_enabled", muteEnabled);
        atAll = data.optBoolean("at_all", atAll);

        // Runs after extra is settled. getJSONObject throws if order is not an object, and with no
        // order key mOrder keeps its previous value.
        if (extra.has("order")) {
            mOrder = new Order().deserialize(extra.getJSONObject("order"));
        }
        return this;
    }

    /**
     * True when the sender ID equals the current user's ID taken from the UserProvider singleton.
     */
    public boolean isSelf() {
        return userID == UserProvider.getInstance().getSelfUser().getUserID();
    }

    /**
     * Equal IDs match at once; this includes two messages both still at the default -1.
     */
    public boolean equalsTo(Message message) {
        if (messageID == message.getMessageID()) {
            return true;
        }
        // A difference in group, conversation type, sender or message type means no match.
        if (groupID != message.getGroupID() || conversationType != message.getConversationType() || userID != message.getUserID() || msgType != message.getMsgType()) {
            return false;
        }
        // Example: IDs 10 and 11 in the same group from the same sender, both text "hi", with
        // empty lists and equal sendTimeMls, give true. List equality relies on the element
        // classes' equals.
        if (msgType == MSG_TYPE_TEXT || msgType == MSG_TYPE_IMAGE || msgType == MSG_TYPE_AUDIO) {
            return text.equals(message.getText()) && imageList.equals(message.getImageList()) && audioList.equals(message.getAudioList()) && sendTimeMls == message.getSendTimeMls();
        } else if (msgType == MSG_TYPE_EVENT && messageID < 0 && message.getMessageID() < 0) {
            return text.equals(message.getText()) && extra.toString().equals(message.getExtra().toString());
        } else {
            return false;
        }
    }

    /**
     * Any exception from serialize drops the partial array; the stack trace is printed and "[]" is
     * returned.
     */
    public String getImageListStr() {
        try {
            JSONArray imageListArray = new JSONArray();
            for (ImageInfo imageInfo : imageList) {
                imageListArray.put(imageInfo.serialize());
            }
            return imageListArray.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "[]";
    }

    /**
     * Same fallback to "[]" as getImageListStr.
     */
    public String getAudioListStr() {
        try {
            JSONArray audioListArray = new JSONArray();
            for (AudioInfo audioInfo : audioList) {
                audioListArray.put(audioInfo.serialize());
            }
            return audioListArray.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "[]";
    }

    @Override
    public Message clone() throws CloneNotSupportedException {
        Message message = (Message) super.clone();

        if (getImageList().size() > 0) {
            ImageInfo imageInfo = getImageList().get(0).clone();
            List<ImageInfo> infoL = new ArrayList<>();
            infoL.add(imageInfo);
            message.setImageList(infoL);
        }

        if (getAudioList().size() > 0) {
            AudioInfo audioInfo = getAudioList().get(0).clone();
            // The copy's audio starts stopped at zero progress, whatever state the original's
            // entry is in.
            audioInfo.setPlaying(false);
            audioInfo.setProgress(0);

            List<AudioInfo> infoL = new ArrayList<>();
            infoL.add(audioInfo);
            message.setAudioList(infoL);
        }
        return message;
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

    public long getGroupID() {
        return groupID;
    }

    public void setGroupID(long groupID) {
        this.groupID = groupID;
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

    public int getUserRole() {
        return userRole;
    }

    public void setUserRole(int userRole) {
        this.userRole = userRole;
    }

    public int getMsgType() {
        return msgType;
    }

    public void setMsgType(int msgType) {
        this.msgType = msgType;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    /**
     * Returns the live list that deserialize appends to and clone may replace.
     */
    public List<ImageInfo> getImageList() {
        return imageList;
    }

    /**
     * Stores the given list itself, so later changes to it show through this message.
     */
    public void setImageList(List<ImageInfo> imageList) {
        this.imageList = imageList;
    }

    public List<AudioInfo> getAudioList() {
        return audioList;
    }

    public void setAudioList(List<AudioInfo> audioList) {
        this.audioList = audioList;
    }

    /**
     * The live object. equalsTo compares it by string form and deserialize reads order from it.
     */
    public JSONObject getExtra() {
        return extra;
    }

    public void setExtra(JSONObject extra) {
        this.extra = extra;
    }

    public long getOrderID() {
        return orderID;
    }

    public void setOrderID(long orderID) {
        this.orderID = orderID;
    }

    public long getRefMsgID() {
        return refMsgID;
    }

    public void setRefMsgID(long refMsgID) {
        this.refMsgID = refMsgID;
    }

    public long getRefUserID() {
        return refUserID;
    }

    public void setRefUserID(long refUserID) {
        this.refUserID = refUserID;
    }

    /**
     * Null unless ref_msg was parsed or a quoted message was set.
     */
    public Message getRefMsg() {
        return refMsg;
    }

    public void setRefMsg(Message refMsg) {
        this.refMsg = refMsg;
    }

    public long getAtUserID() {
        return atUserID;
    }

    public void setAtUserID(long atUserID) {
        this.atUserID = atUserID;
    }

    public String getAtUserNickname() {
        return atUserNickname;
    }

    public void setAtUserNickname(String atUserNickname) {
        this.atUserNickname = atUserNickname;
    }

    public int getLikeCount() {
        return likeCount;
    }

    public void setLikeCount(int likeCount) {
        this.likeCount = likeCount;
    }

    public boolean isLiked() {
        return liked;
    }

    public void setLiked(boolean liked) {
        this.liked = liked;
    }

    public String getDeviceID() {
        return deviceID;
    }

    public void setDeviceID(String deviceID) {
        this.deviceID = deviceID;
    }

    public long getSendTimeMls() {
        return sendTimeMls;
    }

    public void setSendTimeMls(long sendTimeMls) {
        this.sendTimeMls = sendTimeMls;
    }

    public String getSendTime() {
        return sendTime;
    }

    public void setSendTime(String sendTime) {
        this.sendTime = sendTime;
    }

    public boolean isAnonymous() {
        return anonymous;
    }

    public void setAnonymous(boolean anonymous) {
        this.anonymous = anonymous;
    }

    public boolean isRevoked() {
        return revoked;
    }

    public void setRevoked(boolean revoked) {
        this.revoked = revoked;
    }

    public boolean isRevokeEnabled() {
        return revokeEnabled;
    }

    public void setRevokeEnabled(boolean revokeEnabled) {
        this.revokeEnabled = revokeEnabled;
    }

    public boolean isReferEnabled() {
        return referEnabled;
    }

    public void setReferEnabled(boolean referEnabled) {
        this.referEnabled = referEnabled;
    }

    public boolean isMuteEnabled() {
        return muteEnabled;
    }

    public void setMuteEnabled(boolean muteEnabled) {
        this.muteEnabled = muteEnabled;
    }

    public boolean isSending() {
        return sending;
    }

    public void setSending(boolean sending) {
        this.sending = sending;
    }

    public boolean isSendFail() {
        return sendFail;
    }

    public void setSendFail(boolean sendFail) {
        this.sendFail = sendFail;
    }

    public boolean isImageUploaded() {
        return imageUploaded;
    }

    public void setImageUploaded(boolean imageUploaded) {
        this.imageUploaded = imageUploaded;
    }

    public boolean isAudioUploaded() {
        return audioUploaded;
    }

    public void setAudioUploaded(boolean audioUploaded) {
        this.audioUploaded = audioUploaded;
    }

    public SoundPlayLayout getSoundPlayLayout() {
        return mSoundPlayLayout;
    }

    public void setSoundPlayLayout(SoundPlayLayout soundPlayLayout) {
        this.mSoundPlayLayout = soundPlayLayout;
    }

    public SoundPlayLayout getRefSoundPlayLayout() {
        return mRefSoundPlayLayout;
    }

    public void setRefSoundPlayLayout(SoundPlayLayout refSoundPlayLayout) {
        this.mRefSoundPlayLayout = refSoundPlayLayout;
    }

    public boolean isAtAll() {
        return atAll;
    }

    public void setAtAll(boolean atAll) {
        this.atAll = atAll;
    }

    public boolean isLocateBrowse() {
        return locateBrowse;
    }

    public void setLocateBrowse(boolean locateBrowse) {
        this.locateBrowse = locateBrowse;
    }

    /**
     * Null unless extra carried an order or setOrder was called.
     */
    public Order getOrder() {
        return mOrder;
    }

    public void setOrder(Order order) {
        this.mOrder = order;
    }
}
