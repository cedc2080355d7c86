/*
 * Saves audio caches on IntentService's background worker, one queued request at a time.
 * onStartCommand runs first on the main thread: on Android O and later it puts the service in the
 * foreground with a notification, and a cancel action flags the running save and stops the service
 * instead of being queued. Each queued request names a file, whose cache is saved with a
 * cancellation flag. The result goes out as a local broadcast (SAVED, CANCELLED or ERROR) that
 * carries the request's extras.
 */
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

import java.io.IOException;

public class AudioCacheSaver extends IntentService {
    /**
     * Volatile because the worker thread sets it while the main thread reads it in onStartCommand
     * and onDestroy; it keeps the latest save's flag even after that save ends.
     */
    private volatile Cancellable currentTask;
    private LocalBroadcastManager broadcastManager;
    /**
     * True only between startForeground on Android O and later and the next stopForeground, so
     * neither exit path stops the foreground twice.
     */
    private boolean isForeground;
    private static int notificationId = R.id.audio_cache_save_notification;
    private static String channelId = "audio_cache";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);

        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O, the same versions on which
        // onStartCommand calls startForeground.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel mAudioChannel = new NotificationChannel(channelId,
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            // Hidden on the lock screen and, with low importance, no badge, lights or vibration,
            // the saving notice stays quiet.
            mAudioChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            mAudioChannel.setShowBadge(false);
            mAudioChannel.enableLights(false);
            mAudioChannel.enableVibration(false);
            manager.createNotificationChannel(mAudioChannel);
        }
    }

    @Override
    public void onDestroy() {
        // Cancelling lets a save still running on the worker see the flag through its own local
        // reference, even though the field is cleared next.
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
        String id = intent.getStringExtra("com.torvevio.cheba.malak.app.zrikaphone.extra.FILENAME");
        AudioCacheMap cache = AudioCacheService.getCache(id);
        boolean success = false;
        // A missing or empty name, or no cache for it, skips the save and ends in the ERROR
        // broadcast below.
        if (cache != null && id != null && id.length() > 0) {
            try {
                // onDestroy may clear the field meanwhile, so the worker keeps its own reference.
                final Cancellable task = currentTask = new CancellationFlag();
                // Passing the flag lets a cancel from onStartCommand or onDestroy reach the save;
                // the outcome is then read back from the flag.
                cache.save(this, id, task);
                // Report whether the save ran to completion or was cancelled
                Intent evt;
                if (task.isCancelled()) {
                    evt = new Intent();
                    evt.setAction("com.torvevio.cheba.malak.app.zrikaphone.AudioCacheSaver.broadcast.CANCELLED");
                    evt.addCategory(Intent.CATEGORY_DEFAULT);
                    if (intent != null) {
                        evt.putExtras(intent.getExtras());
                    }
                    broadcastManager.sendBroadcast(evt);
                } else {
                    evt = new Intent();
                    evt.setAction("com.torvevio.cheba.malak.app.zrikaphone.AudioCacheSaver.broadcast.SAVED");
                    evt.addCategory(Intent.CATEGORY_DEFAULT);
                    if (intent != null) {
                        evt.putExtras(intent.getExtras());
                    }
                    broadcastManager.sendBroadcast(evt);
                }
                // Both SAVED and CANCELLED count as success, so only a failed guard or an
                // IOException sends ERROR.
                success = true;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (!success) {
            Intent evt = new Intent();
            evt.setAction("com.torvevio.cheba.malak.app.zrikaphone.AudioCacheSaver.broadcast.ERROR");
            evt.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null) {
                evt.putExtras(intent.getExtras());
            }
            broadcastManager.sendBroadcast(evt);
        }
        // The foreground notice is dropped after each request, whatever its outcome.
        if (isForeground) {
            stopForeground(true);
            isForeground = false;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // A service started for the foreground on Android O and later must call
            // startForeground promptly, so it happens here on the main thread before queueing.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Notification notif = new NotificationCompat.Builder(getApplicationContext(),channelId)
                        .setContentTitle(getString(R.string.audio_notification_saving))
                        .setContentText("")
                        .setCategory(Notification.CATEGORY_SERVICE)
                        .setSmallIcon(R.drawable.ic_save_white_24dp)
                        .setShowWhen(false)
                        .build();
                isForeground = true;
                startForeground(notificationId, notif);
            }

            String action = intent.getAction();
            // Cancel is handled here because the worker is busy with the save it must stop.
            if (action != null && action.equals("com.torvevio.cheba.malak.app.zrikaphone.AudioCacheSaver.action.CANCEL")) {
                if (currentTask != null) {
                    currentTask.cancel();
                }
                stopForeground(true);
                isForeground = false;
                stopSelf();
                // Not queued: onHandleIntent has nothing to save for it.
                return START_NOT_STICKY;
            }
        }
        // Every other intent joins IntentService's queue and later reaches onHandleIntent on the
        // worker.
        return super.onStartCommand(intent, flags, startId);
    }


}
