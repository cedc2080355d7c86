package com.torvevio.cheba.malak.app.zrikaphone;

/**
 * The download cache's record of one track: where its downloaded copy lives, what the cache or
 * the player is doing with it, whether the copy is kept, and the resume position in milliseconds.
 */
public class CacheItem {

    public enum CacheState {
        NONE,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR,
        READY,
        PLAYING,
        STREAMING,
        PAUSED,
        STOPPED
    }

    /**
     * "" while no downloaded copy is recorded.
     */
    public String path = "";
    public CacheState state = CacheState.NONE;
    public boolean pinned;
    public int progress;

    /**
     * A fresh item with nothing recorded, handed out for tracks the cache does not know.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
