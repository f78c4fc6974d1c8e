/*
 * Holds one post as the screens use it, filled from server JSON by deserialize or from a local
 * database row by query. Both methods return the same object, so they can be chained after new.
 * deserialize overwrites only the keys that are present, so calling it again on an existing object
 * merges an update into it. The -1 and empty defaults remain for any field that neither source
 * supplies.
 */
package com.fenlavik.qaapp.chat.article_group.base;

import android.database.Cursor;

import com.fenlavik.qaapp.chat.option_tab.base.OptionTab;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 帖子（文章团）。A post is run as a group chat: the author opens it with a title, a column and
 * some tabs, and every reply is a message of the group. The server JSON fills the display fields;
 * the local table "article_group" keeps only group_id, last_msg_id and locate_msg_id. read,
 * hasNewMsg and firstBatch are list state set by the screens and never sent anywhere.
 */
public class ArticleGroup {

    /**
     * Stays -1 until deserialize or query sets it; deserialize always sets it or throws.
     */
    private long groupID = -1;
    private String title = "";
    private long userID = -1;  // 作者ID
    private String nickname = "";
    private String faceUrl = "";
    /**
     * Stays -1, and the name stays "", when the JSON carries no column keys.
     */
    private int columnID = -1;
    private String columnName = "";
    /**
     * Never null after construction or deserialize, which getTabNames relies on when it walks the
     * list.
     */
    private List<OptionTab> tabList = new ArrayList<>();
    /**
     * Set by both sources; query overwrites it with the stored value.
     */
    private long lastMsgID = -1;
    private String lastMsgText = "";
    private String lastMsgTime = "";
    private String createTime = "";
    private int likeCount = 0;
    private int collectCount = 0;
    private int msgCount = 0;
    private int speakerCount = 0;
    private boolean liked = false;
    private boolean collected = false;

    // 本地数据库字段
    private long locateMsgID = -1;

    // 列表状态
    private boolean read = false;
    /**
     * Neither deserialize nor query touches this field or firstBatch, so they keep whatever a
     * screen set when the object is refreshed from new JSON.
     */
    private boolean hasNewMsg = false;
    private boolean firstBatch = false;

    public ArticleGroup() {
    }

    /**
     * group_id is required: getLong throws when it is missing. Other keys fall back to the current
     * values. The tab list is replaced when "tabs" is present.
     */
    public ArticleGroup deserialize(JSONObject object) throws Exception {
        // Read first, so JSON without group_id throws before any other field has changed.
        groupID = object.getLong("group_id");
        title = object.optString("title", title);
        userID = object.optLong("user_id", userID);
        nickname = object.optString("nickname", nickname);
        faceUrl = object.optString("face_url", faceUrl);
        columnID = object.optInt("column_id", columnID);
        columnName = object.optString("column_name", columnName);
        // A missing or non-array "tabs" keeps the old list, while an empty array replaces it with
        // an empty list. A non-object entry makes getJSONObject throw partway, after the fields
        // above have already been updated.
        JSONArray tabs = object.optJSONArray("tabs");
        if (tabs != null) {
            tabList = new ArrayList<>();
            for (int i = 0; i < tabs.length(); i++) {
                tabList.add(new OptionTab().deserialize(tabs.getJSONObject(i)));
            }
        }
        lastMsgID = object.optLong("last_msg_id", lastMsgID);
        lastMsgText = object.optString("last_msg_text", lastMsgText);
        lastMsgTime = object.optString("last_msg_time", lastMsgTime);
        createTime = object.optString("create_time", createTime);
        // An absent count keeps its old value rather than resetting to 0. For example, JSON
        // holding only like_count 5 changes likeCount and leaves collectCount and msgCount alone.
        likeCount = object.optInt("like_count", likeCount);
        collectCount = object.optInt("collect_count", collectCount);
        msgCount = object.optInt("msg_count", msgCount);
        speakerCount = object.optInt("speaker_count", speakerCount);
        liked = object.optBoolean("liked", liked);
        collected = object.optBoolean("collected", collected);
        return this;
    }

    /**
     * Reads a row of SelectTableSQLs.getSelectTableArticleGroupSQLs: the columns come in the order
     * group_id, last_msg_id, locate_msg_id.
     */
    public ArticleGroup query(Cursor cursor) {
        // Columns are read by position, so the select must keep this column order. Every field
        // other than these three is left as it was.
        groupID = cursor.getLong(0);
        lastMsgID = cursor.getLong(1);
        locateMsgID = cursor.getLong(2);
        return this;
    }

    /**
     * Tab names joined with a space, for example "数学 物理"; empty when the post has no tabs.
     */
    public String getTabNames() {
        // The space goes before each name after the first, so there is never a trailing separator;
        // a single tab gives just its name.
        StringBuilder sb = new StringBuilder();
        for (OptionTab tab : tabList) {
            if (sb.length() > 0) {
                sb.append(" ");
            }
            sb.append(tab.getTabName());
        }
        return sb.toString();
    }

    public long getGroupID() {
        return groupID;
    }

    public void setGroupID(long groupID) {
        this.groupID = groupID;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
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

    public int getColumnID() {
        return columnID;
    }

    public void setColumnID(int columnID) {
        this.columnID = columnID;
    }

    public String getColumnName() {
        return columnName;
    }

    public void setColumnName(String columnName) {
        this.columnName = columnName;
    }

    public List<OptionTab> getTabList() {
        return tabList;
    }

    public void setTabList(List<OptionTab> tabList) {
        this.tabList = tabList;
    }

    public long getLastMsgID() {
        return lastMsgID;
    }

    public void setLastMsgID(long lastMsgID) {
        this.lastMsgID = lastMsgID;
    }

    public String getLastMsgText() {
        return lastMsgText;
    }

    public void setLastMsgText(String lastMsgText) {
        this.lastMsgText = lastMsgText;
    }

    public String getLastMsgTime() {
        return lastMsgTime;
    }

    public void setLastMsgTime(String lastMsgTime) {
        this.lastMsgTime = lastMsgTime;
    }

    public String getCreateTime() {
        return createTime;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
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

    public int getMsgCount() {
        return msgCount;
    }

    public void setMsgCount(int msgCount) {
        this.msgCount = msgCount;
    }

    public int getSpeakerCount() {
        return speakerCount;
    }

    public void setSpeakerCount(int speakerCount) {
        this.speakerCount = speakerCount;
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

    public long getLocateMsgID() {
        return locateMsgID;
    }

    public void setLocateMsgID(long locateMsgID) {
        this.locateMsgID = locateMsgID;
    }

    public boolean isRead() {
        return read;
    }

    public void setRead(boolean read) {
        this.read = read;
    }

    public boolean isHasNewMsg() {
        return hasNewMsg;
    }

    public void setHasNewMsg(boolean hasNewMsg) {
        this.hasNewMsg = hasNewMsg;
    }

    public boolean isFirstBatch() {
        return firstBatch;
    }

    public void setFirstBatch(boolean firstBatch) {
        this.firstBatch = firstBatch;
    }
}
