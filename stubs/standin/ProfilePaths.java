package standin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import standin.BackendServer.Req;
import standin.State.UserRec;

import static standin.BackendServer.fail;
import static standin.BackendServer.obj;

/**
 * The profile paths of UserProvider (/user/modify_*, experiences, follow and contacts, status,
 * answer-expert activation) and ChatProvider's option-tab paths (/chat/load_*_tab_list,
 * /chat/associate_tabs_*). Tabs are the seed's "tab_cats"; a user's tabs are
 * {@link UserRec#interestTabs} / {@link UserRec#expertiseTabs}, follows {@link UserRec#following}.
 * Lists page by prev_id/prev_score as in ChatPaths (0/"0" = first page, prev_id -1 = no more).
 */
final class ProfilePaths {
    /** The app's own limits (input lengths, experiences, tabs). */
    static final int MAX_NICKNAME = 12, MAX_INTRODUCTION = 60, MAX_CITY = 30, MAX_SCHOOL = 50, MAX_MAJOR = 30;
    static final int MAX_PERFORMANCES = 6, MAX_PERFORMANCE = 50, MAX_TABS = 30;
    static final int PAGE = 20;

    private final State st;
    private final ChatState chat;

    private ProfilePaths(State st, ChatState chat) {
        this.st = st;
        this.chat = chat;
    }

    static void register(BackendServer s) {
        ProfilePaths p = new ProfilePaths(s.state, s.chat);
        s.auth("/user/modify_nickname", r -> p.text(r, "nickname", MAX_NICKNAME, "昵称"));
        s.auth("/user/modify_introduction", r -> p.text(r, "introduction", MAX_INTRODUCTION, "简介"));
        s.auth("/user/modify_city", r -> p.text(r, "city", MAX_CITY, "城市信息"));
        s.auth("/user/modify_school", r -> p.text(r, "school", MAX_SCHOOL, "学校信息"));
        s.auth("/user/modify_major", r -> p.text(r, "major", MAX_MAJOR, "专业信息"));
        s.auth("/user/modify_face_url", r -> p.text(r, "face_url", 200, "头像"));
        s.auth("/user/modify_gender", p::modifyGender);
        s.auth("/user/get_grades", p::getGrades);
        s.auth("/user/modify_grade", p::modifyGrade);
        s.auth("/user/modify_performances", p::modifyPerformances);
        s.auth("/user/get_user_status_list", p::getUserStatusList);
        s.auth("/user/modify_current_status", p::modifyCurrentStatus);
        s.auth("/user/follow_user", p::followUser);
        s.auth("/user/cancel_follow_user", p::cancelFollowUser);
        s.auth("/user/load_following_user_list", p::loadFollowingUserList);
        s.auth("/user/load_follower_list", p::loadFollowerList);
        s.auth("/user/load_contact_user_list", p::loadContactUserList);
        s.auth("/user/check_answer_expert_activate_qualification", p::checkQualification);
        s.auth("/user/activate_answer_expert", p::activateAnswerExpert);
        s.auth("/user/modify_answer_expert_suspend_status", p::modifySuspendStatus);
        s.auth("/chat/load_categorized_tab_list", r -> obj("data", p.cats(null)));
        s.auth("/chat/load_interest_tab_list", r -> obj("data", p.cats(r.user.interestTabs)));
        s.auth("/chat/load_expertise_tab_list", r -> obj("data", p.cats(r.user.expertiseTabs)));
        s.auth("/chat/associate_tabs_with_user", p::associateTabsWithUser);
        s.auth("/chat/associate_tabs_with_answer_expert", p::associateTabsWithAnswerExpert);
    }

    private static void needLogged(Req r) {
        if (!r.user.logged()) throw fail(BackendServer.ERR_AUTH, "请先登录");
    }

    // ---- profile fields ----

    /** One text field of info: trimmed, not empty, at most max characters. */
    private JSONObject text(Req r, String key, int max, String name) throws Exception {
        needLogged(r);
        String value = r.str(key).trim();
        if (value.isEmpty()) throw fail(BackendServer.ERR_PARAM, name + "不能为空");
        if (value.codePointCount(0, value.length()) > max) throw fail(BackendServer.ERR_PARAM, name + "不能超过" + max + "个字");
        r.user.info.put(key, value);
        return obj("user", st.userJson(r.user, false));
    }

    /** 1 male, 0 female, -1 not disclosed. */
    private JSONObject modifyGender(Req r) throws Exception {
        needLogged(r);
        int gender = r.integer("gender");
        if (gender < -1 || gender > 1) throw fail(BackendServer.ERR_PARAM, "性别无效");
        r.user.info.put("gender", gender);
        return obj("user", st.userJson(r.user, false));
    }

    private JSONObject getGrades(Req r) {
        return obj("grades", st.list("grades"));
    }

    private JSONObject modifyGrade(Req r) throws Exception {
        needLogged(r);
        String grade = r.str("grade");
        JSONArray grades = st.list("grades");
        boolean known = false;
        for (int i = 0; i < grades.length(); i++) known |= grade.equals(grades.optString(i));
        if (!known) throw fail(BackendServer.ERR_PARAM, "年级无效");
        r.user.info.put("grade", grade);
        return obj("user", st.userJson(r.user, false));
    }

    /** performances: a JSON array of {"text"}, at most 6, each 1 to 50 characters; replaces the list. */
    private JSONObject modifyPerformances(Req r) throws Exception {
        needLogged(r);
        JSONArray list;
        try {
            list = new JSONArray(r.str("performances"));
        } catch (Exception e) {
            throw fail(BackendServer.ERR_PARAM, "经历格式错误");
        }
        if (list.length() > MAX_PERFORMANCES) throw fail(BackendServer.ERR_PARAM, "最多添加" + MAX_PERFORMANCES + "条经历");
        JSONArray kept = new JSONArray();
        for (int i = 0; i < list.length(); i++) {
            JSONObject o = list.optJSONObject(i);
            String text = o == null ? "" : o.optString("text").trim();
            if (text.isEmpty() || text.length() > MAX_PERFORMANCE) throw fail(BackendServer.ERR_PARAM, "每条经历1至" + MAX_PERFORMANCE + "字");
            kept.put(obj("text", text));
        }
        r.user.info.put("performances", kept.toString());
        return obj("user", st.userJson(r.user, false));
    }

    // ---- status ----

    private JSONObject getUserStatusList(Req r) {
        JSONArray out = new JSONArray();
        JSONArray all = st.list("user_statuses");
        for (int i = 0; i < all.length(); i++) {
            JSONObject s = all.optJSONObject(i);
            out.put(obj("status", s.optInt("status"), "status_desc", s.optString("desc")));
        }
        return obj("status_list", out);
    }

    private JSONObject modifyCurrentStatus(Req r) throws Exception {
        needLogged(r);
        int status = r.integer("status");
        JSONArray all = st.list("user_statuses");
        for (int i = 0; i < all.length(); i++) {
            JSONObject s = all.optJSONObject(i);
            if (s.optInt("status") == status) {
                r.user.info.put("current_status", status);
                r.user.info.put("current_status_desc", s.optString("desc"));
                return obj("current_status", status, "current_status_desc", s.optString("desc"));
            }
        }
        throw fail(BackendServer.ERR_PARAM, "状态无效");
    }

    // ---- follow ----

    private UserRec followed(Req r) {
        needLogged(r);
        UserRec other = st.userOrFail(r.lng("followed_user_id"));
        if (other == r.user) throw fail(BackendServer.ERR_PARAM, "不能关注自己");
        return other;
    }

    /** Also tells the followed user through an interaction message. */
    private JSONObject followUser(Req r) throws Exception {
        UserRec other = followed(r);
        if (r.user.following.containsKey(other.id)) throw fail(BackendServer.ERR_STATE, "已关注该用户");
        r.user.following.put(other.id, System.currentTimeMillis());
        chat.interaction(r.user, other.id, "关注了你", "新增粉丝");
        return obj("followed_user_id", other.id, "followed", true);
    }

    private JSONObject cancelFollowUser(Req r) throws Exception {
        UserRec other = followed(r);
        if (r.user.following.remove(other.id) == null) throw fail(BackendServer.ERR_STATE, "尚未关注该用户");
        return obj("followed_user_id", other.id, "followed", false);
    }

    /** Newest follow first; score = the time followed. */
    private JSONObject loadFollowingUserList(Req r) throws Exception {
        List<UserRec> list = new ArrayList<>();
        List<Long> scores = new ArrayList<>();
        List<Long> ids = new ArrayList<>(r.user.following.keySet());
        for (int i = ids.size() - 1; i >= 0; i--) {
            list.add(st.userOrFail(ids.get(i)));
            scores.add(r.user.following.get(ids.get(i)));
        }
        return page(r, list, scores, this::followUserJson);
    }

    private JSONObject loadFollowerList(Req r) throws Exception {
        List<UserRec> list = st.followers(r.user.id);
        List<Long> scores = new ArrayList<>();
        for (UserRec u : list) scores.add(u.following.get(r.user.id));
        return page(r, list, scores, this::followUserJson);
    }

    /** The app's FollowUser: user_id, nickname, face_url, last_active_time (text as shown). */
    private JSONObject followUserJson(UserRec u) throws Exception {
        long last = -1;
        for (ChatState.MsgRec m : chat.messages.values()) if (m.userId == u.id) last = Math.max(last, m.sentAt);
        String active = "暂无动态";
        if (last > 0) {
            long min = Math.max(0, (System.currentTimeMillis() - last) / 60000);
            active = min < 60 ? min + "分钟前活跃" : min < 1440 ? min / 60 + "小时前活跃" : min / 1440 + "天前活跃";
        }
        return obj("user_id", u.id, "nickname", u.nickname(), "face_url", u.info.optString("face_url"),
                "last_active_time", active);
    }

    // ---- contacts ----

    /** The users the caller has a private chat with, latest message first (User.Info JSON). */
    private JSONObject loadContactUserList(Req r) throws Exception {
        List<UserRec> list = new ArrayList<>();
        List<Long> scores = new ArrayList<>();
        List<ChatState.GroupRec> chats = new ArrayList<>();
        for (ChatState.GroupRec g : chat.groups.values()) {
            if (g.type == ChatState.TYPE_C2C && !g.deleted && g.isMember(r.user.id)) chats.add(g);
        }
        chats.sort((a, b) -> Long.compare(lastTime(b), lastTime(a)));
        for (ChatState.GroupRec g : chats) {
            list.add(st.userOrFail(g.other(r.user.id)));
            scores.add(lastTime(g));
        }
        return page(r, list, scores, u -> {
            JSONObject info = st.userJson(u, false).getJSONObject("info");
            return obj("user_id", u.id, "nickname", u.nickname(), "face_url", info.optString("face_url"),
                    "introduction", info.optString("introduction"), "current_status", info.optInt("current_status"),
                    "current_status_desc", info.optString("current_status_desc"));
        });
    }

    private static long lastTime(ChatState.GroupRec g) {
        return g.messages.isEmpty() ? g.createdAt : g.messages.get(g.messages.size() - 1).sentAt;
    }

    private interface ToJson {
        JSONObject of(UserRec u) throws Exception;
    }

    /** The page after (prev_id, prev_score) of a list already in order. */
    private static JSONObject page(Req r, List<UserRec> list, List<Long> scores, ToJson json) throws Exception {
        long prevId = r.lng("prev_id", 0);
        long prevScore = Long.parseLong(r.str("prev_score", "0"));
        int from = 0;
        if (prevId > 0) {
            while (from < list.size() && !(list.get(from).id == prevId && scores.get(from) == prevScore)) from++;
            from++;
        }
        int to = Math.min(list.size(), from + PAGE);
        JSONArray data = new JSONArray();
        for (int i = from; i < to; i++) data.put(json.of(list.get(i)));
        boolean more = to < list.size();
        return obj("prev_id", more ? list.get(to - 1).id : -1L, "prev_score", more ? String.valueOf(scores.get(to - 1)) : "-1",
                "data", data);
    }

    // ---- answer expert ----

    /** The nine activation requirements, as the app's check_list keys. */
    private JSONObject checkList(UserRec u) throws Exception {
        JSONObject i = u.info;
        return obj("logged", u.logged(), "nickname", !i.optString("nickname").isEmpty(),
                "face_url", !i.optString("face_url").isEmpty(), "introduction", !i.optString("introduction").isEmpty(),
                "school", !i.optString("school").isEmpty(), "major", !i.optString("major").isEmpty(),
                "performances", new JSONArray(i.optString("performances", "[]")).length() > 0,
                "expertise_count", !u.expertiseTabs.isEmpty(), "assistance_count", i.optInt("assistance_count") > 0);
    }

    private JSONObject checkQualification(Req r) throws Exception {
        return obj("check_list", checkList(r.user), "activated", r.user.isExpert());
    }

    /** A new expert id once every requirement is met. */
    private JSONObject activateAnswerExpert(Req r) throws Exception {
        if (r.user.isExpert()) throw fail(BackendServer.ERR_STATE, "已是答主");
        JSONObject check = checkList(r.user);
        for (java.util.Iterator<String> it = check.keys(); it.hasNext(); ) {
            if (!check.getBoolean(it.next())) throw fail(BackendServer.ERR_STATE, "激活条件未全部满足");
        }
        long expertId = 0;
        for (UserRec u : st.users.values()) expertId = Math.max(expertId, u.account.optLong("expert_id", -1));
        r.user.account.put("expert_id", expertId + 1);
        r.user.account.put("expert_suspended", false);
        return obj("user", st.userJson(r.user, false), "expert_id", expertId + 1);
    }

    private JSONObject modifySuspendStatus(Req r) throws Exception {
        if (!r.user.isExpert()) throw fail(BackendServer.ERR_STATE, "尚未激活答主身份");
        boolean suspended = r.bool("suspended");
        r.user.account.put("expert_suspended", suspended);
        return obj("expert_suspended", suspended);
    }

    // ---- option tabs ----

    /** The seed's categories with their tabs; with only, just the categories and tabs in it. */
    private JSONArray cats(List<Integer> only) throws Exception {
        JSONArray out = new JSONArray();
        JSONArray cats = st.list("tab_cats");
        for (int i = 0; i < cats.length(); i++) {
            JSONObject cat = cats.getJSONObject(i);
            JSONArray tabs = new JSONArray();
            JSONArray all = cat.optJSONArray("tab_list");
            for (int k = 0; all != null && k < all.length(); k++) {
                JSONObject t = all.getJSONObject(k);
                if (only == null || only.contains(t.getInt("tab_id"))) tabs.put(State.copy(t));
            }
            if (only == null || tabs.length() > 0) {
                out.put(obj("cat_id", cat.getInt("cat_id"), "cat_name", cat.optString("cat_name"), "tab_list", tabs));
            }
        }
        return out;
    }

    /** tab_id_list: a JSON array of 1 to 30 known tab ids. */
    private List<Integer> tabIds(Req r) throws Exception {
        Set<Integer> known = new LinkedHashSet<>();
        JSONArray cats = cats(null);
        for (int i = 0; i < cats.length(); i++) {
            JSONArray tabs = cats.getJSONObject(i).getJSONArray("tab_list");
            for (int k = 0; k < tabs.length(); k++) known.add(tabs.getJSONObject(k).getInt("tab_id"));
        }
        Set<Integer> ids = new LinkedHashSet<>();
        try {
            JSONArray a = new JSONArray(r.str("tab_id_list"));
            for (int i = 0; i < a.length(); i++) ids.add(a.getInt(i));
        } catch (BackendServer.ApiError e) {
            throw e;
        } catch (Exception e) {
            throw fail(BackendServer.ERR_PARAM, "标签格式错误");
        }
        if (ids.isEmpty() || ids.size() > MAX_TABS) throw fail(BackendServer.ERR_PARAM, "请选择1至" + MAX_TABS + "个标签");
        if (!known.containsAll(ids)) throw fail(BackendServer.ERR_PARAM, "标签不存在");
        return new ArrayList<>(ids);
    }

    /** mode 0 (first launch) and 1 (edit) both replace the interest tabs. */
    private JSONObject associateTabsWithUser(Req r) throws Exception {
        int mode = r.integer("mode");
        if (mode != 0 && mode != 1) throw fail(BackendServer.ERR_PARAM, "mode无效");
        List<Integer> ids = tabIds(r);
        r.user.interestTabs.clear();
        r.user.interestTabs.addAll(ids);
        return obj("interest_count", ids.size());
    }

    /** Also before activation (choosing them is one of its requirements) and for guests, as Home offers it. */
    private JSONObject associateTabsWithAnswerExpert(Req r) throws Exception {
        List<Integer> ids = tabIds(r);
        r.user.expertiseTabs.clear();
        r.user.expertiseTabs.addAll(ids);
        return obj("expertise_count", ids.size());
    }
}
