package com.torvevio.cheba.malak.app.zrikaphone;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download (KEY, PATH) in a cache file that is not the current one
 * (AUDIO_CACHE_FILENAME) and saves that file, off the main thread. It reports SAVED, CANCELLED or
 * ERROR as local broadcasts that carry the request's extras (KEY, PATH, AUTOPLAY,
 * AUTOPLAY_INTENT and the downloader's). Like AudioCacheSaver, whose foreground notification it
 * shows while it works, it is started with startForegroundService.
 */
public class AudioCacheUpdater extends AudioCacheSaver {

    @Override
    protected void onHandleIntent(Intent intent) {
        String action = "com.torvevio.cheba.malak.app.zrikaphone.AudioCacheUpdater.broadcast.ERROR";
        if ("com.torvevio.cheba.malak.app.zrikaphone.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            String filename = intent.getStringExtra("com.torvevio.cheba.malak.app.zrikaphone.extra.AUDIO_CACHE_FILENAME");
            String key = intent.getStringExtra("com.torvevio.cheba.malak.app.zrikaphone.extra.KEY");
            String path = intent.getStringExtra("com.torvevio.cheba.malak.app.zrikaphone.extra.PATH");
            if (filename != null && filename.length() > 0 && key != null && key.length() > 0 && path != null) {
                Cancellable task = new CancellationFlag();
                try {
                    // The file's map in memory if one is registered, else the file as saved, else
                    // a new map.
                    AudioCacheMap cache = AudioCacheService.getCache(filename);
                    if (cache == null) {
                        cache = new AudioCacheMap(null);
                        try {
                            cache.load(this, filename, task);
                        } catch (FileNotFoundException e) {
                            // a first entry for this file
                        }
                    }
                    cache.setPath(key, path);
                    cache.setPinned(key, true);
                    cache.setState(key, CacheItem.CacheState.DOWNLOADED);
                    cache.save(this, filename, task);
                    if (task.isCancelled()) {
                        action = "com.torvevio.cheba.malak.app.zrikaphone.AudioCacheUpdater.broadcast.CANCELLED";
                    } else {
                        action = "com.torvevio.cheba.malak.app.zrikaphone.AudioCacheUpdater.broadcast.SAVED";
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        Intent evt = new Intent();
        evt.setAction(action);
        evt.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent.getExtras() != null) {
            evt.putExtras(intent.getExtras());
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(evt);
        stopForeground(true);
    }
}
