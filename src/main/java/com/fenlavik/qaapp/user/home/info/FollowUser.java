package com.fenlavik.qaapp.user.home.info;

import org.json.JSONObject;

/**
 * One row of the following / follower lists.
 */
public class FollowUser {

    /**
     * -1 until deserialize has read a real id.
     */
    private long userID = -1;
    private String nickname = "";
    private String faceUrl = "";
    /**
     * Display text of the user's last activity, shown as the server sends it.
     */
    private String lastActiveTime = "";

    /**
     * "user_id" is required (it is the adapter's stable id); the other keys keep their current
     * values when absent.
     */
    public FollowUser deserialize(JSONObject jsonObject) throws Exception {
        // getLong throws when "user_id" is missing, so the whole row fails to deserialize.
        this.userID = jsonObject.getLong("user_id");
        this.nickname = jsonObject.optString("nickname", this.nickname);
        this.faceUrl = jsonObject.optString("face_url", this.faceUrl);
        // Not parsed or reformatted. An absent key keeps the empty string.
        this.lastActiveTime = jsonObject.optString("last_active_time", this.lastActiveTime);
        return this;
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

    public String getLastActiveTime() {
        return lastActiveTime;
    }

    public void setLastActiveTime(String lastActiveTime) {
        this.lastActiveTime = lastActiveTime;
    }
}
