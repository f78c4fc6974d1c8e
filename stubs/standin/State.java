/*
 * Keeps the server's data in memory only: user records built from the seed's "users" list (new ids
 * start above both 10000 and the highest seeded id, and seeded passwords are stored as SHA-256
 * hex), random hex access and refresh tokens checked against the clock, one pending SMS code per
 * phone that is written to the log instead of being texted and is used up on a hashed match, and
 * releases from which versionFor picks the highest code. Nothing is written back to the seed file,
 * so every change is lost when the process ends.
 */
package standin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import static standin.BackendServer.fail;
import static standin.BackendServer.obj;

/**
 * What the stand-in server knows: users (with their tokens, SMS codes, certification), releases,
 * reports, and the seed file's lists. Requests run one at a time under this object's lock; a test
 * that changes state while the app runs may take the same lock.
 */
public class State {
    public long accessTokenLifetimeMs = 2 * 3600 * 1000L;
    public long refreshTokenLifetimeMs = 30 * 24 * 3600 * 1000L;
    public long smsLifetimeMs = 5 * 60 * 1000L;

    public final JSONObject seed;
    public final Map<Long, UserRec> users = new LinkedHashMap<>();
    public final List<JSONObject> releases = new ArrayList<>();
    public final List<JSONObject> activityReports = new ArrayList<>();
    public final List<JSONObject> crashReports = new ArrayList<>();
    /** Face-verification orders handed out by get_cloud_face_sdk_params, by order_no. */
    public final Map<String, JSONObject> faceOrders = new LinkedHashMap<>();

    private final Map<String, Tok> accessTokens = new HashMap<>();
    private final Map<String, Tok> refreshTokens = new HashMap<>();
    private final Map<String, String[]> smsCodes = new HashMap<>();
    private final Random random = new Random();
    private long nextUserId = 10001;

    /** One account: "account" and "info" hold the keys of the app's User.Account / User.Info JSON. */
    public static class UserRec {
        public final long id;
        public final JSONObject account;
        public final JSONObject info;
        public final String numberAuthSecret;
        public final List<Integer> interestTabs = new ArrayList<>();
        public final List<Integer> expertiseTabs = new ArrayList<>();
        /** Whom this user follows: user id -> since (ms), in the order followed. */
        public final Map<Long, Long> following = new LinkedHashMap<>();
        public String realName = "";
        public String idCard = "";
        public boolean admin;
        public String pushRegisterId = "";
        public String pushBrand = "";
        public long deleteRequestedAt = -1;

        UserRec(long id, JSONObject account, JSONObject info, String numberAuthSecret) {
            this.id = id;
            this.account = account;
            this.info = info;
            this.numberAuthSecret = numberAuthSecret;
        }

        public long phone() {
            return account.optLong("phone", -1);
        }

        public boolean logged() {
            return account.optBoolean("logged", false);
        }

        public boolean isExpert() {
            return account.optLong("expert_id", -1) >= 0;
        }

        public String nickname() {
            return info.optString("nickname");
        }
    }

    private static class Tok {
        final long userId;
        final long expiresAt;

        Tok(long userId, long expiresAt) {
            this.userId = userId;
            this.expiresAt = expiresAt;
        }
    }

    public static String seedPath() {
        return System.getProperty("standin.seed", "stubs/standin/seed.json");
    }

    public static State load(String path) throws IOException {
        String text = new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
        try {
            return new State(new JSONObject(text));
        } catch (Exception e) {
            throw new IOException("seed " + path + ": " + e.getMessage(), e);
        }
    }

    public State(JSONObject seed) throws Exception {
        this.seed = seed;
        JSONArray seedUsers = list("users");
        for (int i = 0; i < seedUsers.length(); i++) {
            JSONObject su = seedUsers.getJSONObject(i);
            long id = su.getLong("user_id");
            nextUserId = Math.max(nextUserId, id + 1);
            UserRec u = newUser(id, su.optJSONObject("account") != null
                    ? su.getJSONObject("account").optString("uuid", randomHex(16)) : randomHex(16));
            merge(u.account, su.optJSONObject("account"));
            merge(u.info, su.optJSONObject("info"));
            if (su.has("password")) u.account.put("pwd", sha256(su.getString("password")));
            u.realName = su.optString("real_name", "");
            u.idCard = su.optString("id_card", "");
            u.admin = su.optBoolean("admin", false);
            addInts(u.interestTabs, su.optJSONArray("interest_tabs"));
            addInts(u.expertiseTabs, su.optJSONArray("expertise_tabs"));
            JSONArray follows = su.optJSONArray("following");
            for (int k = 0; follows != null && k < follows.length(); k++) {
                u.following.put(follows.getLong(k), System.currentTimeMillis() - (follows.length() - k) * 3600000L);
            }
        }
        JSONArray versions = list("versions");
        for (int i = 0; i < versions.length(); i++) releases.add(versions.getJSONObject(i));
    }

    // ---- seed ----

    /** A list of the seed file ("grades", "tab_cats", "columns", ...); empty if absent. */
    public JSONArray list(String key) {
        JSONArray a = seed.optJSONArray(key);
        return a != null ? a : new JSONArray();
    }

    /** An object of the seed file ("configs", "values", "contact", "rules", ...); empty if absent. */
    public JSONObject section(String key) {
        JSONObject o = seed.optJSONObject(key);
        return o != null ? o : new JSONObject();
    }

    /** AppValues for the login answers; legal pages default to this server's /pages/. */
    public JSONObject appValues(String baseUrl) throws Exception {
        JSONObject v = copy(section("values"));
        if (!v.has("contract_terms_url")) v.put("contract_terms_url", baseUrl + "/pages/contract_terms");
        if (!v.has("privacy_policy_url")) v.put("privacy_policy_url", baseUrl + "/pages/privacy_policy");
        return v;
    }

    /** HTML of seed "pages".name ({"title", "text"}), or null. */
    public String page(String name) {
        JSONObject p = section("pages").optJSONObject(name);
        if (p == null) return null;
        StringBuilder sb = new StringBuilder("<html><head><meta charset=\"utf-8\"><title>")
                .append(esc(p.optString("title"))).append("</title></head><body><h3>")
                .append(esc(p.optString("title"))).append("</h3>");
        for (String para : p.optString("text").split("\n")) sb.append("<p>").append(esc(para)).append("</p>");
        return sb.append("</body></html>").toString();
    }

    // ---- users ----

    public UserRec user(long id) {
        return users.get(id);
    }

    public UserRec userOrFail(long id) {
        UserRec u = users.get(id);
        if (u == null) throw fail(BackendServer.ERR_NO_USER, "用户不存在");
        return u;
    }

    public UserRec userByPhone(long phone) {
        for (UserRec u : users.values()) if (phone > 0 && u.phone() == phone) return u;
        return null;
    }

    public UserRec userByUuid(String uuid) {
        for (UserRec u : users.values()) if (uuid.equals(u.account.optString("uuid"))) return u;
        return null;
    }

    public List<UserRec> experts() {
        List<UserRec> list = new ArrayList<>();
        for (UserRec u : users.values()) if (u.isExpert()) list.add(u);
        return list;
    }

    /** Who follows this user, the latest follower first. */
    public List<UserRec> followers(long userId) {
        List<UserRec> list = new ArrayList<>();
        for (UserRec u : users.values()) if (u.following.containsKey(userId)) list.add(u);
        list.sort((x, y) -> Long.compare(y.following.get(userId), x.following.get(userId)));
        return list;
    }

    /** A new guest account bound to a device uuid (not logged in, no phone). */
    public UserRec createUser(String uuid) throws Exception {
        UserRec u = newUser(nextUserId++, uuid);
        u.account.put("account_name", "游客" + u.id);
        u.info.put("nickname", "用户" + u.id);
        BackendServer.log("new user " + u.id + " for uuid " + uuid);
        return u;
    }

    private UserRec newUser(long id, String uuid) throws Exception {
        JSONObject account = obj("account_name", "", "phone", -1L, "pwd", sha256(randomHex(16)),
                "logged", false, "uuid", uuid, "expert_id", -1L, "expert_suspended", false);
        JSONObject status = list("user_statuses").optJSONObject(0);
        JSONObject info = obj("nickname", "", "face_url", "", "introduction", "", "gender", -1,
                "city", "", "school", "", "major", "", "grade", "", "performances", "[]",
                "payment_balance", 0, "earning_balance", 0, "total_earnings", 0,
                "assistance_earnings", 0, "material_earnings", 0, "video_view_earnings", 0,
                "album_subscribe_earnings", 0, "frozen_earnings", 0, "unfrozen_earnings", 0,
                "video_expired", true, "video_expire_date", "--", "video_days_left", "暂未开通",
                "video_action", "开通", "following_count", 0, "follower_count", 0,
                "received_like_count", 0, "contact_count", 0, "article_count", 0,
                "article_collect_count", 0, "video_count", 0, "video_collect_count", 0,
                "album_count", 0, "album_subscribe_count", 0, "assistance_count", 0,
                "material_count", 0, "assistance_bought_count", 0, "material_bought_count", 0,
                "assistance_sold_count", 0, "material_sold_count", 0,
                "current_status", status != null ? status.optInt("status") : 0,
                "current_status_desc", status != null ? status.optString("desc") : "");
        UserRec u = new UserRec(id, account, info, randomHex(16));
        users.put(id, u);
        return u;
    }

    /** The app's User JSON: user_id, account, info (+ oauth2_token, freshly issued, if asked). */
    public JSONObject userJson(UserRec u, boolean withToken) throws Exception {
        JSONObject info = copy(u.info);
        info.put("user_id", u.id);
        info.put("interest_count", u.interestTabs.size());
        info.put("expertise_count", u.expertiseTabs.size());
        info.put("following_count", u.following.size());
        info.put("follower_count", followers(u.id).size());
        JSONObject o = obj("user_id", u.id, "account", copy(u.account), "info", info);
        if (withToken) o.put("oauth2_token", issueToken(u));
        return o;
    }

    // ---- OAuth2 tokens ----

    /** A new access + refresh token pair for the user, as the app's User.Token JSON. */
    public JSONObject issueToken(UserRec u) {
        String refresh = randomHex(32);
        long now = System.currentTimeMillis();
        refreshTokens.put(refresh, new Tok(u.id, now + refreshTokenLifetimeMs));
        return issueAccess(u, refresh);
    }

    /** A new access token under an existing refresh token. */
    public JSONObject issueAccess(UserRec u, String refresh) {
        String access = randomHex(32);
        long now = System.currentTimeMillis();
        accessTokens.put(access, new Tok(u.id, now + accessTokenLifetimeMs));
        return obj("access_token", access, "access_token_expiration", now + accessTokenLifetimeMs,
                "refresh_token", refresh, "refresh_token_expiration", refreshTokens.get(refresh).expiresAt);
    }

    /** The owner of a valid refresh token, else ERR_REFRESH. */
    public UserRec checkRefresh(String refresh, long userId) {
        Tok t = refreshTokens.get(refresh);
        if (t == null || t.expiresAt <= System.currentTimeMillis() || t.userId != userId) {
            throw fail(BackendServer.ERR_REFRESH, "刷新令牌无效或已过期");
        }
        return userOrFail(userId);
    }

    /** The owner of a valid access token (that must match user_id when sent), else ERR_TOKEN. */
    public UserRec checkToken(String access, long userId) {
        Tok t = accessTokens.get(access);
        if (t == null || t.expiresAt <= System.currentTimeMillis() || (userId >= 0 && t.userId != userId)
                || !users.containsKey(t.userId)) {
            throw fail(BackendServer.ERR_TOKEN, "访问令牌无效或已过期");
        }
        return users.get(t.userId);
    }

    /** Drops the user's access tokens: the app's next call gets ERR_TOKEN and refreshes. */
    public void expireAccessTokens(long userId) {
        accessTokens.values().removeIf(t -> t.userId == userId);
    }

    /** Drops all the user's tokens (log out). */
    public void revokeTokens(long userId) {
        expireAccessTokens(userId);
        refreshTokens.values().removeIf(t -> t.userId == userId);
    }

    // ---- SMS codes ----

    public String newSmsCode(String phone) {
        String code = String.format("%06d", random.nextInt(1000000));
        smsCodes.put(phone, new String[]{code, String.valueOf(System.currentTimeMillis() + smsLifetimeMs)});
        BackendServer.log("SMS code for " + phone + ": " + code);
        return code;
    }

    public String smsCodeFor(String phone) {
        String[] e = smsCodes.get(phone);
        return e == null ? null : e[0];
    }

    /** The app sends SHA-256(code) as hex; a matching, unexpired code is used up. */
    public boolean useSmsCode(String phone, String hashedCode) {
        String[] e = smsCodes.get(phone);
        if (e == null || Long.parseLong(e[1]) <= System.currentTimeMillis()
                || !sha256(e[0]).equalsIgnoreCase(hashedCode)) {
            return false;
        }
        smsCodes.remove(phone);
        return true;
    }

    // ---- versions ----

    public void publishVersion(int code, String name, String info, String apkKey, boolean forced) {
        releases.add(obj("version_code", code, "version_name", name, "version_info", info,
                "apk_url", apkKey, "forced", forced));
    }

    /** What a client of this version code is told: the latest release, is_latest, force_update. */
    public JSONObject versionFor(int clientCode) {
        JSONObject latest = null, own = null;
        boolean force = false;
        for (JSONObject r : releases) {
            int code = r.optInt("version_code");
            if (latest == null || code > latest.optInt("version_code")) latest = r;
            if (code == clientCode) own = r;
            if (code > clientCode && r.optBoolean("forced")) force = true;
        }
        boolean isLatest = latest == null || clientCode >= latest.optInt("version_code");
        JSONObject shown = isLatest && own != null ? own : latest;
        if (shown == null) shown = obj("version_code", clientCode);
        return obj("version_code", shown.optInt("version_code"), "version_name", shown.optString("version_name"),
                "version_info", shown.optString("version_info"), "apk_url", shown.optString("apk_url"),
                "is_latest", isLatest, "force_update", force);
    }

    // ---- helpers ----

    public String randomHex(int bytes) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < bytes; i++) sb.append(String.format("%02x", random.nextInt(256)));
        return sb.toString();
    }

    public static String sha256(String s) {
        return digest("SHA-256", s);
    }

    public static String digest(String algorithm, String s) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance(algorithm).digest(s.getBytes(StandardCharsets.UTF_8))) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** 18-character mainland ID number with a valid check character. */
    public static boolean validIdCard(String id) {
        if (id == null || !id.matches("[0-9]{17}[0-9Xx]")) return false;
        int[] w = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
        int sum = 0;
        for (int i = 0; i < 17; i++) sum += (id.charAt(i) - '0') * w[i];
        return "10X98765432".charAt(sum % 11) == Character.toUpperCase(id.charAt(17));
    }

    public static JSONObject copy(JSONObject o) {
        try {
            return new JSONObject(o.toString());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static void merge(JSONObject into, JSONObject from) throws Exception {
        if (from == null) return;
        for (Iterator<String> it = from.keys(); it.hasNext(); ) {
            String k = it.next();
            into.put(k, from.get(k));
        }
    }

    private static void addInts(List<Integer> into, JSONArray from) {
        if (from != null) for (int i = 0; i < from.length(); i++) into.add(from.optInt(i));
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
