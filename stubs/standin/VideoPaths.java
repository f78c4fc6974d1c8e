package standin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import standin.BackendServer.Req;
import standin.State.UserRec;

import static standin.BackendServer.fail;
import static standin.BackendServer.obj;

/**
 * VideoProvider's paths (/video/...) and the admin's /chat/source_article_material, on the seed's
 * "video" section ({"albums": [...], "videos": [...]}). Each video belongs to an album and has a
 * discussion post (an article group in {@link ChatState}) made at start. A video or album is public
 * once reviewed and while neither it nor its album is deleted; owners and admins also see the rest.
 * Lists page by prev_id/prev_score as the chat lists do (0 = first page, -1 = nothing more); the
 * player lists answer a window around video_id, or the page after prev_id_down / before prev_id_up.
 * Free videos play past allowed_time only with a video membership (info.video_expired false),
 * videos of a paid album only with a subscription, bought from payment_balance (hundredths).
 */
public class VideoPaths {
    public static final int ERR_NO_VIDEO = 10060;
    public static final int ERR_NO_ALBUM = 10061;
    public static final int ERR_BALANCE = 10062;
    public static final int ERR_NOT_ADMIN = 10063;
    public static final int ERR_NOT_OWNER = 10064;

    static final int PAGE = 10;
    static final int PLAY_UP = 5;
    static final int PLAY_DOWN = 10;
    /** Share of a subscription price that goes to the album's creator (frozen first). */
    static final int CREATOR_SHARE_PERCENT = 70;

    public static class AlbumRec {
        public final long id;
        public final long userId;
        public String name = "";
        public String introduction = "";
        public String coverUrl = "";
        public boolean paid;
        public int price;
        public long createdAt;
        public boolean reviewed = true;
        public boolean rejected;
        public String reviewReason = "";
        public boolean deleted;
        public String deleteReason = "";
        /** Subscriber id -> time subscribed. */
        public final Map<Long, Long> subscribers = new LinkedHashMap<>();

        AlbumRec(long id, long userId) {
            this.id = id;
            this.userId = userId;
        }
    }

    public static class VideoRec {
        public final long id;
        public final AlbumRec album;
        public int videoType;
        public int videoNo;
        public String name = "";
        public final List<Integer> tabs = new ArrayList<>();
        public String fileId = "";
        public String playSign = "";
        public String coverUrl = "";
        public String displayUrl = "";
        public int width;
        public int height;
        public int allowedTime;
        public long publishedAt;
        public long groupId = -1;
        public boolean reviewed = true;
        public boolean rejected;
        public String reviewReason = "";
        public boolean deleted;
        public String deleteReason = "";
        public int viewCount;
        public final Set<Long> likedBy = new LinkedHashSet<>();
        /** Collector id -> time collected. */
        public final Map<Long, Long> collectedBy = new LinkedHashMap<>();

        VideoRec(long id, AlbumRec album) {
            this.id = id;
            this.album = album;
        }

        public long userId() {
            return album.userId;
        }
    }

    private final State st;
    private final ChatState chat;
    public final Map<Long, AlbumRec> albums = new LinkedHashMap<>();
    public final Map<Long, VideoRec> videos = new LinkedHashMap<>();
    /** What /video/view_video reported, in order (the request's params plus user_id and time). */
    public final List<JSONObject> views = new ArrayList<>();
    /** Scheduled post materials from /chat/source_article_material. */
    public final List<JSONObject> articleMaterials = new ArrayList<>();
    private long nextMaterialId = 1;

    private VideoPaths(State st, ChatState chat) throws Exception {
        this.st = st;
        this.chat = chat;
        JSONObject seed = st.section("video");
        long now = System.currentTimeMillis();
        JSONArray as = seed.optJSONArray("albums");
        for (int i = 0; as != null && i < as.length(); i++) {
            JSONObject o = as.getJSONObject(i);
            AlbumRec a = new AlbumRec(o.getLong("album_id"), st.userOrFail(o.getLong("user_id")).id);
            a.name = o.optString("album_name");
            a.introduction = o.optString("introduction");
            a.coverUrl = o.optString("cover_url");
            a.paid = o.optBoolean("paid", false);
            a.price = o.optInt("price", 0);
            a.createdAt = now - o.optLong("minutes_ago", 0) * 60000L;
            a.reviewed = o.optBoolean("reviewed", true);
            JSONArray subs = o.optJSONArray("subscribers");
            for (int k = 0; subs != null && k < subs.length(); k++) a.subscribers.put(subs.getLong(k), a.createdAt);
            albums.put(a.id, a);
        }
        JSONArray vs = seed.optJSONArray("videos");
        for (int i = 0; vs != null && i < vs.length(); i++) {
            JSONObject o = vs.getJSONObject(i);
            AlbumRec a = albums.get(o.getLong("album_id"));
            if (a == null) throw new IllegalStateException("video " + o.opt("video_id") + ": no album " + o.opt("album_id"));
            VideoRec v = new VideoRec(o.getLong("video_id"), a);
            v.videoType = o.optInt("video_type", 1);
            v.videoNo = o.optInt("video_no", 0);
            v.name = o.optString("video_name");
            JSONArray tabs = o.optJSONArray("tabs");
            for (int k = 0; tabs != null && k < tabs.length(); k++) v.tabs.add(tabs.getInt(k));
            v.fileId = o.optString("file_id", "vod" + v.id);
            v.playSign = o.optString("play_sign", State.sha256("sign:" + v.fileId).substring(0, 32));
            v.coverUrl = o.optString("cover_url");
            v.displayUrl = o.optString("display_url");
            v.width = o.optInt("width", 720);
            v.height = o.optInt("height", 1280);
            v.allowedTime = o.optInt("allowed_time", 15);
            v.publishedAt = now - o.optLong("minutes_ago", 0) * 60000L;
            v.reviewed = o.optBoolean("reviewed", true);
            v.viewCount = o.optInt("views", 0);
            JSONArray likes = o.optJSONArray("likes");
            for (int k = 0; likes != null && k < likes.length(); k++) v.likedBy.add(likes.getLong(k));
            JSONArray collects = o.optJSONArray("collects");
            for (int k = 0; collects != null && k < collects.length(); k++) v.collectedBy.put(collects.getLong(k), v.publishedAt);
            v.groupId = chat.createArticleGroup(v.userId(), v.name, 1, v.tabs,
                    o.optString("description", v.name)).id;
            videos.put(v.id, v);
            UserRec owner = st.user(v.userId());
            owner.info.put("received_like_count", owner.info.optInt("received_like_count") + v.likedBy.size());
        }
        for (UserRec u : st.users.values()) syncCounts(u);
    }

    /** Registers the paths; the chat state must exist already (discussion posts live there). */
    static VideoPaths register(BackendServer s) {
        VideoPaths p;
        try {
            p = new VideoPaths(s.state, s.chat);
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException("seed video: " + e.getMessage(), e);
        }
        s.auth("/video/load_video_type_list", p::loadVideoTypeList);
        s.auth("/video/load_recommended_video_list", r -> p.page(r, p.recommended(r)));
        s.auth("/video/load_interested_video_list", r -> p.page(r, p.interested(r)));
        s.auth("/video/load_included_video_list", p::loadIncludedVideoList);
        s.auth("/video/load_published_video_list", r -> p.page(r, p.published(r)));
        s.auth("/video/load_collected_video_list", r -> p.page(r, p.collected(r)));
        s.auth("/video/load_subscribed_video_list", r -> p.page(r, p.subscribed(r)));
        s.auth("/video/search_video", r -> p.page(r, p.search(r)));
        s.auth("/video/load_pending_video_list", r -> p.page(r, p.pending(r)));
        s.auth("/video/load_playing_recommended_video_list", r -> p.playing(r, p.recommended(r)));
        s.auth("/video/load_playing_interested_video_list", r -> p.playing(r, p.interested(r)));
        s.auth("/video/load_playing_included_video_list", r -> p.playing(r, p.included(r)));
        s.auth("/video/load_playing_published_video_list", r -> p.playing(r, p.published(r)));
        s.auth("/video/load_playing_collected_video_list", r -> p.playing(r, p.collected(r)));
        s.auth("/video/load_playing_subscribed_video_list", r -> p.playing(r, p.subscribed(r)));
        s.auth("/video/search_playing_video", r -> p.playing(r, p.search(r)));
        s.auth("/video/load_playing_pending_video_list", r -> p.playing(r, p.pending(r)));

        s.auth("/video/load_created_video_album_list", p::loadCreatedVideoAlbumList);
        s.auth("/video/load_subscribed_video_album_list", p::loadSubscribedVideoAlbumList);
        s.auth("/video/search_video_album", p::searchVideoAlbum);
        s.auth("/video/load_pending_video_album_list", p::loadPendingVideoAlbumList);
        s.auth("/video/load_video_album_detail", p::loadVideoAlbumDetail);

        s.auth("/video/view_video", p::viewVideo);
        s.auth("/video/like_video", r -> p.like(r, true));
        s.auth("/video/cancel_like_video", r -> p.like(r, false));
        s.auth("/video/collect_video", r -> p.collect(r, true));
        s.auth("/video/cancel_collect_video", r -> p.collect(r, false));
        s.auth("/video/subscribe_video_album", p::subscribeVideoAlbum);
        s.auth("/video/cancel_subscribe_video_album", p::cancelSubscribeVideoAlbum);
        s.auth("/video/delete_video", p::deleteVideo);
        s.auth("/video/delete_video_album", p::deleteVideoAlbum);
        s.auth("/video/review_video", p::reviewVideo);
        s.auth("/video/review_video_album", p::reviewVideoAlbum);

        s.auth("/video/get_video_publish_rules", p::getVideoPublishRules);
        s.auth("/video/get_video_earning_rules", p::getVideoEarningRules);
        s.auth("/video/get_video_membership_terms", p::getVideoMembershipTerms);
        s.auth("/chat/source_article_material", p::sourceArticleMaterial);
        return p;
    }

    // ---- lookups ----

    public VideoRec video(long id) {
        return videos.get(id);
    }

    public AlbumRec album(long id) {
        return albums.get(id);
    }

    private VideoRec videoOrFail(long id) {
        VideoRec v = videos.get(id);
        if (v == null || v.deleted) throw fail(ERR_NO_VIDEO, "视频不存在或已删除");
        return v;
    }

    private AlbumRec albumOrFail(long id) {
        AlbumRec a = albums.get(id);
        if (a == null || a.deleted) throw fail(ERR_NO_ALBUM, "合集不存在或已删除");
        return a;
    }

    private static void requireAdmin(Req r) {
        if (!r.user.admin) throw fail(ERR_NOT_ADMIN, "没有审核权限");
    }

    public boolean isPublic(AlbumRec a) {
        return a.reviewed && !a.rejected && !a.deleted;
    }

    public boolean isPublic(VideoRec v) {
        return v.reviewed && !v.rejected && !v.deleted && isPublic(v.album);
    }

    /** Public, or not deleted and seen by its owner or an admin. */
    private boolean visibleTo(VideoRec v, UserRec viewer) {
        return isPublic(v) || (!v.deleted && !v.album.deleted && (v.userId() == viewer.id || viewer.admin));
    }

    // ---- video lists ----

    /** Newest first. */
    private List<VideoRec> newest(List<VideoRec> l) {
        l.sort((a, b) -> a.publishedAt != b.publishedAt ? Long.compare(b.publishedAt, a.publishedAt)
                : Long.compare(b.id, a.id));
        return l;
    }

    private List<VideoRec> recommended(Req r) {
        int type = r.integer("video_type", -1);
        List<VideoRec> l = new ArrayList<>();
        for (VideoRec v : videos.values()) if (isPublic(v) && (type < 0 || v.videoType == type)) l.add(v);
        return newest(l);
    }

    /** Videos of the publishers the user follows. */
    private List<VideoRec> interested(Req r) {
        List<VideoRec> l = new ArrayList<>();
        for (VideoRec v : videos.values()) if (isPublic(v) && r.user.following.containsKey(v.userId())) l.add(v);
        return newest(l);
    }

    /** An album's videos by number; the owner and admins also see those not yet public. */
    private List<VideoRec> included(Req r) {
        AlbumRec a = albumOrFail(r.lng("album_id"));
        List<VideoRec> l = new ArrayList<>();
        for (VideoRec v : videos.values()) if (v.album == a && visibleTo(v, r.user)) l.add(v);
        l.sort((x, y) -> x.videoNo != y.videoNo ? Integer.compare(x.videoNo, y.videoNo) : Long.compare(x.id, y.id));
        return l;
    }

    /** A publisher's videos, newest first; the publisher also sees those awaiting review. */
    private List<VideoRec> published(Req r) {
        long publisher = r.lng("publisher_id");
        List<VideoRec> l = new ArrayList<>();
        for (VideoRec v : videos.values()) {
            if (v.userId() == publisher && (isPublic(v) || (publisher == r.user.id && !v.deleted && !v.album.deleted))) l.add(v);
        }
        return newest(l);
    }

    /** The user's collected videos, last collected first. */
    private List<VideoRec> collected(Req r) {
        List<VideoRec> l = new ArrayList<>();
        for (VideoRec v : videos.values()) if (v.collectedBy.containsKey(r.user.id) && !v.deleted) l.add(v);
        l.sort((a, b) -> Long.compare(b.collectedBy.get(r.user.id), a.collectedBy.get(r.user.id)));
        return l;
    }

    private List<VideoRec> subscribed(Req r) {
        List<VideoRec> l = new ArrayList<>();
        for (VideoRec v : videos.values()) if (isPublic(v) && v.album.subscribers.containsKey(r.user.id)) l.add(v);
        return newest(l);
    }

    /** Name, album name, tab names or publisher's nickname containing the keyword. */
    private List<VideoRec> search(Req r) {
        String kw = r.str("keyword").trim().toLowerCase();
        List<VideoRec> l = new ArrayList<>();
        if (kw.isEmpty()) return l;
        for (VideoRec v : videos.values()) {
            if (!isPublic(v)) continue;
            StringBuilder text = new StringBuilder(v.name).append(' ').append(v.album.name).append(' ')
                    .append(st.user(v.userId()).nickname());
            for (String t : tabNames(v.tabs)) text.append(' ').append(t);
            if (text.toString().toLowerCase().contains(kw)) l.add(v);
        }
        return newest(l);
    }

    /** Videos awaiting review, oldest first (admins only). */
    private List<VideoRec> pending(Req r) {
        requireAdmin(r);
        List<VideoRec> l = new ArrayList<>();
        for (VideoRec v : videos.values()) if (!v.reviewed && !v.rejected && !v.deleted && !v.album.deleted) l.add(v);
        Collections.reverse(newest(l));
        return l;
    }

    private static int indexOf(List<VideoRec> l, long id) {
        for (int i = 0; i < l.size(); i++) if (l.get(i).id == id) return i;
        return -1;
    }

    private static String score(VideoRec v) {
        return String.valueOf(v.publishedAt);
    }

    /** One page after prev_id: {prev_id, prev_score, data}. */
    private JSONObject page(Req r, List<VideoRec> all) throws Exception {
        long prevId = r.lng("prev_id", 0);
        int from = prevId > 0 ? indexOf(all, prevId) + 1 : 0;
        if (prevId > 0 && from == 0) from = all.size();
        int to = Math.min(all.size(), from + PAGE);
        JSONArray data = new JSONArray();
        for (int i = from; i < to; i++) data.put(videoJson(all.get(i), r.user));
        boolean more = to < all.size();
        return obj("prev_id", more ? all.get(to - 1).id : -1L, "prev_score", more ? score(all.get(to - 1)) : "-1",
                "data", data);
    }

    private JSONObject loadIncludedVideoList(Req r) throws Exception {
        JSONObject res = page(r, included(r));
        res.put("video_album", albumJson(albumOrFail(r.lng("album_id")), r.user));
        return res;
    }

    /**
     * The player's list: around video_id (position = its index in data), else the page after
     * prev_id_down or before prev_id_up, else from the head.
     */
    private JSONObject playing(Req r, List<VideoRec> all) throws Exception {
        long videoId = r.lng("video_id", -1);
        long down = r.lng("prev_id_down", 0), up = r.lng("prev_id_up", 0);
        int from, to, position = 0;
        if (videoId > 0) {
            int at = Math.max(0, indexOf(all, videoId));
            from = Math.max(0, at - PLAY_UP);
            to = Math.min(all.size(), at + 1 + PLAY_DOWN);
            position = at - from;
        } else if (down > 0) {
            from = indexOf(all, down) + 1;
            if (from == 0) from = all.size();
            to = Math.min(all.size(), from + PLAY_DOWN);
        } else if (up > 0) {
            to = Math.max(0, indexOf(all, up));
            from = Math.max(0, to - PLAY_UP);
        } else {
            from = 0;
            to = Math.min(all.size(), PLAY_DOWN);
        }
        JSONArray data = new JSONArray();
        for (int i = from; i < to; i++) data.put(videoJson(all.get(i), r.user));
        boolean moreDown = to < all.size() && to > 0, moreUp = from > 0;
        return obj("prev_id_down", moreDown ? all.get(to - 1).id : -1L,
                "prev_score_down", moreDown ? score(all.get(to - 1)) : "-1",
                "prev_id_up", moreUp ? all.get(from).id : -1L,
                "prev_score_up", moreUp ? score(all.get(from)) : "-1",
                "position", position, "data", data);
    }

    // ---- album lists ----

    private JSONObject albumPage(Req r, List<AlbumRec> all) throws Exception {
        long prevId = r.lng("prev_id", 0);
        int from = 0;
        if (prevId > 0) {
            from = all.size();
            for (int i = 0; i < all.size(); i++) if (all.get(i).id == prevId) from = i + 1;
        }
        int to = Math.min(all.size(), from + PAGE);
        JSONArray data = new JSONArray();
        for (int i = from; i < to; i++) data.put(albumJson(all.get(i), r.user));
        boolean more = to < all.size();
        return obj("prev_id", more ? all.get(to - 1).id : -1L,
                "prev_score", more ? String.valueOf(all.get(to - 1).createdAt) : "-1", "data", data);
    }

    private static List<AlbumRec> newestAlbums(List<AlbumRec> l) {
        l.sort((a, b) -> a.createdAt != b.createdAt ? Long.compare(b.createdAt, a.createdAt) : Long.compare(b.id, a.id));
        return l;
    }

    /** An owner's albums; the owner also sees those awaiting review. */
    private JSONObject loadCreatedVideoAlbumList(Req r) throws Exception {
        long owner = r.lng("owner_id");
        List<AlbumRec> l = new ArrayList<>();
        for (AlbumRec a : albums.values()) {
            if (a.userId == owner && (isPublic(a) || (owner == r.user.id && !a.deleted))) l.add(a);
        }
        return albumPage(r, newestAlbums(l));
    }

    /** Subscribed albums, last subscribed first; deleted ones stay, marked deleted. */
    private JSONObject loadSubscribedVideoAlbumList(Req r) throws Exception {
        List<AlbumRec> l = new ArrayList<>();
        for (AlbumRec a : albums.values()) if (a.subscribers.containsKey(r.user.id)) l.add(a);
        l.sort((a, b) -> Long.compare(b.subscribers.get(r.user.id), a.subscribers.get(r.user.id)));
        return albumPage(r, l);
    }

    private JSONObject searchVideoAlbum(Req r) throws Exception {
        String kw = r.str("keyword").trim().toLowerCase();
        List<AlbumRec> l = new ArrayList<>();
        for (AlbumRec a : albums.values()) {
            String text = (a.name + " " + a.introduction + " " + st.user(a.userId).nickname()).toLowerCase();
            if (!kw.isEmpty() && isPublic(a) && text.contains(kw)) l.add(a);
        }
        return albumPage(r, newestAlbums(l));
    }

    private JSONObject loadPendingVideoAlbumList(Req r) throws Exception {
        requireAdmin(r);
        List<AlbumRec> l = new ArrayList<>();
        for (AlbumRec a : albums.values()) if (!a.reviewed && !a.rejected && !a.deleted) l.add(a);
        Collections.reverse(newestAlbums(l));
        return albumPage(r, l);
    }

    /** {"video_album": Album}; one not public only for its owner and admins. */
    private JSONObject loadVideoAlbumDetail(Req r) throws Exception {
        AlbumRec a = albumOrFail(r.lng("album_id"));
        if (!isPublic(a) && a.userId != r.user.id && !r.user.admin) throw fail(ERR_NO_ALBUM, "合集正在审核中");
        return obj("video_album", albumJson(a, r.user));
    }

    // ---- actions ----

    /** Keeps the report and counts a view of the video. */
    private JSONObject viewVideo(Req r) throws Exception {
        VideoRec v = videoOrFail(r.lng("video_id"));
        JSONObject view = State.copy(r.params);
        view.put("user_id", r.user.id);
        view.put("time", System.currentTimeMillis());
        views.add(view);
        v.viewCount++;
        return obj("video_id", v.id, "view_count", v.viewCount);
    }

    private JSONObject like(Req r, boolean like) throws Exception {
        VideoRec v = videoOrFail(r.lng("video_id"));
        if (!visibleTo(v, r.user)) throw fail(ERR_NO_VIDEO, "视频不存在或已删除");
        UserRec owner = st.user(v.userId());
        if (like) {
            if (!v.likedBy.add(r.user.id)) throw fail(BackendServer.ERR_STATE, "已经点过赞了");
            owner.info.put("received_like_count", owner.info.optInt("received_like_count") + 1);
            chat.interaction(r.user, owner.id, "赞了你的视频《" + v.name + "》", "收到新的点赞");
        } else {
            if (!v.likedBy.remove(r.user.id)) throw fail(BackendServer.ERR_STATE, "还没有点赞");
            owner.info.put("received_like_count", Math.max(0, owner.info.optInt("received_like_count") - 1));
        }
        return obj("video_id", v.id, "liked", like, "like_count", v.likedBy.size());
    }

    private JSONObject collect(Req r, boolean collect) throws Exception {
        VideoRec v = videoOrFail(r.lng("video_id"));
        if (!visibleTo(v, r.user)) throw fail(ERR_NO_VIDEO, "视频不存在或已删除");
        if (collect) {
            if (v.collectedBy.containsKey(r.user.id)) throw fail(BackendServer.ERR_STATE, "已经收藏过了");
            v.collectedBy.put(r.user.id, System.currentTimeMillis());
        } else {
            if (v.collectedBy.remove(r.user.id) == null) throw fail(BackendServer.ERR_STATE, "还没有收藏");
        }
        syncCounts(r.user);
        return obj("video_id", v.id, "collected", collect, "collect_count", v.collectedBy.size());
    }

    /**
     * A paid album costs its price from payment_balance (refused when short); the creator's share
     * goes to their frozen earnings. The answer's price is what was charged.
     */
    private JSONObject subscribeVideoAlbum(Req r) throws Exception {
        AlbumRec a = albumOrFail(r.lng("album_id"));
        if (!isPublic(a)) throw fail(ERR_NO_ALBUM, "合集正在审核中");
        if (a.userId == r.user.id) throw fail(BackendServer.ERR_STATE, "不能订阅自己的合集");
        if (a.subscribers.containsKey(r.user.id)) throw fail(BackendServer.ERR_STATE, "已经订阅过了");
        int price = a.paid ? a.price : 0;
        int balance = r.user.info.optInt("payment_balance");
        if (balance < price) throw fail(ERR_BALANCE, "回答币余额不足");
        if (price > 0) {
            r.user.info.put("payment_balance", balance - price);
            UserRec owner = st.user(a.userId);
            int share = price * CREATOR_SHARE_PERCENT / 100;
            for (String k : new String[]{"album_subscribe_earnings", "total_earnings", "frozen_earnings"}) {
                owner.info.put(k, owner.info.optInt(k) + share);
            }
        }
        a.subscribers.put(r.user.id, System.currentTimeMillis());
        syncCounts(r.user);
        return obj("album_id", a.id, "subscribed", true, "price", price,
                "payment_balance", r.user.info.optInt("payment_balance"));
    }

    /** No refund. */
    private JSONObject cancelSubscribeVideoAlbum(Req r) throws Exception {
        AlbumRec a = albums.get(r.lng("album_id"));
        if (a == null) throw fail(ERR_NO_ALBUM, "合集不存在");
        if (a.subscribers.remove(r.user.id) == null) throw fail(BackendServer.ERR_STATE, "还没有订阅");
        syncCounts(r.user);
        return obj("album_id", a.id, "subscribed", false);
    }

    private static String reason(Req r) {
        String reason = r.str("reason", "").trim();
        if (reason.isEmpty()) throw fail(BackendServer.ERR_PARAM, "请填写原因");
        return reason;
    }

    private JSONObject deleteVideo(Req r) throws Exception {
        VideoRec v = videoOrFail(r.lng("video_id"));
        if (v.userId() != r.user.id) throw fail(ERR_NOT_OWNER, "只能删除自己的视频");
        v.deleteReason = reason(r);
        v.deleted = true;
        syncCounts(r.user);
        return obj("video_id", v.id, "deleted", true);
    }

    /** Subscribers keep the album in their list, marked deleted; its videos go with it. */
    private JSONObject deleteVideoAlbum(Req r) throws Exception {
        AlbumRec a = albumOrFail(r.lng("album_id"));
        if (a.userId != r.user.id) throw fail(ERR_NOT_OWNER, "只能删除自己的合集");
        a.deleteReason = reason(r);
        a.deleted = true;
        syncCounts(r.user);
        return obj("album_id", a.id, "deleted", true);
    }

    /** approved, or rejected with a reason; the publisher gets a notification. */
    private JSONObject reviewVideo(Req r) throws Exception {
        requireAdmin(r);
        VideoRec v = videoOrFail(r.lng("video_id"));
        if (v.reviewed || v.rejected) throw fail(BackendServer.ERR_STATE, "该视频已审核");
        boolean approved = r.bool("approved");
        if (approved) v.reviewed = true;
        else {
            v.reviewReason = reason(r);
            v.rejected = true;
        }
        chat.addSystemMessage(v.userId(), ChatState.TYPE_NOTIFICATION, -1, approved ? "视频审核通过" : "视频审核未通过",
                "你的视频《" + v.name + "》" + (approved ? "已通过审核。" : "未通过审核：" + v.reviewReason), "", null);
        return obj("video_id", v.id, "approved", approved);
    }

    private JSONObject reviewVideoAlbum(Req r) throws Exception {
        requireAdmin(r);
        AlbumRec a = albumOrFail(r.lng("album_id"));
        if (a.reviewed || a.rejected) throw fail(BackendServer.ERR_STATE, "该合集已审核");
        boolean approved = r.bool("approved");
        if (approved) a.reviewed = true;
        else {
            a.reviewReason = reason(r);
            a.rejected = true;
        }
        chat.addSystemMessage(a.userId, ChatState.TYPE_NOTIFICATION, -1, approved ? "合集审核通过" : "合集审核未通过",
                "你的合集《" + a.name + "》" + (approved ? "已通过审核。" : "未通过审核：" + a.reviewReason), "", null);
        return obj("album_id", a.id, "approved", approved);
    }

    // ---- rules and types (seed "video_types", "rules") ----

    private JSONObject loadVideoTypeList(Req r) throws Exception {
        return obj("data", new JSONArray(st.list("video_types").toString()));
    }

    private JSONObject getVideoPublishRules(Req r) {
        JSONObject p = st.section("rules").optJSONObject("video_publish_rules");
        return p == null ? obj("website", "", "rules", "") : State.copy(p);
    }

    private JSONObject getVideoEarningRules(Req r) {
        return obj("rules", st.section("rules").optString("video_earning_rules"));
    }

    private JSONObject getVideoMembershipTerms(Req r) throws Exception {
        JSONArray terms = st.section("rules").optJSONArray("video_membership_terms");
        return obj("terms", terms == null ? new JSONArray() : new JSONArray(terms.toString()));
    }

    /** An admin hands in a post (title, column, tabs as a JSON array text, content) to publish later. */
    private JSONObject sourceArticleMaterial(Req r) throws Exception {
        requireAdmin(r);
        String title = r.str("title").trim(), content = r.str("content").trim();
        if (title.isEmpty() || content.isEmpty()) throw fail(BackendServer.ERR_PARAM, "标题和内容不能为空");
        JSONArray tabs;
        try {
            tabs = new JSONArray(r.str("tabs", "[]"));
        } catch (Exception e) {
            throw fail(BackendServer.ERR_PARAM, "参数tabs格式错误");
        }
        JSONObject m = obj("material_id", nextMaterialId++, "user_id", r.user.id, "title", title,
                "column_id", r.integer("column_id"), "column_name", r.str("column_name", ""), "tabs", tabs,
                "content", content, "time", System.currentTimeMillis());
        articleMaterials.add(m);
        return obj("material_id", m.optLong("material_id"));
    }

    // ---- JSON ----

    private List<String> tabNames(List<Integer> ids) {
        List<String> names = new ArrayList<>();
        JSONArray cats = st.list("tab_cats");
        for (int id : ids) {
            for (int i = 0; i < cats.length(); i++) {
                JSONArray tabs = cats.optJSONObject(i).optJSONArray("tab_list");
                for (int k = 0; tabs != null && k < tabs.length(); k++) {
                    if (tabs.optJSONObject(k).optInt("tab_id") == id) names.add(tabs.optJSONObject(k).optString("tab_name"));
                }
            }
        }
        return names;
    }

    /** The app's Video JSON as the viewer sees it. */
    public JSONObject videoJson(VideoRec v, UserRec viewer) throws Exception {
        UserRec owner = st.user(v.userId());
        ChatState.GroupRec g = chat.group(v.groupId);
        return obj("video_id", v.id, "video_score", score(v), "video_name", v.name, "video_no", v.videoNo,
                "tabs", new JSONArray(tabNames(v.tabs)), "file_id", v.fileId, "play_sign", v.playSign,
                "cover_url", v.coverUrl, "display_url", v.displayUrl, "width", v.width, "height", v.height,
                "allowed_time", v.allowedTime, "album_id", v.album.id, "album_name", v.album.name,
                "album_paid", v.album.paid, "album_subscribed", v.album.subscribers.containsKey(viewer.id),
                "membership_expired", viewer.info.optBoolean("video_expired", true),
                "user_id", owner.id, "nickname", owner.nickname(), "face_url", owner.info.optString("face_url"),
                "publish_time", ChatState.timeStr(v.publishedAt), "group_id", v.groupId,
                "msg_count", g == null ? 0 : chat.articleGroupJson(g, viewer.id).optInt("msg_count"),
                "like_count", v.likedBy.size(), "collect_count", v.collectedBy.size(), "view_count", v.viewCount,
                "liked", v.likedBy.contains(viewer.id), "collected", v.collectedBy.containsKey(viewer.id),
                "reviewed", v.reviewed, "review_authorized", viewer.admin && !v.reviewed && !v.rejected);
    }

    /** The app's VideoAlbum JSON as the viewer sees it; counts add up the videos the viewer sees. */
    public JSONObject albumJson(AlbumRec a, UserRec viewer) throws Exception {
        UserRec owner = st.user(a.userId);
        int count = 0, views = 0, likes = 0, collects = 0;
        for (VideoRec v : videos.values()) {
            if (v.album != a || !visibleTo(v, viewer)) continue;
            count++;
            views += v.viewCount;
            likes += v.likedBy.size();
            collects += v.collectedBy.size();
        }
        return obj("album_id", a.id, "album_name", a.name, "introduction", a.introduction, "cover_url", a.coverUrl,
                "video_count", count, "user_id", owner.id, "nickname", owner.nickname(),
                "face_url", owner.info.optString("face_url"), "create_time", ChatState.fullTime(a.createdAt),
                "paid", a.paid, "price", a.price, "subscribed", a.subscribers.containsKey(viewer.id),
                "reviewed", a.reviewed, "deleted", a.deleted, "view_count", views, "like_count", likes,
                "collect_count", collects, "subscribe_count", a.subscribers.size());
    }

    /** The user's video counts in info (what refresh_self_info reports). */
    private void syncCounts(UserRec u) throws Exception {
        int videoCount = 0, collectCount = 0, albumCount = 0, subscribeCount = 0;
        for (VideoRec v : videos.values()) {
            if (v.userId() == u.id && !v.deleted && !v.album.deleted) videoCount++;
            if (v.collectedBy.containsKey(u.id)) collectCount++;
        }
        for (AlbumRec a : albums.values()) {
            if (a.userId == u.id && !a.deleted) albumCount++;
            if (a.subscribers.containsKey(u.id)) subscribeCount++;
        }
        u.info.put("video_count", videoCount);
        u.info.put("video_collect_count", collectCount);
        u.info.put("album_count", albumCount);
        u.info.put("album_subscribe_count", subscribeCount);
    }
}
