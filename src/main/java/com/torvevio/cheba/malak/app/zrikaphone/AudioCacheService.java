/*
 * Keeps an audio download cache for one current cache file and drives the background services that
 * load, save, download into and update those files. Requests arrive as start intents or through
 * the AudioCacheApi methods. The work goes to AudioCacheLoader, AudioCacheSaver, FileDownloader
 * and AudioCacheUpdater, whose results come back as local broadcasts to four inner receivers;
 * these update the current map and re-announce the results as AudioCache broadcasts. Maps are
 * shared through a static registry keyed by file name, and the in-flight file names and timestamps
 * decide which results still count and whether a save is needed. A counter of active downloads
 * keeps the service in the foreground with a progress notification until the last download ends,
 * when changes are saved.
 */
package com.torvevio.cheba.malak.app.zrikaphone;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheApi
{
	/**
	 * Name of the cache file whose map is in cache, empty until selectFile sets it. It is stamped
	 * on every download request, and SAVE_CACHE and LOAD_CACHE fall back to it when they name no
	 * file.
	 */
	String currentFile = "";
	/**
	 * File to load once the save in flight reports back. The saver receiver loads and clears it,
	 * and loadFile clears it when that file is loaded directly.
	 */
	private String pendingFile = "";
	/**
	 * File whose load is in flight, or empty. loadFile drops a second request for it, and the
	 * loader's cancel and error results count only when they name it.
	 */
	private String loadingFile;
	/**
	 * Acts as the last-modified time of the map content: it is moved on each status change, after
	 * a load and after a merge, and hasNewChanges compares it with lastSaveTime.
	 */
	private long lastLoadTime;
	/**
	 * File whose save is in flight, or empty. save will not launch a second save of this name, and
	 * saver results count only when they name it.
	 */
	private String savingFile;
	/**
	 * Start time of the last save confirmed by SAVED, not its finish time.
	 */
	private long lastSaveTime;
	/**
	 * Taken when a save is launched and copied into lastSaveTime when that save is confirmed.
	 */
	private long saveStartTime;
	
	/**
	 * Created and registered in onCreate, unregistered and set to null in onDestroy, so a non-null
	 * field means the receiver is registered.
	 */
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	private FileDownloaderReceiver downloaderReceiver;
	
	/**
	 * Outside listener that statusListener forwards every status change to; nothing is forwarded
	 * while it is null.
	 */
	private AudioCacheApi.StatusListener listener;
	
	/**
	 * Maps by cache file name. The field is static, so every instance shares it and it outlives
	 * the service within the process; registerCache creates it and getCache reads it.
	 * ConcurrentHashMap rejects null values, which is why registerCache removes the entry instead
	 * of storing a null map.
	 */
	private static Map<String, AudioCacheMap> caches;

	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;
	/**
	 * Downloads holding the foreground notification: each startDownload for an untracked uri adds
	 * one, and each end releases one, with a floor at zero.
	 */
	private int activeDownloads;
	/**
	 * URIs with a download in flight. The set is null rather than empty, so every reader checks
	 * for null first.
	 */
	private Set<String> downloadingFiles;

	/**
	 * Handles the map's delete results: a success is announced as DELETED with the source uri and
	 * file path, a failure as ERROR with a formatted message.
	 */
	private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
		@Override
		public final void onDelete(String fromUri, String toPath, boolean result) {
			if (result) {
				broadcastDeleted(fromUri, toPath);
			} else {
				broadcastFailure(fromUri, getString(R.string.unable_to_delete_file, toPath));
			}
		}
	};
	
	/**
	 * Built at construction with deleteListener, which Java initializes earlier because fields
	 * initialize in declaration order. statusListener is declared further down, so it is still
	 * null here, and onCreate attaches it.
	 */
	AudioCacheMap cache = new AudioCacheMap(this.deleteListener);

	/**
	 * Local broadcasts stay inside this app's process. The field is set in onCreate, so no
	 * broadcast helper can work before that.
	 */
	LocalBroadcastManager broadcastManager;

	/**
	 * A null or empty name is ignored; a null map removes the entry for that name, and any other
	 * map replaces it.
	 */
	public static void registerCache(String name, AudioCacheMap cache) {
		if (name != null && name.length() > 0) {
			if (AudioCacheService.caches == null) {
				AudioCacheService.caches = new ConcurrentHashMap<String, AudioCacheMap>();
			}
			if (AudioCacheService.caches != null) {
				if (cache != null) {
					AudioCacheService.caches.put(name, cache);
				} else {
					AudioCacheService.caches.remove(name);
				}
			}
		}
	}
	
	/**
	 * Reads the flag that markNotFound stores under "notfound_" plus the name in this service's
	 * private preferences. An empty name, a missing flag or missing preferences give false.
	 */
	static boolean isNotFound(Context context, String name) {
		if (name.length() > 0) {
			SharedPreferences sharedPreferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (sharedPreferences != null) {
				return sharedPreferences.getBoolean("notfound_" + name, false);
			}
		}
		return false;
	}

	/**
	 * Sets the flag that isNotFound reads. apply updates the in-memory preferences at once and
	 * writes to disk in the background. No method here clears the flag.
	 */
	private static void markNotFound(Context context, String name) {
		if (name != null && name.length() > 0) {
			SharedPreferences sharedPreferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (sharedPreferences != null) {
				SharedPreferences.Editor editor = sharedPreferences.edit();
				if (editor != null) {
					editor.putBoolean("notfound_" + name, true);
					editor.apply();
				}
			}
		}
	}

	// true when the cache changed after the last successful save
	private boolean hasNewChanges() {
		// lastLoadTime is also moved by every status change, by loads and by merges, so it acts as
		// a last-modified time; the map's own lastChangeTime covers pins and resume positions.
		// Equal times count as unchanged.
		return Math.max(lastLoadTime, cache != null ? cache.lastChangeTime : 0) > lastSaveTime;
	}
	
	/**
	 * Saves only when hasNewChanges finds edits newer than the last confirmed save. For example,
	 * lastLoadTime 5000, map lastChangeTime 6000 and lastSaveTime 5500 give 6000 > 5500, so a save
	 * starts.
	 */
	private void saveIfChanged() {
		if (hasNewChanges()) {
			save(this.currentFile, this.cache);
		}
	}
	
	/**
	 * Starts AudioCacheSaver as a foreground service for the named file. A request for the file
	 * already being saved is dropped, while a different name replaces savingFile, so the saver
	 * receiver matches only the latest launched save. The map is first stored in the static
	 * registry under that name, where getCache finds it.
	 */
	private void save(String filename, AudioCacheMap cache) {
		if (filename != null && filename.length() > 0 && cache != null) {
			
			if (!filename.equals(savingFile)) {
				
				Intent intent = new Intent(this, AudioCacheSaver.class);
				
				AudioCacheService.registerCache(filename, cache);
				
				intent.putExtra("com.torvevio.cheba.malak.app.zrikaphone.extra.FILENAME", filename);
				savingFile = filename;
				saveStartTime = System.currentTimeMillis();
				ContextCompat.startForegroundService(this, intent);

			}
			
		}
	}

	/**
	 * Returns null for a null or empty name, before any registration, or when no map is stored
	 * under the name.
	 */
	public static AudioCacheMap getCache(String filename) {
		if (filename != null && filename.length() > 0 && caches != null) {
			return AudioCacheService.caches.get(filename);
		}
		return null;
	}
	
	/**
	 * Announces a finished download with its source uri and local path. It is sent directly for
	 * current-file downloads and from the updater receiver for downloads forwarded to another
	 * file.
	 */
	final void broadcastDownloaded(String fromUri, String toPath) {

		Intent intent = new Intent();
		intent.setAction("com.torvevio.cheba.malak.app.zrikaphone.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.torvevio.cheba.malak.app.zrikaphone.extra.FROM_URI", fromUri);
		intent.putExtra("com.torvevio.cheba.malak.app.zrikaphone.extra.TO_PATH", toPath);

		broadcastManager.sendBroadcast(intent);

	}

	final void broadcastCancelled(String filename) {

		Intent intent = new Intent();
		intent.setAction("com.torvevio.cheba.malak.app.zrikaphone.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.torvevio.cheba.malak.app.zrikaphone.extra.FILENAME", filename);

		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastLoaded(String filename) {

		Intent intent = new Intent();
		intent.setAction("com.torvevio.cheba.malak.app.zrikaphone.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.torvevio.cheba.malak.app.zrikaphone.extra.FILENAME", filename);

		broadcastManager.sendBroadcast(intent);

	}

	/**
	 * Generic failure: the ERROR action with an empty FILE and no ERROR_MESSAGE, so receivers
	 * cannot tell which item failed. broadcastFailure sends the same action with both.
	 */
	final void broadcastError() {
		Intent intent = new Intent();
		intent.setAction("com.torvevio.cheba.malak.app.zrikaphone.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.torvevio.cheba.malak.app.zrikaphone.extra.FILE", "");
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastFailure(String fromUri, String errorMessage) {
		Intent intent = new Intent();
		intent.setAction("com.torvevio.cheba.malak.app.zrikaphone.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.torvevio.cheba.malak.app.zrikaphone.extra.ERROR_MESSAGE", errorMessage);
		intent.putExtra("com.torvevio.cheba.malak.app.zrikaphone.extra.FILE", fromUri);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastDeleted(String fromUri, String toPath) {

		Intent intent = new Intent();
		intent.setAction("com.torvevio.cheba.malak.app.zrikaphone.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.torvevio.cheba.malak.app.zrikaphone.extra.FROM_URI", fromUri);
		intent.putExtra("com.torvevio.cheba.malak.app.zrikaphone.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(intent);

	}
	
	/**
	 * A null uri and a null set both count as not downloading.
	 */
	final boolean isDownloading(String fromUri) {
		return this.downloadingFiles != null && fromUri != null && this.downloadingFiles.contains(fromUri);
	}

	/**
	 * Built once and reused, so later setContentText and setProgress calls edit the same
	 * notification. Channel "audio_cache" is the one onCreate creates on Android O and later.
	 * Ongoing and alert-once keep progress updates from being swiped away or sounding every time.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if (this.notificationBuilder == null) {
			this.notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
				.setContentTitle(getString(R.string.status_downloading))
				.setCategory(NotificationCompat.CATEGORY_SERVICE)
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.setTicker("")
				.setOnlyAlertOnce(true)
				.setOngoing(true)
				.setShowWhen(false)
				;
		}
		return this.notificationBuilder;
	}

	/**
	 * Creates the set on first use. Adding a uri that is already present changes nothing, so
	 * startDownload and the DOWNLOADING result can both add it.
	 */
	private void trackDownloading(String fromUri) {
		if (this.downloadingFiles == null) {
			this.downloadingFiles = new ArraySet<String>();
		}
		this.downloadingFiles.add(fromUri);
	}

	public AudioCacheService() {
		
	}
	
	/**
	 * Bound clients reach this instance through the ServiceBinder wrapper.
	 */
	@Override
	public IBinder onBind(Intent intent) {

		return new ServiceBinder<AudioCacheService>(this);
		
	}
	
	@Override
	public void onCreate() 
	{
		super.onCreate();
		
		this.broadcastManager = LocalBroadcastManager.getInstance(this);

		this.notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

		// On Android O and later a notification can only be posted to a channel that exists. This
		// one has low importance, no lights, vibration or badge, and is hidden on the lock screen.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			this.notificationManager.createNotificationChannel(channel);
		}

		// Replaces a missing map or the shared EMPTY placeholder with a fresh map owned by this
		// service, then attaches statusListener, which was still null when the field initializer
		// ran.
		if (cache == null || cache == AudioCacheMap.EMPTY) {
			cache = new AudioCacheMap(this.deleteListener);
		}
		cache.statusListener = this.statusListener;

		// Each receiver is registered once per service lifetime, and each filter lists exactly the
		// result actions its onReceive handles.
		if (downloaderReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.torvevio.cheba.malak.app.zrikaphone.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.torvevio.cheba.malak.app.zrikaphone.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.torvevio.cheba.malak.app.zrikaphone.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.torvevio.cheba.malak.app.zrikaphone.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.torvevio.cheba.malak.app.zrikaphone.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				broadcastManager.registerReceiver(downloaderReceiver, filter);
			}
		}

		if (saverReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.torvevio.cheba.malak.app.zrikaphone.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.torvevio.cheba.malak.app.zrikaphone.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.torvevio.cheba.malak.app.zrikaphone.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				broadcastManager.registerReceiver(saverReceiver, filter);
				// Registration starts with no save in flight, so the first save of any name is
				// allowed.
				savingFile = "";
			}
		}

		if (loaderReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.torvevio.cheba.malak.app.zrikaphone.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.torvevio.cheba.malak.app.zrikaphone.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.torvevio.cheba.malak.app.zrikaphone.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.torvevio.cheba.malak.app.zrikaphone.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				broadcastManager.registerReceiver(loaderReceiver, filter);
				loadingFile = "";
			}
		}

		if (updaterReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.torvevio.cheba.malak.app.zrikaphone.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.torvevio.cheba.malak.app.zrikaphone.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.torvevio.cheba.malak.app.zrikaphone.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null) {
				broadcastManager.registerReceiver(updaterReceiver, filter);
			}
		}
}

@Override
public void onDestroy() {

	// Receivers are removed first, so results that arrive later no longer reach this instance; the
	// in-flight names are reset with them.
	if (this.downloaderReceiver != null)
	{
		broadcastManager.unregisterReceiver(downloaderReceiver);
		downloaderReceiver = null;
	}
	if (this.saverReceiver != null)
	{
		broadcastManager.unregisterReceiver(saverReceiver);
		saverReceiver = null;
		savingFile = "";
	}
	if (this.loaderReceiver != null)
	{
		broadcastManager.unregisterReceiver(loaderReceiver);
		loaderReceiver = null;
		loadingFile = "";
	}
	if (this.updaterReceiver != null)
	{
		broadcastManager.unregisterReceiver(updaterReceiver);
		updaterReceiver = null;
	}

	// The final save is launched after the saver receiver is gone, so this instance never sees its
	// result. The map's listeners are then cleared, so a map left in the static registry keeps no
	// reference back to this service. From then on the API methods see a null cache and do
	// nothing.
	saveIfChanged();
	if (cache != null) {
		AudioCacheMap tmp = cache;
		cache = null;
		tmp.statusListener = null;
		tmp.deleteListener = null;
	}
	cache = null;
	super.onDestroy();
}

@Override
public void onLowMemory() {
	super.onLowMemory();
}

/**
 * Dispatches on the action; START and SET_ITEM only make sure the service is running.
 * START_NOT_STICKY tells the system not to recreate the service after killing it unless start
 * intents are still pending.
 */
@Override
public int onStartCommand(Intent intent, int flags, int startId) {

	final String action = intent.getAction();
	if (action.equals("com.torvevio.cheba.malak.app.zrikaphone.AudioCache.action.START")) {

		// nothing to do

	} else if (action.equals("com.torvevio.cheba.malak.app.zrikaphone.AudioCache.action.SAVE_CACHE")) {

		String filename = intent.getStringExtra("com.torvevio.cheba.malak.app.zrikaphone.extra.FILENAME");
		// An empty or missing FILENAME falls back to currentFile. If that is empty too, save and
		// load both ignore the request.
		if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0) {
			filename = currentFile;
		}
		// With ONLY_IF_CHANGED the save is skipped when nothing is newer than the last confirmed
		// save. Without it the current map is written, unless a save of the same file is already
		// running.
		boolean onlyIfChanged = intent.getBooleanExtra("com.torvevio.cheba.malak.app.zrikaphone.extra.ONLY_IF_CHANGED", false);
		if (!onlyIfChanged || hasNewChanges()) {
			saveFile(filename);
		}

	} else if (action.equals("com.torvevio.cheba.malak.app.zrikaphone.AudioCache.action.LOAD_CACHE")) {

		String filename = intent.getStringExtra("com.torvevio.cheba.malak.app.zrikaphone.extra.FILENAME");
		if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0) {
			filename = currentFile;
		}
		// load from file
		loadFile(filename);

	} else if (action.equals("com.torvevio.cheba.malak.app.zrikaphone.AudioCache.action.SET_ITEM")) {

		// nothing to do

	} else if (action.equals("com.torvevio.cheba.malak.app.zrikaphone.AudioCache.action.DOWNLOAD")) {

		// A missing FROM_URI reaches startDownload as null; it then releases its count and returns
		// false.
		String fromUri = intent.getStringExtra("com.torvevio.cheba.malak.app.zrikaphone.extra.FROM_URI");
		boolean overwrite = intent.getBooleanExtra("com.torvevio.cheba.malak.app.zrikaphone.extra.OVERWRITE", false);
		boolean autoplay = intent.getBooleanExtra("com.torvevio.cheba.malak.app.zrikaphone.extra.AUTOPLAY", false);
		PendingIntent callback = intent.getParcelableExtra("com.torvevio.cheba.malak.app.zrikaphone.extra.AUTOPLAY_INTENT");
		startDownload(fromUri, overwrite, autoplay, callback);

	} else if (action.equals("com.torvevio.cheba.malak.app.zrikaphone.AudioCache.action.DELETE")) {

		// The result of delete is discarded here.
		delete(intent.getStringExtra("com.torvevio.cheba.malak.app.zrikaphone.extra.FROM_URI"));
	}
	return START_NOT_STICKY;
}

@Override
public void onTaskRemoved(Intent rootIntent) {
	super.onTaskRemoved(rootIntent);
}

/**
 * Returning true makes Android call onRebind, not onBind, for clients that bind after all others
 * have unbound.
 */
@Override
public boolean onUnbind(Intent intent) {
	return true;
}



/**
 * Applies FileDownloader results. A result is handled against the current map when its
 * AUDIO_CACHE_FILENAME, the currentFile stamped by startDownload, still equals currentFile, or
 * when the uri has an entry in the current map. Each end state (downloaded, cancelled, error)
 * releases the active-download count for downloads that were current or tracked.
 */
public class FileDownloaderReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		final String action = intent.getAction();
		final String downloadingFile = intent.getStringExtra("com.torvevio.cheba.malak.app.zrikaphone.extra.AUDIO_CACHE_FILENAME");
		// This is false when the current file changed after the request: for example, a request
		// tagged "a" arriving while currentFile is "b".
		final boolean isCurrentFile = downloadingFile != null && downloadingFile.equals(currentFile);
		if ("com.torvevio.cheba.malak.app.zrikaphone.FileDownloader.broadcast.DOWNLOADING".equals(action)) {

			String fromUri = intent.getStringExtra("com.torvevio.cheba.malak.app.zrikaphone.extra.FROM_URI");
			if (fromUri != null && fromUri.length() > 0 && (isCurrentFile || cache.hasEntry(fromUri))) {
				String toPath = intent.getStringExtra("com.torvevio.cheba.malak.app.zrikaphone.extra.TO_PATH");
				// State and tracking are updated before the DOWNLOADING announcement, so listeners
				// reacting to it already see isDownloading as true.
				cache.setState(fromUri, CacheItem.CacheState.DOWNLOADING);
				trackDownloading(fromUri);

				Intent downloadingIntent = new Intent();
				downloadingIntent.setAction("com.torvevio.cheba.malak.app.zrikaphone.AudioCache.broadcast.DOWNLOADING");
				downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
				downloadingIntent.putExtra("com.torvevio.cheba.malak.app.zrikaphone.extra.FROM_URI", fromUri);
				downloadingIntent.putExtra("com.torvevio.cheba.malak.app.zrikaphone.extra.TO_PATH", toPath);
				broadcastManager.sendBroadcast(downloadingIntent);
			}

		}
		if ("com.torvevio.cheba.malak.app.zrikaphone.FileDownloader.broadcast.DOWNLOADED".equals(action)) {

			String fromUri = intent.getStringExtra("com.torvevio.cheba.malak.app.zrikaphone.extra.FROM_URI");
			if (fromUri != null && fromUri.length() > 0 && (isCurrentFile || cache.hasEntry(fromUri))) {
				String toPath = intent.getStringExtra("com.torvevio.cheba.malak.app.zrikaphone.extra.TO_PATH");
				// A finished download is pinned as well as marked DOWNLOADED.
				cache.setPinned(fromUri, true);
				cache.setState(fromUri, CacheItem.CacheState.DOWNLOADED);

				boolean autoplay = intent.getBooleanExtra("com.torvevio.cheba.malak.app.zrikaphone.extra.AUTOPLAY", false);

				// A result that goes on to the updater (below) gets the callback and DOWNLOADED from
				// its SAVED.
				boolean forwarded = !isCurrentFile && downloadingFile != null && downloadingFile.length() > 0 && toPath != null && toPath.length() > 0;
				// For example, a download tagged "a" that finishes while currentFile is "b", with
				// a non-empty path, is forwarded. The same test guards the updater start below, so
				// the callback and DOWNLOADED come from here or from the updater receiver, not
				// both.
				if (autoplay && !forwarded) {
					PendingIntent callback = intent.getParcelableExtra("com.torvevio.cheba.malak.app.zrikaphone.extra.AUTOPLAY_INTENT");
					if (callback != null) {
						try {
							callback.send();
						} catch (PendingIntent.CanceledException e) {
							// ignore
						}
					}
				}

				// Read before the uri leaves the set; after removal isDownloading would be false
				// and the count would not be released.
				boolean wasDownloading = isCurrentFile || isDownloading(fromUri);

				if (isDownloading(fromUri)) {
					downloadingFiles.remove(fromUri);
					if (downloadingFiles != null && downloadingFiles.isEmpty()) {
						downloadingFiles = null;
					}
				}

				if (!forwarded) {
					broadcastDownloaded(fromUri, toPath);
				}

				// With two downloads the count is 2. The first to finish leaves 1 and the
				// notification stays; the second leaves 0, which saves pending changes and removes
				// the notification through stopForeground(true).
				if (wasDownloading) {
					activeDownloads--;
					if (activeDownloads <= 0) {
						activeDownloads = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}
			}

			// This block sits outside the entry check above, so a result for another cache file is
			// forwarded whether or not the current map knows the uri.
			if (!isCurrentFile) {

				// the download belongs to another cache file, let the updater record it there
				String updateFile = intent.getStringExtra("com.torvevio.cheba.malak.app.zrikaphone.extra.AUDIO_CACHE_FILENAME");
				String toPath = intent.getStringExtra("com.torvevio.cheba.malak.app.zrikaphone.extra.TO_PATH");

				if (updateFile != null && updateFile.length() > 0 && fromUri != null && fromUri.length() > 0 && toPath != null && toPath.length() > 0) {
					// The updater gets all the downloader's extras, including AUTOPLAY and
					// AUTOPLAY_INTENT, plus the target file, the uri as KEY and the path as PATH.
					// Its SAVED result is handled by AudioCacheUpdaterReceiver.
					Intent updateServiceIntent = new Intent("com.torvevio.cheba.malak.app.zrikaphone.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
					if (intent != null) {
						updateServiceIntent.putExtras(intent.getExtras());
					}
					updateServiceIntent.putExtra("com.torvevio.cheba.malak.app.zrikaphone.extra.AUDIO_CACHE_FILENAME", updateFile);
					updateServiceIntent.putExtra("com.torvevio.cheba.malak.app.zrikaphone.extra.KEY", fromUri);
					updateServiceIntent.putExtra("com.torvevio.cheba.malak.app.zrikaphone.extra.PATH", toPath);
		    		ContextCompat.startForegroundService(AudioCacheService.this, updateServiceIntent);
				}
			}

		}
		if ("com.torvevio.cheba.malak.app.zrikaphone.FileDownloader.broadcast.PROGRESS".equals(action)) {

			String fromUri = intent.getStringExtra("com.torvevio.cheba.malak.app.zrikaphone.extra.FROM_URI");
			if (fromUri != null && fromUri.length() > 0 && (isCurrentFile || cache.hasEntry(fromUri))) {
				long progress = intent.getLongExtra("com.torvevio.cheba.malak.app.zrikaphone.extra.PROGRESS_BYTES", 0);
				long total = intent.getLongExtra("com.torvevio.cheba.malak.app.zrikaphone.extra.TOTAL_BYTES", 0);

				String toPath = intent.getStringExtra("com.torvevio.cheba.malak.app.zrikaphone.extra.TO_PATH");
				String filename = "";
				if (toPath != null) {
					// Only the last path segment is shown: "/x/y/song.mp3" gives "song.mp3", and a
					// path without any separator is shown whole.
					int slashIx = toPath.lastIndexOf('/');
					if (slashIx < 0) slashIx = toPath.lastIndexOf('\\');
					if (slashIx >= 0) {
						filename = toPath.substring(slashIx + 1);
					} else {
						filename = toPath;
					}
				}

				Notification notification = getNotificationBuilder()
						.setContentText(filename)
						.setProgress((int)total, (int)progress, false)
						.build()
						;
				// Uses the same id that startDownload passed to startForeground, so the progress
				// replaces the foreground notification instead of adding a second one.
				notificationManager.notify(R.id.audio_download_notification, notification);
			}
		}
		if ("com.torvevio.cheba.malak.app.zrikaphone.FileDownloader.broadcast.CANCELLED".equals(action)) {

			String fromUri = intent.getStringExtra("com.torvevio.cheba.malak.app.zrikaphone.extra.FROM_URI");
			if (fromUri != null && fromUri.length() > 0 && (isCurrentFile || cache.hasEntry(fromUri))) {
				cache.setState(fromUri, CacheItem.CacheState.CANCELLED);

				// Cancels release the count the same way finished downloads do. The set is
				// null-checked because a current-file result may belong to a download that was
				// never tracked.
				if (isCurrentFile || isDownloading(fromUri)) {
					if (downloadingFiles != null) {
						downloadingFiles.remove(fromUri);
						if (downloadingFiles.isEmpty()) {
							downloadingFiles = null;
						}
					}
					activeDownloads--;
					if (activeDownloads <= 0) {
						activeDownloads = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}

				
			}
		}
		if ("com.torvevio.cheba.malak.app.zrikaphone.FileDownloader.broadcast.ERROR".equals(action)) {

			String fromUri = intent.getStringExtra("com.torvevio.cheba.malak.app.zrikaphone.extra.FROM_URI");
			if (fromUri != null && fromUri.length() > 0 && (isCurrentFile || cache.hasEntry(fromUri))) {
				cache.setState(fromUri, CacheItem.CacheState.ERROR);
				
				String errorMessage = intent.getStringExtra("com.torvevio.cheba.malak.app.zrikaphone.extra.ERROR_MESSAGE");
				// A non-empty message is passed on with the uri; otherwise only the generic ERROR
				// without a file is sent.
				if (errorMessage != null && errorMessage.length() > 0) {
					
					Intent errorIntent = new Intent();
					errorIntent.setAction("com.torvevio.cheba.malak.app.zrikaphone.AudioCache.broadcast.ERROR");
					errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
					errorIntent.putExtra("com.torvevio.cheba.malak.app.zrikaphone.extra.ERROR_MESSAGE", errorMessage);
					errorIntent.putExtra("com.torvevio.cheba.malak.app.zrikaphone.extra.FILE", fromUri);
					broadcastManager.sendBroadcast(errorIntent);
				} else {
					broadcastError();
				}
				if (isCurrentFile || isDownloading(fromUri)) {
					if (downloadingFiles != null) {
						downloadingFiles.remove(fromUri);
						if (downloadingFiles.isEmpty()) {
							downloadingFiles = null;
						}
					}
					activeDownloads--;
					if (activeDownloads <= 0) {
						activeDownloads = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}

			}

		}

	}
	
}

/**
 * Handles AudioCacheLoader results. A plain load counts only for currentFile. A MERGE_AND_DELETE
 * load folds another file into the current one and removes that file. Cancel and error results
 * count only for the file in loadingFile.
 */
public class AudioCacheLoaderReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		final String action = intent.getAction();
		if ("com.torvevio.cheba.malak.app.zrikaphone.AudioCacheLoader.broadcast.LOADED".equals(action)) {

			String loadedFile = intent.getStringExtra("com.torvevio.cheba.malak.app.zrikaphone.extra.FILENAME");
			if (loadedFile != null && loadedFile.length() > 0) {
				boolean merge = intent.getBooleanExtra("com.torvevio.cheba.malak.app.zrikaphone.extra.MERGE_AND_DELETE", false);
				if (merge) {
					// A merge result naming currentFile itself is ignored.
					if (loadedFile.length() > 0 && !loadedFile.equals(currentFile)) {

						// The loader's map is looked up in the static registry; if it is absent,
						// nothing changes and no LOADED is sent.
						AudioCacheMap loaded = AudioCacheService.getCache(loadedFile);
						if (loaded != null) 
						{
							loaded.statusListener = statusListener;
							loaded.deleteListener = deleteListener;

							// The loaded map becomes the current map and is registered under
							// currentFile, after its merge is given the previous current map. The
							// merged file's own registry entry is removed below.
							if (loaded != cache && cache != null) {
								loaded.merge(cache);
							}

							cache = loaded;
							AudioCacheService.registerCache(currentFile, cache);

							{
								// the merged file is no longer needed
								File file = getFileStreamPath(loadedFile);
								String path = file.getAbsolutePath();
								if (file.exists()) {
									
									new FileDeleter(new FileDeleter.DeleteCallback() {
										@Override
										public final void onResult(boolean result) {
											// the result is not used
										}
									}).execute(new String[]{path});
								}
							}

							// Flagged so that isNotFound reports the merged file as gone from now
							// on.
							AudioCacheService.markNotFound(AudioCacheService.this, loadedFile);
							
							if (loadedFile.length() > 0 && AudioCacheService.caches != null) {
								AudioCacheService.caches.remove(loadedFile);
							}
							
							// Moving lastLoadTime marks the merged map as changed, so the next
							// saveIfChanged writes it to currentFile. The LOADED broadcast names
							// the merged file, not currentFile.
							lastLoadTime = System.currentTimeMillis();
							// notify listeners that the map has been replaced
							broadcastLoaded(loadedFile);
						}

					}
				} else {
					// A plain load applies only while its file is still the current one.
					if (loadedFile.equals(currentFile)) {
						// selectFile adopts the map the loader registered and, since autoLoad is
						// true, gives it the previous current map to merge. If nothing is
						// registered, selectFile makes an empty map and calls loadFile, which does
						// nothing because loadingFile still names this file until the reset below.
						selectFile(loadedFile, true);

						if (loadedFile.equals(pendingFile)) {
							pendingFile = "";
						}

						lastLoadTime = System.currentTimeMillis();
						broadcastLoaded(loadedFile);
						loadingFile = "";
					}
				}
			}
		}
		
		if ("com.torvevio.cheba.malak.app.zrikaphone.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {

			String cancelledFile = intent.getStringExtra("com.torvevio.cheba.malak.app.zrikaphone.extra.FILENAME");
			if (cancelledFile != null && cancelledFile.equals(loadingFile)) {
				broadcastCancelled(cancelledFile);
				loadingFile = "";
			}
			
		}
		
		if ("com.torvevio.cheba.malak.app.zrikaphone.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {

			String errorFile = intent.getStringExtra("com.torvevio.cheba.malak.app.zrikaphone.extra.FILENAME");
			boolean merge = intent.getBooleanExtra("com.torvevio.cheba.malak.app.zrikaphone.extra.MERGE_AND_DELETE", false);
			// A merge source that does not exist is only flagged as not found; no error is
			// announced.
			if (merge) {
				// exit quietly
				AudioCacheService.markNotFound(AudioCacheService.this, errorFile);
			} else {
				if (errorFile != null && errorFile.equals(loadingFile)) {
					broadcastError();
					loadingFile = "";
				}
			}
		}

		if ("com.torvevio.cheba.malak.app.zrikaphone.AudioCacheLoader.broadcast.ERROR".equals(action)) {

			String errorFile = intent.getStringExtra("com.torvevio.cheba.malak.app.zrikaphone.extra.FILENAME");
			boolean merge = intent.getBooleanExtra("com.torvevio.cheba.malak.app.zrikaphone.extra.MERGE_AND_DELETE", false);
			// Errors from a merge load are dropped without any broadcast.
			if (!merge) {
				if (errorFile != null && errorFile.equals(loadingFile)) {
					broadcastError();
					loadingFile = "";
				}
			}
		}

	}
	
}

/**
 * Handles AudioCacheSaver results for the file in savingFile. Success, cancel and error each clear
 * savingFile and then start any load queued in pendingFile.
 */
public class AudioCacheSaverReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		final String action = intent.getAction();
		if ("com.torvevio.cheba.malak.app.zrikaphone.AudioCacheSaver.broadcast.SAVED".equals(action)) {

			String savedFile = intent.getStringExtra("com.torvevio.cheba.malak.app.zrikaphone.extra.FILENAME");
			// Only the save in flight counts. lastSaveTime becomes the time that save started, so a
			// change made while it ran is still new.
			if (savedFile != null && savedFile.equals(savingFile)) {
				// For example, a save launched at 1000 followed by a pin at 1100: lastSaveTime
				// becomes 1000, and 1100 > 1000 keeps hasNewChanges true.
				lastSaveTime = saveStartTime;

				Intent savedIntent = new Intent();
				savedIntent.setAction("com.torvevio.cheba.malak.app.zrikaphone.AudioCache.broadcast.SAVED");
				savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				savedIntent.putExtra("com.torvevio.cheba.malak.app.zrikaphone.extra.FILENAME", savedFile);
				broadcastManager.sendBroadcast(savedIntent);

				savingFile = "";
				if (pendingFile != null && pendingFile.length() > 0) {
					// The queued load starts only after the current save has reported back,
					// whatever its outcome.
					loadFile(pendingFile);
					pendingFile = "";
				}
			}
		}
		if ("com.torvevio.cheba.malak.app.zrikaphone.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {

			String cancelledFile = intent.getStringExtra("com.torvevio.cheba.malak.app.zrikaphone.extra.FILENAME");
			if (cancelledFile != null && cancelledFile.equals(savingFile)) {
				broadcastCancelled(cancelledFile);
				savingFile = "";
				if (pendingFile != null && pendingFile.length() > 0) {
					loadFile(pendingFile);
					pendingFile = "";
				}
			}
		}
		if ("com.torvevio.cheba.malak.app.zrikaphone.AudioCacheSaver.broadcast.ERROR".equals(action)) {

			String errorFile = intent.getStringExtra("com.torvevio.cheba.malak.app.zrikaphone.extra.FILENAME");
			if (errorFile != null && errorFile.equals(savingFile)) {
				broadcastError();
				savingFile = "";
				if (pendingFile != null && pendingFile.length() > 0) {
					loadFile(pendingFile);
					pendingFile = "";
				}
			}
		}
		
	}

	
}

/**
 * Handles AudioCacheUpdater results for downloads forwarded to another cache file. SAVED sends the
 * autoplay callback and the DOWNLOADED broadcast that the downloader receiver held back. Each
 * outcome releases the count only if the key is still tracked.
 */
public class AudioCacheUpdaterReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent) {
		final String action = intent.getAction();
		if ("com.torvevio.cheba.malak.app.zrikaphone.AudioCacheUpdater.broadcast.SAVED".equals(action)) {

			String key = intent.getStringExtra("com.torvevio.cheba.malak.app.zrikaphone.extra.KEY");
			if (key != null && key.length() > 0) {
				String path = intent.getStringExtra("com.torvevio.cheba.malak.app.zrikaphone.extra.PATH");

				boolean autoplay = intent.getBooleanExtra("com.torvevio.cheba.malak.app.zrikaphone.extra.AUTOPLAY", false);
				if (autoplay) {
					PendingIntent callback = intent.getParcelableExtra("com.torvevio.cheba.malak.app.zrikaphone.extra.AUTOPLAY_INTENT");
					if (callback != null) {
						try {
							callback.send();
						} catch (PendingIntent.CanceledException e) {
							// ignore
						}
					}
				}

				if (isDownloading(key)) {
					downloadingFiles.remove(key);
					if (downloadingFiles != null && downloadingFiles.isEmpty()) {
						downloadingFiles = null;
					}
					broadcastDownloaded(key, path);

					activeDownloads--;
					if (activeDownloads <= 0) {
						activeDownloads = 0;
						saveIfChanged();
						stopForeground(true);
					}

				} else {
					// An untracked key still gets its DOWNLOADED broadcast but leaves the count
					// alone.
					broadcastDownloaded(key, path);
				}
			}
		}
		if ("com.torvevio.cheba.malak.app.zrikaphone.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {

			String key = intent.getStringExtra("com.torvevio.cheba.malak.app.zrikaphone.extra.KEY");
			if (key != null && key.length() > 0 && isDownloading(key)) {
				downloadingFiles.remove(key);
				if (downloadingFiles != null && downloadingFiles.isEmpty()) {
					downloadingFiles = null;
				}

				activeDownloads--;
				if (activeDownloads <= 0) {
					activeDownloads = 0;
					saveIfChanged();
					stopForeground(true);
				}

			}
		}
		if ("com.torvevio.cheba.malak.app.zrikaphone.AudioCacheUpdater.broadcast.ERROR".equals(action)) {

			String key = intent.getStringExtra("com.torvevio.cheba.malak.app.zrikaphone.extra.KEY");
			if (key != null && key.length() > 0 && isDownloading(key)) {
				downloadingFiles.remove(key);
				if (downloadingFiles != null && downloadingFiles.isEmpty()) {
					downloadingFiles = null;
				}

				activeDownloads--;
				if (activeDownloads <= 0) {
					activeDownloads = 0;
					saveIfChanged();
					stopForeground(true);
				}

			}
		}
	}

}

/**
 * Starts AudioCacheLoader as a plain, not foreground, service. A repeat request for the file
 * already loading is dropped, and a matching pendingFile is cleared because its load is now under
 * way.
 */
final void loadFile(String filename) {
	if (filename != null && filename.length() > 0 && !filename.equals(loadingFile)) {

		Intent intent = new Intent(this, AudioCacheLoader.class);
		intent.putExtra("com.torvevio.cheba.malak.app.zrikaphone.extra.FILENAME", filename);
		loadingFile = filename;
		startService(intent);

		if (filename.equals(pendingFile)) {
			pendingFile = "";
		}
		
	}
}

/**
 * Makes filename current. A name with no registered map gets a fresh empty map, registered at once
 * so later lookups find it, and a load from disk. A registered map is adopted with the listeners
 * moved to it, and with autoLoad it is given the previous current map to merge. currentFile
 * changes last in both cases.
 */
final void selectFile(String filename, boolean autoLoad) {
	AudioCacheMap tryFindCache = AudioCacheService.getCache(filename);
	if (tryFindCache == null) {

		cache = new AudioCacheMap(deleteListener);
		cache.statusListener = this.statusListener;
		AudioCacheService.registerCache(filename, cache);
		loadFile(filename);

	} else {

		tryFindCache.deleteListener = deleteListener;
		tryFindCache.statusListener = this.statusListener;
		if (autoLoad && cache != null && tryFindCache != cache) {
			tryFindCache.merge(cache);
		}
		cache = tryFindCache;

	}

	currentFile = filename;
}

/**
 * Writes the current map under the given name, even when that name is not currentFile.
 */
final void saveFile(String filename) {
	save(filename, this.cache);
}

/**
 * These API setters act on the current map and do nothing after onDestroy has cleared it.
 */
public final void setPinned(String fromUri, boolean pinned) {
	
	if (cache != null) cache.setPinned(fromUri, pinned);
	
}

public final void setProgress(String fromUri, int progress) {
	
	if (cache != null) cache.setProgress(fromUri, progress);
	
}

/**
 * Attached to every map this service adopts. Each status change counts as a modification by moving
 * lastLoadTime, is broadcast as STATUS_CHANGE, and is passed on to the outside listener when one
 * is set.
 */
final private AudioCacheApi.StatusListener statusListener = new AudioCacheApi.StatusListener() {
	
	@Override
	public final void setStatus(String fromUri, CacheItem.CacheState state) {

		lastLoadTime = System.currentTimeMillis();
		broadcastStatusChange(fromUri, state);

		if (listener != null) {

			listener.setStatus(fromUri, state);

		}

	}

};

public final void setStatus(String fromUri, CacheItem.CacheState state) {
	
	if (cache != null) cache.setState(fromUri, state);
	
}

final void broadcastStatusChange(String fromUri, CacheItem.CacheState state) {

	Intent intent = new Intent();
	intent.setAction("com.torvevio.cheba.malak.app.zrikaphone.AudioCache.broadcast.STATUS_CHANGE");
	intent.addCategory(Intent.CATEGORY_DEFAULT);
	// STATUS carries the enum constant's name, for example "DOWNLOADING", which
	// CacheItem.CacheState.valueOf turns back into the state.
	intent.putExtra("com.torvevio.cheba.malak.app.zrikaphone.extra.STATUS", state.name());
	intent.putExtra("com.torvevio.cheba.malak.app.zrikaphone.extra.FILE", fromUri);

	broadcastManager.sendBroadcast(intent);

}

/**
 * Shorthand for startDownload with no overwrite, no autoplay and no callback.
 */
public final boolean download(String fromUri) {
	return startDownload(fromUri, false, false, null);
}

public final boolean startDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent callback) {

	// An already tracked uri returns true without touching the count, so a duplicate request
	// cannot leave the count one too high.
	if (isDownloading(fromUri)) {
		return true;
	}

	// The count is taken and the service goes foreground before any check, so each path that does
	// not queue a download calls endDownload.
	Notification notification = getNotificationBuilder()
			.setContentText("")
			.build();
	activeDownloads++;
	this.startForeground(R.id.audio_download_notification, notification);

	if (cache != null && fromUri != null && fromUri.length() > 0) {

		// Unless overwrite is set, an entry whose file is still on disk is marked READY and
		// reported as ALREADY_IN_CACHE instead of being downloaded again.
		if (!overwrite && cache.contains(fromUri)) {
			String existing = cache.getPath(fromUri);
			if (new File(existing).exists()) {
				cache.setState(fromUri, CacheItem.CacheState.READY);
				
				Intent intent = new Intent();
				intent.setAction("com.torvevio.cheba.malak.app.zrikaphone.AudioCache.broadcast.ALREADY_IN_CACHE");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("com.torvevio.cheba.malak.app.zrikaphone.extra.FROM_URI", fromUri);
				intent.putExtra("com.torvevio.cheba.malak.app.zrikaphone.extra.TO_PATH", existing);
				
				broadcastManager.sendBroadcast(intent);
				
				endDownload();
				return true;
			}
		}

		// When offline, or with no map or no uri, nothing is queued: the count is released and
		// false is returned.
		if (NetworkChecker.isOnline()) {

			cache.setState(fromUri, CacheItem.CacheState.QUEUED);

			// The cache directory and any missing parents are created before a path is assigned
			// inside it.
			File cacheDirectory = new File(cache.getDirectory());
			cacheDirectory.mkdirs();

			String path = cache.createPath(fromUri);
			cache.setPath(fromUri, path);

			Intent intent = new Intent(this, FileDownloader.class);
			intent.putExtra("com.torvevio.cheba.malak.app.zrikaphone.extra.FROM_URI", fromUri);
			intent.putExtra("com.torvevio.cheba.malak.app.zrikaphone.extra.TO_PATH", cache.getPath(fromUri));
			intent.putExtra("com.torvevio.cheba.malak.app.zrikaphone.extra.ACCEPT_HEADER", "audio/*");
			intent.putExtra("com.torvevio.cheba.malak.app.zrikaphone.extra.AUTOPLAY", autoplay);
			// The currentFile at request time comes back in each downloader result, where
			// FileDownloaderReceiver compares it to choose between the current map and the
			// updater.
			intent.putExtra("com.torvevio.cheba.malak.app.zrikaphone.extra.AUDIO_CACHE_FILENAME", currentFile);
			intent.putExtra("com.torvevio.cheba.malak.app.zrikaphone.extra.TIMESTAMP", System.currentTimeMillis());
			if (callback != null) {
				intent.putExtra("com.torvevio.cheba.malak.app.zrikaphone.extra.AUTOPLAY_INTENT", callback);
			}
			intent.putExtra("com.torvevio.cheba.malak.app.zrikaphone.extra.OVERWRITE", false);

			// The downloader is told to ask for audio and to refuse text/html responses.
			ArrayList<String> unacceptableTypes = new ArrayList<>();
			
			unacceptableTypes.add("text/html");
			
			intent.putStringArrayListExtra("com.torvevio.cheba.malak.app.zrikaphone.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);
			startService(intent);

			trackDownloading(fromUri);

			return true;

		}
	}

	endDownload();
	return false;
}

/**
 * Undoes the count and the notification that startDownload took for a download that is not queued.
 */
private void endDownload() {
	// The count is floored at zero. The last release saves pending changes and removes the
	// notification with stopForeground(true).
	activeDownloads--;
	if (activeDownloads <= 0) {
		activeDownloads = 0;
		saveIfChanged();
		stopForeground(true);
	}
}

public final boolean delete(String fromUri) {
	// Returns false for a null cache or an empty uri. Deleting a local copy needs no network.
	if (cache == null || fromUri == null || fromUri.length() == 0) {
		return false;
	}

	// Only entries reported as cached are acted on; any other uri returns false.
	if (cache.contains(fromUri)) {
		String path = cache.getPath(fromUri);
		if (path != null && path.length() > 0) {
			final File file = new File(path);

			// An existing file is deleted asynchronously and true is returned at once. The
			// callback then unpins the entry, resets it to READY and broadcasts DELETED, or on
			// failure broadcasts an error with a formatted message.
			if (file.exists()) {

				(new FileDeleter(new FileDeleter.DeleteCallback(){
					@Override
					public final void onResult(boolean result) {
						if (result) {
							cache.setPinned(fromUri, false);
							cache.setState(fromUri, CacheItem.CacheState.READY);
							broadcastDeleted(fromUri, path);
						} else {
							broadcastFailure(fromUri, getString(R.string.unable_to_delete_file, path));
						}
					}
				})).execute(new String[] { path });
				return true;
			} else {
				// A copy that is already gone is unpinned and reset to READY, with no broadcast.
				cache.setPinned(fromUri, false);
				cache.setState(fromUri, CacheItem.CacheState.READY);
			}

		}
		return true;
	}

	return false;
}

/**
 * When no map is loaded, the getters fall back to an empty item, false, false and an empty path.
 */
public final CacheItem getItem(String fromUri) {
	if (cache == null) return CacheItem.empty();
	return cache.getItem(fromUri);
}

public final boolean isCached(String fromUri) {
	if (cache == null) return false;
	return cache.contains(fromUri);
}

public final boolean hasEntry(String fromUri) {
	if (cache == null) return false;
	return cache.hasEntry(fromUri);
}

public final String getPath(String fromUri) {
	if (cache == null) return "";
	return cache.getPath(fromUri);
}

}
