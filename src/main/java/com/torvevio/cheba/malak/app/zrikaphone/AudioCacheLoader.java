package com.torvevio.cheba.malak.app.zrikaphone;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads a cache file off the main thread into a new map, registers that map under the file's name
 * with AudioCacheService.registerCache and reports LOADED, FILE_NOT_FOUND, CANCELLED or ERROR as
 * local broadcasts that carry the request's extras (FILENAME, MERGE_AND_DELETE).
 */
public class AudioCacheLoader extends IntentService {
    private Cancellable currentTask;
    private LocalBroadcastManager broadcastManager;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A load still running on the worker thread stops early and reports CANCELLED.
        if (currentTask != null) {
            currentTask.cancel();
            currentTask = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.torvevio.cheba.malak.app.zrikaphone.extra.FILENAME");
        String action = "com.torvevio.cheba.malak.app.zrikaphone.AudioCacheLoader.broadcast.ERROR";
        if (filename != null && filename.length() > 0) {
            Cancellable task = new CancellationFlag();
            currentTask = task;
            try {
                AudioCacheMap cache = new AudioCacheMap(null);
                cache.load(this, filename, task);
                if (task.isCancelled()) {
                    action = "com.torvevio.cheba.malak.app.zrikaphone.AudioCacheLoader.broadcast.CANCELLED";
                } else {
                    // Registered before LOADED goes out: the receiver finds the map by name.
                    AudioCacheService.registerCache(filename, cache);
                    action = "com.torvevio.cheba.malak.app.zrikaphone.AudioCacheLoader.broadcast.LOADED";
                }
            } catch (FileNotFoundException e) {
                action = "com.torvevio.cheba.malak.app.zrikaphone.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent evt = new Intent();
        evt.setAction(action);
        evt.addCategory(Intent.CATEGORY_DEFAULT);
        evt.putExtras(intent.getExtras());
        broadcastManager.sendBroadcast(evt);
    }
}
