package standin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import standin.BackendServer.Req;
import standin.ChatState.GroupRec;
import standin.State.UserRec;

import static standin.BackendServer.fail;
import static standin.BackendServer.obj;

/**
 * SearchProvider's paths (/search/...): the keywords searched, counted from the seed's
 * "search_keywords" ({keyword, count}) and every record_search_keyword; the most searched ones;
 * and suggestions for a typed prefix from those keywords, post titles, expert nicknames and tabs.
 * The result pages themselves are the providers' search paths (chat, video, commerce).
 */
public final class SearchPaths {
    static final int MOST_SEARCHED = 10;
    static final int SUGGESTIONS = 10;

    private final State st;
    private final ChatState chat;
    /** keyword -> times searched, in the order first searched. */
    private final Map<String, Integer> counts = new LinkedHashMap<>();

    private SearchPaths(ChatState chat) {
        this.st = chat.st;
        this.chat = chat;
        JSONArray seeded = st.list("search_keywords");
        for (int i = 0; i < seeded.length(); i++) {
            JSONObject k = seeded.optJSONObject(i);
            counts.put(k.optString("keyword"), k.optInt("count", 1));
        }
    }

    static SearchPaths register(BackendServer s) {
        SearchPaths p = new SearchPaths(s.chat);
        s.auth("/search/load_most_searched_keyword_list", r -> obj("data", new JSONArray(p.mostSearched())));
        s.auth("/search/load_prefix_keyword_list", p::loadPrefixKeywordList);
        s.auth("/search/record_search_keyword", p::recordSearchKeyword);
        return p;
    }

    /** How often the keyword was searched (tests read this). */
    public int timesSearched(String keyword) {
        synchronized (st) {
            return counts.getOrDefault(keyword, 0);
        }
    }

    /** Keywords by times searched, most first (first searched first on a tie). */
    private List<String> mostSearched() {
        List<String> l = new ArrayList<>(counts.keySet());
        l.sort((a, b) -> counts.get(b) - counts.get(a));
        return l.subList(0, Math.min(MOST_SEARCHED, l.size()));
    }

    private JSONObject loadPrefixKeywordList(Req r) {
        String prefix = r.str("prefix").trim().toLowerCase(Locale.ROOT);
        if (prefix.isEmpty()) throw fail(BackendServer.ERR_PARAM, "请输入关键词");
        List<String> candidates = new ArrayList<>(counts.keySet());
        candidates.sort((a, b) -> counts.get(b) - counts.get(a));
        for (GroupRec g : chat.groups.values()) {
            if (g.type == ChatState.TYPE_ARTICLE_GROUP && !g.deleted) candidates.add(g.title);
        }
        for (UserRec u : st.experts()) candidates.add(u.nickname());
        JSONArray cats = st.list("tab_cats");
        for (int i = 0; i < cats.length(); i++) {
            JSONArray tabs = cats.optJSONObject(i).optJSONArray("tab_list");
            for (int k = 0; tabs != null && k < tabs.length(); k++) candidates.add(tabs.optJSONObject(k).optString("tab_name"));
        }
        Set<String> hits = new LinkedHashSet<>();
        for (String c : candidates) {
            if (hits.size() < SUGGESTIONS && c.toLowerCase(Locale.ROOT).startsWith(prefix)) hits.add(c);
        }
        return obj("data", new JSONArray(hits));
    }

    private JSONObject recordSearchKeyword(Req r) {
        String keyword = r.str("keyword").trim();
        if (keyword.isEmpty()) throw fail(BackendServer.ERR_PARAM, "请输入关键词");
        counts.merge(keyword, 1, Integer::sum);
        return obj("keyword", keyword, "count", counts.get(keyword));
    }
}
