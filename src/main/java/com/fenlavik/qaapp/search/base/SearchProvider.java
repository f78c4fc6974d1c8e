/*
 * Builds and sends the search-related HTTP requests through one shared instance. Each method
 * creates a new AuthHttpRequest for the calling activity, calls addDefaultUser, sets a search
 * endpoint path and its parameters, hands over the caller's callback and executes it. The provider
 * keeps no request state, so its methods can be called in any order; since they return nothing,
 * the callback is the only route for a response.
 */
package com.fenlavik.qaapp.search.base;

import com.fenlavik.qaapp.common.IActivity;
import com.fenlavik.qaapp.http.AuthHttpRequest;
import com.fenlavik.qaapp.http.IHttpCallBack;

public class SearchProvider {

    private static SearchProvider mInstance;

    /**
     * Lazily creates the single instance; the second null check inside the lock stops two threads
     * that both passed the first check from each creating one.
     */
    public static SearchProvider getInstance() {
        if (mInstance == null) {
            synchronized (SearchProvider.class) {
                if (mInstance == null) {
                    mInstance = new SearchProvider();
                }
            }
        }
        return mInstance;
    }


    public void loadMostSearchedKeywordList(IActivity iActivity, long userId, IHttpCallBack callBack) {
        new AuthHttpRequest(iActivity).addDefaultUser
                ().url("/search/load_most_searched_keyword_list").params("user_id", userId)
                .callback(callBack).execute();
    }

    public void loadPrefixKeywordList(IActivity iActivity, long userId, String prefix,
                                      IHttpCallBack callBack) {
        new AuthHttpRequest(iActivity).addDefaultUser()
                .url("/search/load_prefix_keyword_list").params("user_id", userId,
                "prefix",
                prefix
        ).callback(callBack).execute();

    }

    /**
     * Unlike the two load calls, this one sends only the keyword parameter, with no user_id.
     */
    public void recordSearchKeyword(IActivity iActivity, String keyWord, IHttpCallBack callBack) {
        new AuthHttpRequest(iActivity).addDefaultUser()
                .url("/search/record_search_keyword")
                .params("keyword", keyWord)
                .callback(callBack).execute();

    }
}
