package com.torvevio.cheba.malak.app.zrikaphone;

/**
 * The download cache as its users see it.
 */
public interface AudioCacheApi {

    /**
     * Told of every state change of a cache entry.
     */
    interface StatusListener {
        void setStatus(String fromUri, CacheItem.CacheState state);
    }
}
