package com.torvevio.cheba.malak.app.zrikaphone;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download (KEY, PATH) in a cache file that is not the current one
 * (AUDIO_CACHE_FILENAME) and saves that file, off the main thread. It reports SAVED, CANCELLED or
 * ERROR as local broadcasts that carry the request's extras (KEY, PATH, AUTOPLAY,
 * AUTOPLAY_INTENT and the downloader's).
 */
public class AudioCacheUpdater extends IntentService {
    private Cancellable currentTask;
    private LocalBroadcastManager broadcastManager;
    private boolean isForeground;
    private static int notificationId = R.id.audio_cache_update_notification;
    private static String channelId = "audio_cache";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);

        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // On O and later the channel must exist before startForeground posts its notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(channelId,
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            manager.createNotificationChannel(channel);
        }
    }

    @Override
    public void onDestroy() {
        if (currentTask != null) {
            currentTask.cancel();
            currentTask = null;
        }
        if (isForeground) {
            stopForeground(true);
            isForeground = false;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String action = "com.torvevio.cheba.malak.app.zrikaphone.AudioCacheUpdater.broadcast.ERROR";
        if ("com.torvevio.cheba.malak.app.zrikaphone.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            String filename = intent.getStringExtra("com.torvevio.cheba.malak.app.zrikaphone.extra.AUDIO_CACHE_FILENAME");
            String key = intent.getStringExtra("com.torvevio.cheba.malak.app.zrikaphone.extra.KEY");
            String path = intent.getStringExtra("com.torvevio.cheba.malak.app.zrikaphone.extra.PATH");
            if (filename != null && filename.length() > 0 && key != null && key.length() > 0 && path != null) {
                Cancellable task = new CancellationFlag();
                currentTask = task;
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
        broadcastManager.sendBroadcast(evt);
        if (isForeground) {
            stopForeground(true);
            isForeground = false;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // Started with startForegroundService: on O and later it must go foreground promptly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Notification notif = new NotificationCompat.Builder(getApplicationContext(), channelId)
                        .setContentTitle(getString(R.string.audio_notification_saving))
                        .setContentText("")
                        .setCategory(Notification.CATEGORY_SERVICE)
                        .setSmallIcon(R.drawable.ic_save_white_24dp)
                        .setShowWhen(false)
                        .build();
                isForeground = true;
                startForeground(notificationId, notif);
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
