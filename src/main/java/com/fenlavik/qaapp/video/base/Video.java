/*
 * Holds one short video as the server sends it, for lists and the player. deserialize fills the
 * fields in place from a JSON object and returns the same instance, so it can be chained after the
 * no-argument constructor. Setters let screens change counts, like and collect flags,
 * subscription, membership, creator info and review state locally after an action. Fields start
 * from defaults (-1 for ids, empty strings, 0 for numbers, true for reviewed), and those defaults
 * stay whenever the server leaves a key out.
 */
package com.fenlavik.qaapp.video.base;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 一个短视频：播放信息（云点播 fileID / 播放签名、封面、宽高）、所属合集、发布者、统计和当前用户的状态。
 * 可序列化，以便随 Intent 传给全屏播放页。
 */
public class Video implements Serializable {

    /**
     * -1 means not yet parsed; deserialize replaces it on every successful call because video_id
     * is the one required key.
     */
    private long videoID = -1;
    /** 列表分页用的排序分数，原样回传给服务器 */
    private String videoScore = "0";
    private String videoName = "";
    /** 在合集中的集数，0 或以下表示不显示 */
    private int videoNo = 0;
    /**
     * Starts empty and is only ever replaced by a new list, so it is never null.
     */
    private ArrayList<String> tabs = new ArrayList<>();

    private String fileID = "";
    private String pSign = "";
    private String coverUrl = "";
    /** 列表卡片封面图的 OSS 路径 */
    private String displayUrl = "";
    /**
     * Both stay 0 when the JSON gives no size.
     */
    private int width = 0;
    private int height = 0;
    /** 试看时长（秒） */
    private int allowedTime = 0;

    /**
     * Like userID and groupID below, -1 stays when the JSON has no such id.
     */
    private long albumID = -1;
    private String albumName = "";
    /**
     * albumPaid is only set by deserialize, while albumSubscribed and membershipExpired also have
     * setters so a screen can change them after an action.
     */
    private boolean albumPaid;
    private boolean albumSubscribed;
    private boolean membershipExpired;

    private long userID = -1;
    private String nickname = "";
    private String faceUrl = "";
    /**
     * Kept as the server's string; nothing here parses it.
     */
    private String publishTime = "";

    /** 视频讨论所在的帖子 */
    private long groupID = -1;
    /**
     * Counts and the user's like and collect flags; the like and collect setters let a screen
     * update them after a tap without refetching.
     */
    private int msgCount;
    private int likeCount;
    private int collectCount;
    private int viewCount;
    private boolean liked;
    private boolean collected;

    /**
     * Defaults to true, so a video whose JSON lacks reviewed is treated as reviewed.
     */
    private boolean reviewed = true;
    private boolean reviewAuthorized;

    /** 本地标记：是否显示合集介绍，不来自服务器 */
    private boolean showIntroduction;

    /**
     * Builds a video with every default; call deserialize to fill it.
     */
    public Video() {

    }

    /**
     * Keys missing from the JSON keep the current values.
     */
    public Video deserialize(JSONObject object) throws Exception {
        // getLong throws when video_id is missing or not numeric, and since it is the first read
        // no field has changed yet.
        videoID = object.getLong("video_id");
        videoScore = object.optString("video_score", videoScore);
        videoName = object.optString("video_name", videoName);
        videoNo = object.optInt("video_no", videoNo);
        // A present tabs array replaces the list with a fresh one rather than appending, so
        // parsing the same JSON twice does not duplicate entries; e.g. ["a","b"] gives exactly two
        // tabs.
        JSONArray tabsJson = object.optJSONArray("tabs");
        if (tabsJson != null) {
            tabs = new ArrayList<>();
            for (int i = 0; i < tabsJson.length(); i++) {
                tabs.add(tabsJson.getString(i));
            }
        }

        fileID = object.optString("file_id", fileID);
        pSign = object.optString("play_sign", pSign);
        coverUrl = object.optString("cover_url", coverUrl);
        displayUrl = object.optString("display_url", displayUrl);
        width = object.optInt("width", width);
        height = object.optInt("height", height);
        allowedTime = object.optInt("allowed_time", allowedTime);

        albumID = object.optLong("album_id", albumID);
        albumName = object.optString("album_name", albumName);
        albumPaid = object.optBoolean("album_paid", albumPaid);
        albumSubscribed = object.optBoolean("album_subscribed", albumSubscribed);
        membershipExpired = object.optBoolean("membership_expired", membershipExpired);

        userID = object.optLong("user_id", userID);
        nickname = object.optString("nickname", nickname);
        faceUrl = object.optString("face_url", faceUrl);
        publishTime = object.optString("publish_time", publishTime);

        groupID = object.optLong("group_id", groupID);
        msgCount = object.optInt("msg_count", msgCount);
        likeCount = object.optInt("like_count", likeCount);
        collectCount = object.optInt("collect_count", collectCount);
        viewCount = object.optInt("view_count", viewCount);
        liked = object.optBoolean("liked", liked);
        collected = object.optBoolean("collected", collected);

        reviewed = object.optBoolean("reviewed", reviewed);
        reviewAuthorized = object.optBoolean("review_authorized", reviewAuthorized);
        return this;
    }

    @Override
    public String toString() {
        // Prints only id and name, e.g. Video{42, Intro}.
        return "Video{" + videoID + ", " + videoName + "}";
    }

    public long getVideoID() {
        return videoID;
    }

    public String getVideoScore() {
        return videoScore;
    }

    public String getVideoName() {
        return videoName;
    }

    public int getVideoNo() {
        return videoNo;
    }

    /**
     * Returns the field itself, not a copy, so a caller that edits it edits this video's tabs.
     */
    public List<String> getTabs() {
        return tabs;
    }

    public String getFileID() {
        return fileID;
    }

    public String getpSign() {
        return pSign;
    }

    public String getCoverUrl() {
        return coverUrl;
    }

    public String getDisplayUrl() {
        return displayUrl;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getAllowedTime() {
        return allowedTime;
    }

    public long getAlbumID() {
        return albumID;
    }

    public String getAlbumName() {
        return albumName;
    }

    public boolean isAlbumPaid() {
        return albumPaid;
    }

    public boolean isAlbumSubscribed() {
        return albumSubscribed;
    }

    public void setAlbumSubscribed(boolean albumSubscribed) {
        this.albumSubscribed = albumSubscribed;
    }

    public boolean isMembershipExpired() {
        return membershipExpired;
    }

    public void setMembershipExpired(boolean membershipExpired) {
        this.membershipExpired = membershipExpired;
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

    public String getPublishTime() {
        return publishTime;
    }

    public long getGroupID() {
        return groupID;
    }

    public int getMsgCount() {
        return msgCount;
    }

    public int getLikeCount() {
        return likeCount;
    }

    public void setLikeCount(int likeCount) {
        this.likeCount = likeCount;
    }

    public int getCollectCount() {
        return collectCount;
    }

    public void setCollectCount(int collectCount) {
        this.collectCount = collectCount;
    }

    public int getViewCount() {
        return viewCount;
    }

    public boolean isLiked() {
        return liked;
    }

    public void setLiked(boolean liked) {
        this.liked = liked;
    }

    public boolean isCollected() {
        return collected;
    }

    public void setCollected(boolean collected) {
        this.collected = collected;
    }

    public boolean isReviewed() {
        return reviewed;
    }

    public void setReviewed(boolean reviewed) {
        this.reviewed = reviewed;
    }

    /**
     * Set only from JSON; unlike reviewed it has no setter.
     */
    public boolean isReviewAuthorized() {
        return reviewAuthorized;
    }

    public boolean isShowIntroduction() {
        return showIntroduction;
    }

    /**
     * deserialize never touches this flag, so it survives a refresh from the server.
     */
    public void setShowIntroduction(boolean showIntroduction) {
        this.showIntroduction = showIntroduction;
    }
}
