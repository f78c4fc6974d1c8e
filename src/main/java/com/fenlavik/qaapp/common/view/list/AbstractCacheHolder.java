/*
 * ViewHolder base that keeps a per-holder map of string values by name, so a bind can tell whether
 * a value differs from the last one cached. The three-argument cache stores the value and calls
 * the listener only when it has changed. The two-argument form stores the value without comparing
 * or notifying.
 */
package com.fenlavik.qaapp.common.view.list;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import java.util.HashMap;
import java.util.Map;

/**
 * 附带缓存的holder,若缓存有变动则触发监听器
 */
public abstract class AbstractCacheHolder extends RecyclerView.ViewHolder{
    protected Map<String, String> mCache = new HashMap<>();

    public AbstractCacheHolder(View view) {
        super(view);
    }

    public void cache(String cacheName, String cacheValue, IOnCacheUpdatedListener listener) {
        synchronized (this) {
            boolean changed;
            String cache = mCache.get(cacheName);
            // Null over null, or over a missing entry, counts as unchanged; null over an old value
            // counts as changed; otherwise equals decides. E.g. caching "a" twice notifies only on
            // the first call.
            if ((cacheValue == null) && (cache == null)) {
                changed = false;
            }
            else if (cacheValue == null) {
                changed = true;
            } else {
                changed = !cacheValue.equals(cache);
            }
            mCache.put(cacheName, cacheValue);
            if (changed&&(listener!=null)) {
                listener.onCacheUpdated(cacheValue);
            }
        }
    }

    protected String getCache(String cacheName) {
        return mCache.get(cacheName);
    }

    protected synchronized void cache(String cacheName, String cacheValue) {
        mCache.put(cacheName, cacheValue);
    }

    public interface IOnCacheUpdatedListener {
        void onCacheUpdated(String cacheValue);
    }
}
