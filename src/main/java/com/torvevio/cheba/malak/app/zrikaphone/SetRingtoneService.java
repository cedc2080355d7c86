/*
 * onHandleIntent reads the item, its asset folder and a sound type from the intent extras, then
 * has copySound write the sound to a file in the folder that getDirectoryType picks for that type.
 * The file's path, title, guessed MIME type and three type flags go into a new media store row,
 * and the uri of that row becomes the system default for the type. The action starts as ERROR and
 * turns to RINGTONE_SET only after the insert returns a uri and the default is set, so an
 * exception or a null uri reports failure.
 */
package com.torvevio.cheba.malak.app.zrikaphone;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Makes a track the ringtone, notification or alarm sound on the single worker thread of an
 * IntentService: the sound is copied into the shared storage folder for its type, added to the
 * media store and set as the default. The outcome is reported by the local broadcast RINGTONE_SET
 * or, on any failure, ERROR.
 */
public class SetRingtoneService extends IntentService {

    private static final String TAG = "SetRingtoneService";
    private static final String PREFIX = "com.torvevio.cheba.malak.app.zrikaphone.SetRingtoneService.";

    private static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    private static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    private static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";

    private static final String BROADCAST_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    private static final String BROADCAST_ERROR = PREFIX + "ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        final AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        final String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // The type is one of RingtoneManager's TYPE_ values: 1 ringtone, 2 notification, 4 alarm.
        final int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        String action = BROADCAST_ERROR;
        try {
            final File file = this.copySound(item, folder, type);
            final ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            // The guess goes by the file name's extension alone; a name it does not know puts null
            // in the MIME column.
            values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(file.getName()));
            // Only the flag that matches the type is true: type 2, notification, stores
            // IS_RINGTONE false, IS_NOTIFICATION true and IS_ALARM false.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            final Uri uri = this.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            if (uri != null) {
                RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                action = BROADCAST_RINGTONE_SET;
            }
        } catch (Exception e) {
            Log.e(TAG, "Unable to set sound", e);
        }
        final Intent evt = new Intent(action);
        // A receiver gets this broadcast only if its filter also lists CATEGORY_DEFAULT, since
        // every category of the intent must be in the filter.
        evt.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(evt);
    }

    /**
     * Copies the sound into the shared folder for the type and returns the copy. The source is
     * the bundled asset, else the copy the download cache holds, else the remote file.
     */
    private File copySound(final AudioItem item, final String folder, final int type) throws IOException {
        final File dir = Environment.getExternalStoragePublicDirectory(getDirectoryType(type));
        // Failure to create the folder surfaces below, when opening the output stream throws
        // FileNotFoundException.
        dir.mkdirs();
        // Two items whose uris give the same base name share one file, and the later copy
        // overwrites the earlier.
        final File file = new File(dir, AudioItem.baseName(item.uri));
        HttpURLConnection connection = null;
        InputStream in = null;
        OutputStream out = null;
        try {
            // The cache may be null, so the lookup below checks for it before asking whether the
            // uri is held.
            final AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
            if (item.isAsset()) {
                in = this.getAssets().open(folder + "/" + item.uri);
            } else if (cache != null && cache.contains(item.uri)) {
                in = new FileInputStream(cache.getPath(item.uri));
            } else {
                // Only a uri that is neither an asset nor cached is fetched; getInputStream throws
                // on an HTTP error status, so no error page is saved as the sound.
                connection = (HttpURLConnection) new URL(item.uri).openConnection();
                in = connection.getInputStream();
            }
            out = new FileOutputStream(file);
            final byte[] buffer = new byte[8192];
            int n;
            // read returns -1 only at the end of the stream and may fill less than the buffer, so
            // each pass writes just the n bytes read.
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        } finally {
            if (in != null) {
                in.close();
            }
            if (out != null) {
                out.close();
            }
            if (connection != null) {
                connection.disconnect();
            }
        }
        return file;
    }

    /**
     * Any type other than notification or alarm, for instance TYPE_ALL (7), falls back to the
     * ringtones folder.
     */
    private static String getDirectoryType(final int type) {
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                return Environment.DIRECTORY_RINGTONES;
        }
    }
}
