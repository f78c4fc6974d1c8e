/*
 * Holds one chat speaker read from JSON and turns its nickname into an uppercase pinyin sort key
 * plus a one-character index letter, so that speakers sort alphabetically with non-letter names
 * last. deserialize must run before compareTo, because firstLetter and pinyin start as null and
 * only getPinyinAndFirstLetter or the setters fill them.
 */
package com.fenlavik.qaapp.chat.article_group.speaker;

import com.github.promeg.pinyinhelper.Pinyin;

import org.json.JSONObject;

public class Speaker implements Comparable<Speaker> {
    private long speakerID = -1;
    private long userID = -1;
    private String nickname = "";
    private String faceUrl = "";
    private String firstLetter;
    private String pinyin;

    /**
     * speaker_id is required, and getLong throws if it is absent. The other keys fall back to the
     * field's current value, so a partial JSON keeps earlier data. The sort key is recomputed on
     * every call.
     */
    public Speaker deserialize(JSONObject json) throws Exception {
        speakerID = json.getLong("speaker_id");
        userID = json.optLong("user_id", userID);
        nickname = json.optString("nickname", nickname);
        faceUrl = json.optString("face_url", faceUrl);
        getPinyinAndFirstLetter();
        return this;
    }

    /**
     * Chinese characters are replaced by their pinyin syllable and every other character is kept,
     * then the whole result is uppercased. For example, nickname "ab" gives pinyin "AB" and letter
     * "A". An empty nickname gives "" and "#".
     */
    private void getPinyinAndFirstLetter() {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < nickname.length(); i++) {
            char c = nickname.charAt(i);
            if (Pinyin.isChinese(c)) {
                builder.append(Pinyin.toPinyin(c));
                continue;
            }
            builder.append(c);
        }
        pinyin = builder.toString().toUpperCase();
        if (pinyin.length() > 0) {
            firstLetter = pinyin.substring(0, 1);
        } else {
            firstLetter = "#";
        }
        // The first character is compared as a one-character string. Anything outside A–Z, such as
        // a digit or a symbol, is grouped under "#", so "3x" gives pinyin "3X" and letter "#".
        if (firstLetter.compareTo("A") < 0 ||
                firstLetter.compareTo("Z") > 0) {
            firstLetter = "#";
        }
    }

    @Override
    public int compareTo(Speaker another) {
        if (firstLetter.equals("#") &&
                !another.firstLetter.equals("#")) {
            return 1;
        } else if (!firstLetter.equals("#") &&
                another.firstLetter.equals("#")) {
            return -1;
        } else if (!firstLetter.equals(another.firstLetter)) {
            return firstLetter.compareTo(another.firstLetter);
        } else {
            return pinyin.compareTo(another.pinyin);
        }
    }

    public long getSpeakerID() {
        return speakerID;
    }

    public void setSpeakerID(long speakerID) {
        this.speakerID = speakerID;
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

    public String getFirstLetter() {
        return firstLetter;
    }

    public void setFirstLetter(String firstLetter) {
        this.firstLetter = firstLetter;
    }

    public void setFaceUrl(String faceUrl) {
        this.faceUrl = faceUrl;
    }

    public String getPinyin() {
        return pinyin;
    }

    public void setPinyin(String pinyin) {
        this.pinyin = pinyin;
    }
}
