/*
 * Holds one expert parsed from a server JSON object, starting from defaults of -1 for ids and
 * status, empty strings, no tabs and zero followers. deserialize overwrites only the keys present,
 * except user_id, which it requires. getTabNames flattens the tab list into one display line, and
 * the setters let callers change fields after parsing.
 */
package com.fenlavik.qaapp.chat.answer_expert.base;

import com.fenlavik.qaapp.chat.option_tab.base.OptionTab;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 答主：one row of the expert lists. currentStatus uses the user status codes (1 busy, 2 resting,
 * anything else idle).
 */
public class AnswerExpert {

    /**
     * -1 means not yet known; userID keeps it only until deserialize succeeds, since deserialize
     * throws without user_id.
     */
    private long expertID = -1;
    private long userID = -1;
    private String nickname = "";
    private String faceUrl = "";
    private String introduction = "";
    private String school = "";
    private String major = "";
    private List<OptionTab> tabList = new ArrayList<>();  // 擅长领域
    private int followerCount = 0;
    private int currentStatus = -1;
    private String currentStatusDesc = "";
    private String lastActiveTime = "";

    public AnswerExpert() {
    }

    /**
     * user_id is required: it is the adapter's stable id and the key the profile page opens with.
     * Other keys keep their current values when absent; "tabs" replaces the tab list.
     */
    public AnswerExpert deserialize(JSONObject object) throws Exception {
        // getLong throws when user_id is absent or not a number, and because it runs first, a
        // failed parse leaves every field unchanged.
        userID = object.getLong("user_id");
        // Each opt call falls back to the field's current value, so running deserialize again with
        // a partial object updates only the keys it carries.
        expertID = object.optLong("expert_id", expertID);
        nickname = object.optString("nickname", nickname);
        faceUrl = object.optString("face_url", faceUrl);
        introduction = object.optString("introduction", introduction);
        school = object.optString("school", school);
        major = object.optString("major", major);
        // optJSONArray also yields null when "tabs" is present but not an array, which keeps the
        // old list. The new list is assigned only after every entry parses, so an entry that is
        // not an object throws and the old list stays.
        JSONArray tabs = object.optJSONArray("tabs");
        if (tabs != null) {
            List<OptionTab> list = new ArrayList<>();
            for (int i = 0; i < tabs.length(); i++) {
                list.add(new OptionTab().deserialize(tabs.getJSONObject(i)));
            }
            tabList = list;
        }
        followerCount = object.optInt("follower_count", followerCount);
        currentStatus = object.optInt("current_status", currentStatus);
        currentStatusDesc = object.optString("current_status_desc", currentStatusDesc);
        lastActiveTime = object.optString("last_active_time", lastActiveTime);
        return this;
    }

    /**
     * Tab names joined with a space; empty when the expert named no field.
     */
    public String getTabNames() {
        // A space goes in only once something is already written, so tabs named A and B give "A B"
        // with no leading or trailing space; an empty list gives "".
        StringBuilder sb = new StringBuilder();
        for (OptionTab tab : tabList) {
            if (sb.length() > 0) {
                sb.append(" ");
            }
            sb.append(tab.getTabName());
        }
        return sb.toString();
    }

    public long getExpertID() {
        return expertID;
    }

    public void setExpertID(long expertID) {
        this.expertID = expertID;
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

    public String getIntroduction() {
        return introduction;
    }

    public void setIntroduction(String introduction) {
        this.introduction = introduction;
    }

    public String getSchool() {
        return school;
    }

    public void setSchool(String school) {
        this.school = school;
    }

    public String getMajor() {
        return major;
    }

    public void setMajor(String major) {
        this.major = major;
    }

    /**
     * Returns the stored list itself rather than a copy, so adding or removing through it changes
     * this expert.
     */
    public List<OptionTab> getTabList() {
        return tabList;
    }

    public void setTabList(List<OptionTab> tabList) {
        this.tabList = tabList;
    }

    public int getFollowerCount() {
        return followerCount;
    }

    public void setFollowerCount(int followerCount) {
        this.followerCount = followerCount;
    }

    public int getCurrentStatus() {
        return currentStatus;
    }

    public void setCurrentStatus(int currentStatus) {
        this.currentStatus = currentStatus;
    }

    public String getCurrentStatusDesc() {
        return currentStatusDesc;
    }

    public void setCurrentStatusDesc(String currentStatusDesc) {
        this.currentStatusDesc = currentStatusDesc;
    }

    public String getLastActiveTime() {
        return lastActiveTime;
    }

    public void setLastActiveTime(String lastActiveTime) {
        this.lastActiveTime = lastActiveTime;
    }
}
