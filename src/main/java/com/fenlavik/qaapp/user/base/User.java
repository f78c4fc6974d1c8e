/*
 * A user model made of three optional parts: Account, Info and Token. Each part can be filled from
 * a JSON object through deserialize or from a database Cursor row through query. User.deserialize
 * merges rather than replaces. Missing keys keep their current values, parts are created only when
 * their JSON section appears, and each part then takes the outer userID. The query methods read
 * columns by fixed position, so their order must match the query that produced the cursor.
 */
package com.fenlavik.qaapp.user.base;

import android.database.Cursor;
import android.text.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class User {
    /**
     * Values for Info.currentStatus, whose default of -1 matches none of them.
     */
    public static final int STATUS_IDLE = 0;
    public static final int STATUS_BUSY = 1;
    public static final int STATUS_REST = 2;

    /**
     * -1 until set by deserialize or setUserID.
     */
    private long userID = -1;
    private Account account = null;
    private Info info = null;
    private Token token = null;

    /**
     * Repeated calls layer updates on top of each other. For
     * {"user_id":5,"account":{"logged":true}}, userID becomes 5, an Account is created with logged
     * true and its other fields at their defaults, and account.userID is set to 5. If user_id is
     * absent, the previous userID is kept.
     */
    public User deserialize(JSONObject obj) throws Exception {
        userID = obj.optLong("user_id", userID);

        JSONObject accountObj = obj.optJSONObject("account");
        if (accountObj != null) {
            if (account == null) {
                account = new Account();
            }
            account.deserialize(accountObj);
            // Account.deserialize does not read user_id, so it is copied here.
            account.userID = userID;
        }

        JSONObject infoObj = obj.optJSONObject("info");
        if (infoObj != null) {
            if (info == null) {
                info = new Info();
            }
            info.deserialize(infoObj);
            // Info.deserialize reads its own user_id, but this line overwrites it with the outer
            // value.
            info.userID = userID;
        }

        JSONObject tokenObj = obj.optJSONObject("oauth2_token");
        if (tokenObj != null) {
            if (token == null) {
                token = new Token();
            }
            token.deserialize(tokenObj);
            // Token.deserialize does not read user_id either.
            token.userID = userID;
        }

        return this;
    }

    public boolean isLogged() {
        // A User without an Account counts as not logged in.
        return account != null && account.logged;
    }

    public long getUserID() {
        return userID;
    }

    public void setUserID(long userID) {
        this.userID = userID;
    }

    public Account getAccount() {
        return account;
    }

    public void setAccount(Account account) {
        this.account = account;
    }

    public Info getInfo() {
        return info;
    }

    public void setInfo(Info info) {
        this.info = info;
    }

    public Token getToken() {
        return token;
    }

    public void setToken(Token token) {
        this.token = token;
    }

    @Override
    public String toString() {
        return "User{" +
                "userID=" + userID +
                ", account=" + account +
                ", info=" + info +
                ", token=" + token +
                '}';
    }

    /**
     * -1 and empty strings are the defaults for unset fields.
     */
    public static class Account {
        public long userID = -1;
        public String accountName = "";
        public long phone = -1;
        public String pwd = "";
        public boolean logged = false;
        public String uuid = "";
        public long expertID = -1;
        public boolean expertSuspended = false;

        /**
         * Missing keys keep the current value of each field.
         */
        public Account deserialize(JSONObject obj) throws Exception {
            accountName = obj.optString("account_name", accountName);
            phone = obj.optLong("phone", phone);
            pwd = obj.optString("pwd", pwd);
            logged = obj.optBoolean("logged", logged);
            uuid = obj.optString("uuid", uuid);
            expertID = obj.optLong("expert_id", expertID);
            expertSuspended = obj.optBoolean("expert_suspended", expertSuspended);
            return this;
        }

        /**
         * Columns 0 to 6 hold the id, name, phone, password, logged flag, expert id and suspended
         * flag, and flags are true when above 0. uuid is not read from the row and keeps its
         * previous value.
         */
        public Account query(Cursor cursor) {
            userID = cursor.getLong(0);
            accountName = cursor.getString(1);
            phone = cursor.getLong(2);
            pwd = cursor.getString(3);
            logged = cursor.getInt(4) > 0;
            expertID = cursor.getLong(5);
            expertSuspended = cursor.getInt(6) > 0;
            return this;
        }
    }

    public static class Info {
        public long userID = -1;
        public String nickname = "";
        public String faceUrl = "";
        public String introduction = "";
        public int gender = -1;
        public String city = "";
        public String school = "";
        public String major = "";
        public String grade = "";
        /**
         * Holds a JSON array as text. The "[]" default parses to an empty list in
         * getPerformanceList.
         */
        public String performances = "[]";

        public int paymentBalance = 0;
        public int earningBalance = 0;
        public int totalEarnings = 0;
        public int assistanceEarnings = 0;
        public int materialEarnings = 0;
        public int videoViewEarnings = 0;
        public int albumSubscribeEarnings = 0;
        public int frozenEarnings = 0;
        public int unfrozenEarnings = 0;

        public boolean videoExpired = true;
        public String videoExpireDate = "--";
        /**
         * Default display text, used until the server sends video subscription fields.
         */
        public String videoDaysLeft = "暂未开通";
        public String videoAction = "开通";

        public int followingCount = 0;
        public int followerCount = 0;
        public int receivedLikeCount = 0;
        public int contactCount = 0;

        public int articleCount = 0;
        public int articleCollectCount = 0;
        public int videoCount = 0;
        public int videoCollectCount = 0;
        public int albumCount = 0;
        public int albumSubscribeCount = 0;

        public int interestCount = 0;
        public int expertiseCount = 0;
        public int assistanceCount = 0;
        public int materialCount = 0;
        public int assistanceBoughtCount = 0;
        public int materialBoughtCount = 0;
        public int assistanceSoldCount = 0;
        public int materialSoldCount = 0;

        public int currentStatus = -1;
        public String currentStatusDesc = "";

        /**
         * Every field falls back to its current value when its key is missing.
         */
        public Info deserialize(JSONObject obj) throws Exception {
            userID = obj.optLong("user_id", userID);
            nickname = obj.optString("nickname", nickname);
            faceUrl = obj.optString("face_url", faceUrl);
            introduction = obj.optString("introduction", introduction);
            gender = obj.optInt("gender", gender);
            city = obj.optString("city", city);
            school = obj.optString("school", school);
            major = obj.optString("major", major);
            grade = obj.optString("grade", grade);
            performances = obj.optString("performances", performances);

            paymentBalance = obj.optInt("payment_balance", paymentBalance);
            earningBalance = obj.optInt("earning_balance", earningBalance);
            totalEarnings = obj.optInt("total_earnings", totalEarnings);
            assistanceEarnings = obj.optInt("assistance_earnings", assistanceEarnings);
            materialEarnings = obj.optInt("material_earnings", materialEarnings);
            videoViewEarnings = obj.optInt("video_view_earnings", videoViewEarnings);
            albumSubscribeEarnings = obj.optInt("album_subscribe_earnings", albumSubscribeEarnings);
            frozenEarnings = obj.optInt("frozen_earnings", frozenEarnings);
            unfrozenEarnings = obj.optInt("unfrozen_earnings", unfrozenEarnings);

            videoExpired = obj.optBoolean("video_expired", videoExpired);
            videoExpireDate = obj.optString("video_expire_date", videoExpireDate);
            videoDaysLeft = obj.optString("video_days_left", videoDaysLeft);
            videoAction = obj.optString("video_action", videoAction);

            followingCount = obj.optInt("following_count", followingCount);
            followerCount = obj.optInt("follower_count", followerCount);
            receivedLikeCount = obj.optInt("received_like_count", receivedLikeCount);
            contactCount = obj.optInt("contact_count", contactCount);

            articleCount = obj.optInt("article_count", articleCount);
            articleCollectCount = obj.optInt("article_collect_count", articleCollectCount);
            videoCount = obj.optInt("video_count", videoCount);
            videoCollectCount = obj.optInt("video_collect_count", videoCollectCount);
            albumCount = obj.optInt("album_count", albumCount);
            albumSubscribeCount = obj.optInt("album_subscribe_count", albumSubscribeCount);

            interestCount = obj.optInt("interest_count", interestCount);
            expertiseCount = obj.optInt("expertise_count", expertiseCount);
            assistanceCount = obj.optInt("assistance_count", assistanceCount);
            materialCount = obj.optInt("material_count", materialCount);
            assistanceBoughtCount = obj.optInt("assistance_bought_count", assistanceBoughtCount);
            materialBoughtCount = obj.optInt("material_bought_count", materialBoughtCount);
            assistanceSoldCount = obj.optInt("assistance_sold_count", assistanceSoldCount);
            materialSoldCount = obj.optInt("material_sold_count", materialSoldCount);

            currentStatus = obj.optInt("current_status", currentStatus);
            currentStatusDesc = obj.optString("current_status_desc", currentStatusDesc);
            return this;
        }

        /**
         * Columns 0 to 36 are read by position. assistanceEarnings, materialEarnings,
         * videoViewEarnings, albumSubscribeEarnings, frozenEarnings and unfrozenEarnings are not
         * in the row and keep their prior values.
         */
        public Info query(Cursor cursor) {
            userID = cursor.getLong(0);
            nickname = cursor.getString(1);
            faceUrl = cursor.getString(2);
            introduction = cursor.getString(3);
            gender = cursor.getInt(4);
            city = cursor.getString(5);
            school = cursor.getString(6);
            major = cursor.getString(7);
            grade = cursor.getString(8);
            performances = cursor.getString(9);

            paymentBalance = cursor.getInt(10);
            earningBalance = cursor.getInt(11);
            totalEarnings = cursor.getInt(12);
            // Stored as an integer, and any value above 0 means expired.
            videoExpired = cursor.getInt(13) > 0;
            videoExpireDate = cursor.getString(14);
            videoDaysLeft = cursor.getString(15);
            videoAction = cursor.getString(16);

            followingCount = cursor.getInt(17);
            followerCount = cursor.getInt(18);
            receivedLikeCount = cursor.getInt(19);
            contactCount = cursor.getInt(20);

            articleCount = cursor.getInt(21);
            articleCollectCount = cursor.getInt(22);
            videoCount = cursor.getInt(23);
            videoCollectCount = cursor.getInt(24);
            albumCount = cursor.getInt(25);
            albumSubscribeCount = cursor.getInt(26);

            interestCount = cursor.getInt(27);
            expertiseCount = cursor.getInt(28);
            assistanceCount = cursor.getInt(29);
            materialCount = cursor.getInt(30);
            assistanceBoughtCount = cursor.getInt(31);
            materialBoughtCount = cursor.getInt(32);
            assistanceSoldCount = cursor.getInt(33);
            materialSoldCount = cursor.getInt(34);

            currentStatus = cursor.getInt(35);
            currentStatusDesc = cursor.getString(36);
            return this;
        }

        /**
         * The list is rebuilt on every call and is never null. A malformed or null performances
         * string makes the constructor throw, and the catch returns an empty list. For
         * '[{"text":"a"},{"x":1}]' the second entry keeps an empty text, fails isValid, and is
         * skipped, so one item is returned.
         */
        public List<Performance> getPerformanceList() {
            List<Performance> performanceList = null;
            try {
                JSONArray performanceArray = new JSONArray(performances);
                performanceList = new ArrayList<>();
                for (int i = 0; i < performanceArray.length(); i++) {
                    Performance performance = new Performance().deserialize(performanceArray.getJSONObject(i));
                    if (performance.isValid()) {
                        performanceList.add(performance);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                performanceList = new ArrayList<>();
            }
            return performanceList;
        }

        public static class Performance implements Serializable {
            public String text = "";

            public boolean isValid() {
                return !TextUtils.isEmpty(text);
            }

            public Performance deserialize(JSONObject obj) {
                try {
                    // getString throws when "text" is missing, and after the catch text stays "",
                    // which isValid rejects.
                    text = obj.getString("text");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return this;
            }

            public JSONObject serialize() {
                JSONObject obj = new JSONObject();
                try {
                    obj.put("text", text);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return obj;
            }
        }
    }

    /**
     * The expiration fields are compared with System.currentTimeMillis, so they are epoch
     * milliseconds. The -1 defaults make both checks report true.
     */
    public static class Token {
        public long userID = -1;
        public String accessToken = "";
        public long accessTokenExpiration = -1;
        public String refreshToken = "";
        public long refreshTokenExpiration = -1;

        /**
         * userID is not read here and is set by User.deserialize.
         */
        public Token deserialize(JSONObject obj) throws Exception {
            accessToken = obj.optString("access_token", accessToken);
            accessTokenExpiration = obj.optLong("access_token_expiration", accessTokenExpiration);
            refreshToken = obj.optString("refresh_token", refreshToken);
            refreshTokenExpiration = obj.optLong("refresh_token_expiration", refreshTokenExpiration);
            return this;
        }

        /**
         * Columns 0 to 4 are read by position: id, access token, its expiration, refresh token,
         * and its expiration.
         */
        public Token query(Cursor cursor) {
            userID = cursor.getLong(0);
            accessToken = cursor.getString(1);
            accessTokenExpiration = cursor.getLong(2);
            refreshToken = cursor.getString(3);
            refreshTokenExpiration = cursor.getLong(4);
            return this;
        }

        public boolean requireGetOrRefresh() {
            long current = System.currentTimeMillis();
            // 300000 ms is five minutes. With an expiration of 1,000,000 this returns true from
            // 700,000 onward.
            return current >= accessTokenExpiration - 300000; // 提前5分钟刷新或重新获取访问令牌
        }

        public boolean isExpired() {
            // Becomes true at the exact expiration millisecond.
            return System.currentTimeMillis() >= accessTokenExpiration;
        }

        @Override
        public String toString() {
            return "Token{" +
                    "accessToken='" + accessToken + '\'' +
                    ", accessTokenExpiration=" + accessTokenExpiration +
                    ", refreshToken='" + refreshToken + '\'' +
                    ", refreshTokenExpiration=" + refreshTokenExpiration +
                    '}';
        }

    }
}
