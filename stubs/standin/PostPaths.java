package standin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.function.ToLongFunction;

import standin.BackendServer.Req;
import standin.ChatState.ConvRec;
import standin.ChatState.GroupRec;
import standin.ChatState.MsgRec;
import standin.State.UserRec;

import static standin.BackendServer.fail;
import static standin.BackendServer.obj;
import static standin.ChatState.TYPE_ARTICLE_GROUP;

/**
 * ChatProvider's paths of posts (article groups kept in {@link ChatState}) and of answer experts:
 * the feed by column and sort mode, a post's info and reactions, creating and deleting posts,
 * hiding a post or an author from one's feed, speakers, one's own and collected posts, the expert
 * lists by expertise tab, an expert's page and the searches over both. Lists page as in ChatPaths:
 * prev_id 0 asks for the first page, the answer's prev_id (the last row's id) asks for the next,
 * -1 means there is nothing more.
 */
public final class PostPaths {
    static final int PAGE = 20;
    /** The feed's catch-all column, listed before the seed's columns; a post can't be put in it. */
    static final int ALL_COLUMN_ID = 1000;
    static final String ALL_COLUMN_NAME = "全部";
    static final int MAX_TITLE = 60;
    static final int MAX_TABS = 10;
    public static final int MODE_LATEST_MSG = 1;
    public static final int MODE_CREATED = 2;
    public static final int MODE_POPULAR = 3;

    private final State st;
    private final ChatState chat;
    /** user id -> posts that user hid ("不看此帖"), authors that user blocked, posts collected (in order). */
    private final Map<Long, Set<Long>> filtered = new HashMap<>();
    private final Map<Long, Set<Long>> blockedAuthors = new HashMap<>();
    private final Map<Long, Set<Long>> collected = new HashMap<>();

    private PostPaths(ChatState chat) {
        this.st = chat.st;
        this.chat = chat;
    }

    static PostPaths register(BackendServer s) {
        PostPaths p = new PostPaths(s.chat);
        s.auth("/chat/load_option_tab_list", r -> obj("data", s.state.list("tab_cats")));
        s.auth("/chat/load_recent_active_answer_expert_list", r -> p.experts(r, p.byLastActive()));
        s.auth("/chat/load_recommended_answer_expert_list", r -> p.experts(r, p.byPopularity()));
        s.auth("/chat/load_following_answer_expert_list", p::followingExperts);
        s.auth("/chat/search_answer_expert", p::searchAnswerExpert);
        s.auth("/chat/load_answer_expert_info", p::loadAnswerExpertInfo);

        s.auth("/chat/load_column_list", p::loadColumnList);
        s.auth("/chat/load_all_scoped_article_group_list", r -> p.feed(r, g -> true));
        s.auth("/chat/load_interested_article_group_list", r -> p.feed(r, g -> p.interests(r.user, g)));
        s.auth("/chat/load_created_article_group_list", p::loadCreatedArticleGroupList);
        s.auth("/chat/load_collected_article_group_list", p::loadCollectedArticleGroupList);
        s.auth("/chat/search_article_group", p::searchArticleGroup);
        s.auth("/chat/load_article_group_info", p::loadArticleGroupInfo);
        s.auth("/chat/create_article_group", p::createArticleGroup);
        s.auth("/chat/delete_article_group", p::deleteArticleGroup);
        s.auth("/chat/like_article_group", r -> p.like(r, true));
        s.auth("/chat/cancel_like_article_group", r -> p.like(r, false));
        s.auth("/chat/collect_article_group", r -> p.collect(r.user, p.post(r), true));
        s.auth("/chat/cancel_collect_article_group", r -> p.collect(r.user, p.post(r), false));
        s.auth("/chat/filter_article_group", r -> p.mark(r, p.filtered, r.lng("group_id"), true));
        s.auth("/chat/cancel_filter_article_group", r -> p.mark(r, p.filtered, r.lng("group_id"), false));
        s.auth("/chat/block_author", r -> p.mark(r, p.blockedAuthors, p.author(r), true));
        s.auth("/chat/cancel_block_author", r -> p.mark(r, p.blockedAuthors, p.author(r), false));
        s.auth("/chat/load_speaker_list", p::loadSpeakerList);
        return p;
    }

    /** One page of a sorted list: rows after the one whose id is prev_id. */
    private <T> JSONObject page(Req r, List<T> all, ToLongFunction<T> id, Json<T> json) throws Exception {
        long prevId = r.lng("prev_id", 0);
        int from = 0;
        if (prevId > 0) {
            from = all.size();
            for (int i = 0; i < all.size(); i++) if (id.applyAsLong(all.get(i)) == prevId) from = i + 1;
        }
        int to = Math.min(all.size(), from + PAGE);
        JSONArray data = new JSONArray();
        for (int i = from; i < to; i++) data.put(json.of(all.get(i)));
        long next = to < all.size() ? id.applyAsLong(all.get(to - 1)) : -1;
        return obj("prev_id", next, "prev_score", String.valueOf(next), "data", data);
    }

    private interface Json<T> {
        JSONObject of(T t) throws Exception;
    }

    private static void needLogged(Req r) {
        if (!r.user.logged()) throw fail(ChatState.ERR_NOT_LOGGED, "请先登录");
    }

    private static Set<Long> of(Map<Long, Set<Long>> m, long userId) {
        return m.computeIfAbsent(userId, k -> new LinkedHashSet<>());
    }

    // ---- experts ----

    /** When the user last spoke in a chat or posted (ms), 0 if never. */
    private long lastActive(UserRec u) {
        long t = 0;
        for (GroupRec g : chat.groups.values()) {
            if (g.type == TYPE_ARTICLE_GROUP && g.authorId() == u.id) t = Math.max(t, g.createdAt);
            for (MsgRec m : g.messages) if (m.userId == u.id && m.msgType != ChatState.MSG_EVENT) t = Math.max(t, m.sentAt);
        }
        return t;
    }

    private Comparator<UserRec> byLastActive() {
        return Comparator.comparingLong((UserRec u) -> -lastActive(u)).thenComparingLong(u -> u.id);
    }

    /** Most followers first, then most likes received. */
    private Comparator<UserRec> byPopularity() {
        return Comparator.comparingInt((UserRec u) -> -st.followers(u.id).size())
                .thenComparingInt(u -> -u.info.optInt("received_like_count"))
                .thenComparingLong(u -> u.id);
    }

    private static boolean covers(UserRec u, int tabId) {
        return tabId == 0 || u.expertiseTabs.contains(tabId);
    }

    /** Experts taking questions (not suspended) in the tab (tab_id 0: every field), sorted. */
    private JSONObject experts(Req r, Comparator<UserRec> order) throws Exception {
        int tabId = r.integer("tab_id", 0);
        List<UserRec> list = new ArrayList<>();
        for (UserRec u : st.experts()) {
            if (!u.account.optBoolean("expert_suspended") && covers(u, tabId)) list.add(u);
        }
        list.sort(order);
        return page(r, list, u -> u.id, this::expertJson);
    }

    /** The experts the user follows in the tab, the latest followed first. */
    private JSONObject followingExperts(Req r) throws Exception {
        int tabId = r.integer("tab_id", 0);
        List<UserRec> list = new ArrayList<>();
        for (long id : r.user.following.keySet()) {
            UserRec u = st.user(id);
            if (u != null && u.isExpert() && covers(u, tabId)) list.add(0, u);
        }
        return page(r, list, u -> u.id, this::expertJson);
    }

    /** Keyword in an expert's nickname, introduction, school, major or fields; most followed first. */
    private JSONObject searchAnswerExpert(Req r) throws Exception {
        String keyword = keyword(r);
        List<UserRec> list = new ArrayList<>();
        for (UserRec u : st.experts()) {
            StringBuilder text = new StringBuilder();
            for (String k : new String[]{"nickname", "introduction", "school", "major"}) text.append(u.info.optString(k)).append('\n');
            for (int t : u.expertiseTabs) text.append(tabName(t)).append('\n');
            if (text.toString().toLowerCase(Locale.ROOT).contains(keyword)) list.add(u);
        }
        list.sort(byPopularity());
        return page(r, list, u -> u.id, this::expertJson);
    }

    static String keyword(Req r) {
        String keyword = r.str("keyword").trim().toLowerCase(Locale.ROOT);
        if (keyword.isEmpty()) throw fail(BackendServer.ERR_PARAM, "请输入关键词");
        return keyword;
    }

    private String tabName(int tabId) {
        JSONArray cats = st.list("tab_cats");
        for (int i = 0; i < cats.length(); i++) {
            JSONArray tabs = cats.optJSONObject(i).optJSONArray("tab_list");
            for (int k = 0; tabs != null && k < tabs.length(); k++) {
                if (tabs.optJSONObject(k).optInt("tab_id") == tabId) return tabs.optJSONObject(k).optString("tab_name");
            }
        }
        return "";
    }

    private JSONArray tabsJson(List<Integer> tabIds) {
        JSONArray tabs = new JSONArray();
        for (int t : tabIds) tabs.put(obj("tab_id", t, "tab_name", tabName(t)));
        return tabs;
    }

    /** The app's AnswerExpert JSON. */
    private JSONObject expertJson(UserRec u) {
        long active = lastActive(u);
        return obj("user_id", u.id, "expert_id", u.account.optLong("expert_id", -1),
                "nickname", u.nickname(), "face_url", u.info.optString("face_url"),
                "introduction", u.info.optString("introduction"), "school", u.info.optString("school"),
                "major", u.info.optString("major"), "tabs", tabsJson(u.expertiseTabs),
                "follower_count", st.followers(u.id).size(), "current_status", u.info.optInt("current_status"),
                "current_status_desc", u.info.optString("current_status_desc"),
                "last_active_time", active > 0 ? ChatState.timeStr(active) : "");
    }

    /**
     * Anyone's page by expert_user_id (else by expert_id): public info, whether the viewer follows
     * them, the fields covered (experts) and what sharing the page to WeChat sends.
     */
    private JSONObject loadAnswerExpertInfo(Req r) throws Exception {
        UserRec u = null;
        long userId = r.lng("expert_user_id", -1), expertId = r.lng("expert_id", -1);
        if (userId > 0) u = st.userOrFail(userId);
        for (UserRec e : st.experts()) if (u == null && expertId >= 0 && e.account.optLong("expert_id") == expertId) u = e;
        if (u == null) throw fail(BackendServer.ERR_NO_USER, "用户不存在");
        JSONObject info = st.userJson(u, false).getJSONObject("info");
        for (Iterator<String> it = State.copy(info).keys(); it.hasNext(); ) {
            String k = it.next();
            if (k.contains("balance") || k.contains("earnings")) info.remove(k);
        }
        String intro = u.info.optString("introduction");
        return obj("user_info", info, "expert_id", u.account.optLong("expert_id", -1),
                "expert_suspended", u.account.optBoolean("expert_suspended"),
                "followed", r.user.following.containsKey(u.id),
                "tabs", tabsJson(u.isExpert() ? u.expertiseTabs : new ArrayList<>()),
                "wx_share_info", obj("web_url", r.baseUrl() + "/pages/user_" + u.id, "title", u.nickname() + "的个人主页",
                        "description", intro.isEmpty() ? "来答主社区找我提问" : intro, "image_url", u.info.optString("face_url")));
    }

    // ---- the feed ----

    /** The catch-all column first, then the seed's columns. */
    private JSONObject loadColumnList(Req r) throws Exception {
        JSONArray data = new JSONArray().put(obj("column_id", ALL_COLUMN_ID, "column_name", ALL_COLUMN_NAME));
        JSONArray cols = st.list("columns");
        for (int i = 0; i < cols.length(); i++) data.put(State.copy(cols.getJSONObject(i)));
        return obj("data", data);
    }

    private JSONObject columnOrFail(int columnId) {
        JSONArray cols = st.list("columns");
        for (int i = 0; i < cols.length(); i++) if (cols.optJSONObject(i).optInt("column_id") == columnId) return cols.optJSONObject(i);
        throw fail(BackendServer.ERR_PARAM, "请选择栏目");
    }

    /** Posts not deleted, nor hidden by the viewer, nor by an author the viewer blocked. */
    private List<GroupRec> visiblePosts(UserRec viewer, Predicate<GroupRec> p) {
        List<GroupRec> l = new ArrayList<>();
        for (GroupRec g : chat.groups.values()) {
            if (g.type != TYPE_ARTICLE_GROUP || g.deleted || of(filtered, viewer.id).contains(g.id)
                    || of(blockedAuthors, viewer.id).contains(g.authorId())) continue;
            if (p.test(g)) l.add(g);
        }
        return l;
    }

    private boolean interests(UserRec u, GroupRec g) {
        for (int t : g.tabs) if (u.interestTabs.contains(t)) return true;
        return false;
    }

    private long lastMsgTime(GroupRec g) {
        MsgRec last = chat.lastMessage(g, -2);
        return last == null ? g.createdAt : last.sentAt;
    }

    /** Replies, then three times the likes, then five times the collections. */
    private long heat(GroupRec g) {
        long replies = 0;
        for (MsgRec m : g.messages) if (m.msgType != ChatState.MSG_EVENT) replies++;
        return replies + 3L * g.likedBy.size() + 5L * g.collectedBy.size();
    }

    /** The feed of a column (or all): mode 1 latest reply, 2 latest post, 3 most popular. */
    private JSONObject feed(Req r, Predicate<GroupRec> scope) throws Exception {
        int columnId = r.integer("column_id");
        if (columnId != ALL_COLUMN_ID) columnOrFail(columnId);
        List<GroupRec> list = visiblePosts(r.user, g -> (columnId == ALL_COLUMN_ID || g.columnId == columnId) && scope.test(g));
        int mode = r.integer("mode", MODE_LATEST_MSG);
        Comparator<GroupRec> newest = Comparator.comparingLong(g -> -g.createdAt);
        if (mode == MODE_CREATED) list.sort(newest);
        else if (mode == MODE_POPULAR) list.sort(Comparator.comparingLong((GroupRec g) -> -heat(g)).thenComparing(newest));
        else list.sort(Comparator.comparingLong((GroupRec g) -> -lastMsgTime(g)).thenComparing(newest));
        return page(r, list, g -> g.id, g -> chat.articleGroupJson(g, r.user.id));
    }

    /** An author's posts, newest first. */
    private JSONObject loadCreatedArticleGroupList(Req r) throws Exception {
        UserRec author = st.userOrFail(r.lng("author_id"));
        List<GroupRec> list = new ArrayList<>();
        for (GroupRec g : chat.groups.values()) {
            if (g.type == TYPE_ARTICLE_GROUP && !g.deleted && g.authorId() == author.id) list.add(0, g);
        }
        return page(r, list, g -> g.id, g -> chat.articleGroupJson(g, r.user.id));
    }

    /** The viewer's collected posts, the latest collected first. */
    private JSONObject loadCollectedArticleGroupList(Req r) throws Exception {
        List<GroupRec> list = new ArrayList<>();
        for (long id : of(collected, r.user.id)) {
            GroupRec g = chat.group(id);
            if (g != null && !g.deleted) list.add(0, g);
        }
        return page(r, list, g -> g.id, g -> chat.articleGroupJson(g, r.user.id));
    }

    /** Keyword in a visible post's title or its author's first message; newest first. */
    private JSONObject searchArticleGroup(Req r) throws Exception {
        String keyword = keyword(r);
        List<GroupRec> list = visiblePosts(r.user, g -> {
            String text = g.title + "\n" + (g.messages.isEmpty() ? "" : g.messages.get(0).text);
            return text.toLowerCase(Locale.ROOT).contains(keyword);
        });
        list.sort(Comparator.comparingLong(g -> -g.createdAt));
        return page(r, list, g -> g.id, g -> chat.articleGroupJson(g, r.user.id));
    }

    // ---- one post ----

    private GroupRec post(Req r) {
        return chat.groupOrFail(r.lng("group_id"), TYPE_ARTICLE_GROUP);
    }

    private JSONObject loadArticleGroupInfo(Req r) throws Exception {
        GroupRec g = post(r);
        return obj("article_group", chat.articleGroupJson(g, r.user.id),
                "filtered", of(filtered, r.user.id).contains(g.id),
                "author_blocked", of(blockedAuthors, r.user.id).contains(g.authorId()));
    }

    /** title (1..60), column_id (a real column), tabs: a JSON array of at most 10 tab ids. */
    private JSONObject createArticleGroup(Req r) throws Exception {
        needLogged(r);
        String title = r.str("title").trim();
        if (title.isEmpty()) throw fail(BackendServer.ERR_PARAM, "帖子标题不能为空");
        if (title.codePointCount(0, title.length()) > MAX_TITLE) throw fail(BackendServer.ERR_PARAM, "标题不能超过" + MAX_TITLE + "个字");
        int columnId = r.integer("column_id");
        columnOrFail(columnId);
        List<Integer> tabs = new ArrayList<>();
        try {
            JSONArray a = new JSONArray(r.str("tabs", "[]"));
            for (int i = 0; i < a.length(); i++) if (!tabs.contains(a.getInt(i))) tabs.add(a.getInt(i));
        } catch (Exception e) {
            throw fail(BackendServer.ERR_PARAM, "标签格式错误");
        }
        if (tabs.size() > MAX_TABS) throw fail(BackendServer.ERR_PARAM, "最多选择" + MAX_TABS + "个标签");
        for (int t : tabs) if (tabName(t).isEmpty()) throw fail(BackendServer.ERR_PARAM, "标签不存在");
        GroupRec g = chat.createArticleGroup(r.user.id, title, columnId, tabs, "");
        return obj("group_id", g.id, "article_group", chat.articleGroupJson(g, r.user.id));
    }

    /** The author deletes the post; it leaves every list, its collectors' counts drop. */
    private JSONObject deleteArticleGroup(Req r) throws Exception {
        GroupRec g = post(r);
        if (g.authorId() != r.user.id) throw fail(BackendServer.ERR_STATE, "只能删除自己的帖子");
        g.deleted = true;
        bump(r.user, "article_count", -1);
        for (long uid : g.collectedBy) bump(st.user(uid), "article_collect_count", -1);
        return obj("group_id", g.id, "deleted", true);
    }

    private static void bump(UserRec u, String key, int by) throws Exception {
        if (u != null) u.info.put(key, Math.max(0, u.info.optInt(key) + by));
    }

    /** A like counts as a like the author received and tells the author (interaction message). */
    private JSONObject like(Req r, boolean like) throws Exception {
        GroupRec g = post(r);
        UserRec author = st.user(g.authorId());
        if (like) {
            if (!g.likedBy.add(r.user.id)) throw fail(BackendServer.ERR_STATE, "已经点过赞了");
            chat.interaction(r.user, author.id, "赞了你的帖子《" + g.title + "》", "收到新的点赞");
        } else if (!g.likedBy.remove(r.user.id)) {
            throw fail(BackendServer.ERR_STATE, "还没有点赞");
        }
        bump(author, "received_like_count", like ? 1 : -1);
        return obj("group_id", g.id, "like_count", g.likedBy.size(), "liked", like);
    }

    /** The posts the user hid from the feed, the authors the user blocked (tests read these). */
    public Set<Long> hiddenPostsOf(long userId) {
        synchronized (st) {
            return new LinkedHashSet<>(of(filtered, userId));
        }
    }

    public Set<Long> blockedAuthorsOf(long userId) {
        synchronized (st) {
            return new LinkedHashSet<>(of(blockedAuthors, userId));
        }
    }

    /** A test's shortcut: the user collects the post, as through the app. */
    public void collect(long userId, long groupId) throws Exception {
        synchronized (st) {
            collect(st.userOrFail(userId), chat.groupOrFail(groupId, TYPE_ARTICLE_GROUP), true);
        }
    }

    private JSONObject collect(UserRec u, GroupRec g, boolean collect) throws Exception {
        if (collect) {
            if (!g.collectedBy.add(u.id)) throw fail(BackendServer.ERR_STATE, "已经收藏过了");
            of(collected, u.id).add(g.id);
        } else {
            if (!g.collectedBy.remove(u.id)) throw fail(BackendServer.ERR_STATE, "还没有收藏");
            of(collected, u.id).remove(g.id);
        }
        bump(u, "article_collect_count", collect ? 1 : -1);
        return obj("group_id", g.id, "collect_count", g.collectedBy.size(), "collected", collect);
    }

    private long author(Req r) {
        UserRec a = st.userOrFail(r.lng("author_id"));
        if (a.id == r.user.id) throw fail(BackendServer.ERR_PARAM, "不能屏蔽自己");
        return a.id;
    }

    /** Hides a post (filter) or an author (block) from the user's feed, or shows it again. */
    private JSONObject mark(Req r, Map<Long, Set<Long>> marks, long id, boolean on) {
        needLogged(r);
        if (marks == filtered) post(r);
        if (on) of(marks, r.user.id).add(id);
        else of(marks, r.user.id).remove(id);
        return obj("id", id, "marked", on);
    }

    /** Those who replied (not the author), in the order they first spoke; speaker_id = their conversation. */
    private JSONObject loadSpeakerList(Req r) throws Exception {
        GroupRec g = post(r);
        List<ConvRec> speakers = new ArrayList<>();
        Set<Long> seen = new LinkedHashSet<>();
        for (MsgRec m : g.messages) {
            if (m.msgType == ChatState.MSG_EVENT || m.userId == g.authorId() || !seen.add(m.userId)) continue;
            ConvRec c = chat.conversationOf(m.userId, g);
            if (c != null) speakers.add(c);
        }
        return page(r, speakers, c -> c.id, c -> {
            UserRec u = st.user(c.userId);
            return obj("speaker_id", c.id, "user_id", u.id, "nickname", u.nickname(), "face_url", u.info.optString("face_url"));
        });
    }
}
