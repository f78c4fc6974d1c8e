/*
 * Holds one video album: details, creator, pay, subscribe, review and delete state, and counts.
 * deserialize fills it in place from a server JSON object and returns this for chaining; setters
 * let screens change id, name, creator info, subscription and review state locally.
 */
package com.fenlavik.qaapp.video.base;

import org.json.JSONObject;

import java.io.Serializable;

/**
 * 视频合集：基本信息、创建者、付费/订阅/审核状态和统计。可序列化，以便随 Intent 传给详情页。
 */
public class VideoAlbum implements Serializable {

    /**
     * -1 until deserialize reads album_id or setAlbumID sets it.
     */
    private long albumID = -1;
    private String albumName = "";
    private String introduction = "";
    private String coverUrl = "";
    private int videoCount;

    /**
     * -1 when the creator is not in the JSON.
     */
    private long userID = -1;
    private String nickname = "";
    private String faceUrl = "";
    /**
     * Kept as the server's string; nothing here parses it.
     */
    private String createTime = "";

    private boolean paid;
    /** 订阅价格，与用户余额同一单位 */
    private int price;
    private boolean subscribed;
    /**
     * True by default, so JSON without reviewed yields an album treated as reviewed.
     */
    private boolean reviewed = true;
    /**
     * Only deserialize sets this; there is no setter.
     */
    private boolean deleted;

    /**
     * The counts have no setters; they change only through deserialize.
     */
    private int viewCount;
    private int likeCount;
    private int collectCount;
    private int subscribeCount;

    /**
     * Builds an album with every default; deserialize or the setters fill it.
     */
    public VideoAlbum() {

    }

    /**
     * Keys missing from the JSON keep the current values.
     */
    public VideoAlbum deserialize(JSONObject object) throws Exception {
        // getLong makes album_id the one required key: if it is missing or not numeric this throws
        // before any field is touched.
        albumID = object.getLong("album_id");
        albumName = object.optString("album_name", albumName);
        introduction = object.optString("introduction", introduction);
        coverUrl = object.optString("cover_url", coverUrl);
        videoCount = object.optInt("video_count", videoCount);

        userID = object.optLong("user_id", userID);
        nickname = object.optString("nickname", nickname);
        faceUrl = object.optString("face_url", faceUrl);
        createTime = object.optString("create_time", createTime);

        // paid and price are read independently; the list adapter shows price only when paid is
        // true.
        paid = object.optBoolean("paid", paid);
        price = object.optInt("price", price);
        subscribed = object.optBoolean("subscribed", subscribed);
        reviewed = object.optBoolean("reviewed", reviewed);
        deleted = object.optBoolean("deleted", deleted);

        viewCount = object.optInt("view_count", viewCount);
        likeCount = object.optInt("like_count", likeCount);
        collectCount = object.optInt("collect_count", collectCount);
        subscribeCount = object.optInt("subscribe_count", subscribeCount);
        return this;
    }

    public long getAlbumID() {
        return albumID;
    }

    public void setAlbumID(long albumID) {
        this.albumID = albumID;
    }

    public String getAlbumName() {
        return albumName;
    }

    public void setAlbumName(String albumName) {
        this.albumName = albumName;
    }

    public String getIntroduction() {
        return introduction;
    }

    public String getCoverUrl() {
        return coverUrl;
    }

    public int getVideoCount() {
        return videoCount;
    }

    public long getUserID() {
        return userID;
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

    public String getCreateTime() {
        return createTime;
    }

    public boolean isPaid() {
        return paid;
    }

    /**
     * Raw integer; the list adapter converts it with RMBUtil before showing it.
     */
    public int getPrice() {
        return price;
    }

    public boolean isSubscribed() {
        return subscribed;
    }

    public void setSubscribed(boolean subscribed) {
        this.subscribed = subscribed;
    }

    public boolean isReviewed() {
        return reviewed;
    }

    public void setReviewed(boolean reviewed) {
        this.reviewed = reviewed;
    }

    /**
     * The list adapter marks deleted albums in every list and hides their delete icon.
     */
    public boolean isDeleted() {
        return deleted;
    }

    public int getViewCount() {
        return viewCount;
    }

    public int getLikeCount() {
        return likeCount;
    }

    public int getCollectCount() {
        return collectCount;
    }

    /**
     * Shown on list cards through NumberCountUtil.formatCount.
     */
    public int getSubscribeCount() {
        return subscribeCount;
    }
}
