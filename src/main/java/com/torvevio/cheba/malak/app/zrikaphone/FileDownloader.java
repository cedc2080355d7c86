/*
 * Runs each download request as an IntentService: onStartCommand, on the main thread, records the
 * request in queued by FROM_URI or handles a cancel at once, and onHandleIntent then takes
 * requests one at a time on the worker thread. currentUri and currentTask let the main thread
 * reach the running download's CancellationFlag. onHandleIntent sets them before it claims the
 * request from queued, and clears them when download returns. download either finds TO_PATH
 * already there or fetches into the part file with throttled PROGRESS events, and it ends with one
 * of DOWNLOADED, CANCELLED or ERROR.
 */
package com.torvevio.cheba.malak.app.zrikaphone;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one request at a time off the main thread. Results go
 * out as local broadcasts (DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED, ERROR) that carry the
 * request's extras. The data is written to "TO_PATH.part" and renamed to TO_PATH when complete,
 * so TO_PATH only ever holds a whole file.
 */
public class FileDownloader extends IntentService {
    /**
     * A cancel request carries this action together with the FROM_URI of the download to stop.
     */
    private static final String ACTION_CANCEL = "com.torvevio.cheba.malak.app.zrikaphone.FileDownloader.action.CANCEL";
    private static final String EXTRA_FROM_URI = "com.torvevio.cheba.malak.app.zrikaphone.extra.FROM_URI";

    private LocalBroadcastManager broadcastManager;
    /**
     * Downloads waiting in the queue, by FROM_URI. A cancel removes the entry, and the request is
     * skipped when its turn comes.
     */
    private final Map<String, Intent> queued = new ConcurrentHashMap<String, Intent>();
    /**
     * currentUri and currentTask are written by the worker thread and read by onStartCommand on
     * the main thread, so they are volatile.
     */
    private volatile String currentUri;
    private volatile Cancellable currentTask;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // If a download is running, its loop stops at the next read and it is reported CANCELLED.
        cancelCurrent();
        super.onDestroy();
    }

    /**
     * Cancel is handled here rather than in onHandleIntent, where it would wait until the running
     * download had finished. A queued download is reported CANCELLED at once; a running one stops
     * at its next read.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            if (ACTION_CANCEL.equals(intent.getAction())) {
                // ConcurrentHashMap.remove hands the entry to only one thread. Either this cancel
                // gets it and reports it, or onHandleIntent gets it and runs it.
                Intent request = fromUri != null ? queued.remove(fromUri) : null;
                if (request != null) {
                    broadcast("com.torvevio.cheba.malak.app.zrikaphone.FileDownloader.broadcast.CANCELLED", request);
                } else if (fromUri != null && fromUri.equals(currentUri)) {
                    cancelCurrent();
                }
            } else if (fromUri != null) {
                // A second request for the same URI replaces the stored intent, but both intents
                // reach onHandleIntent. The first one handled claims the entry, and the second
                // finds none and returns.
                queued.put(fromUri, intent);
            }
        }
        // Cancel intents are queued for onHandleIntent as well, and it drops them.
        return super.onStartCommand(intent, flags, startId);
    }

    private void cancelCurrent() {
        Cancellable task = currentTask;
        if (task != null) {
            task.cancel();
        }
    }

    private void broadcast(String action, Intent request) {
        Intent evt = new Intent();
        evt.setAction(action);
        evt.addCategory(Intent.CATEGORY_DEFAULT);
        // Every event carries all of the request's extras, so a receiver can tell which download
        // it belongs to.
        evt.putExtras(request.getExtras());
        broadcastManager.sendBroadcast(evt);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        if (ACTION_CANCEL.equals(intent.getAction()) || fromUri == null) {
            return;
        }
        Cancellable task = new CancellationFlag();
        // These are set before the remove below. If they were set after it, a cancel arriving
        // between the two would find the request neither queued nor current, and the cancel would
        // be lost.
        currentTask = task;
        currentUri = fromUri;
        // A request no longer queued was cancelled and reported in onStartCommand. From here on a
        // cancel finds it as the current download.
        if (queued.remove(fromUri) == null) {
            currentUri = null;
            currentTask = null;
            return;
        }
        try {
            download(intent, fromUri, task);
        } finally {
            // Cleared in finally so that a later cancel for the same URI does not reach a task
            // that has already finished.
            currentUri = null;
            currentTask = null;
        }
    }

    private void download(Intent intent, String fromUri, Cancellable task) {
        String toPath = intent.getStringExtra("com.torvevio.cheba.malak.app.zrikaphone.extra.TO_PATH");
        String accept = intent.getStringExtra("com.torvevio.cheba.malak.app.zrikaphone.extra.ACCEPT_HEADER");
        boolean overwrite = intent.getBooleanExtra("com.torvevio.cheba.malak.app.zrikaphone.extra.OVERWRITE", false);
        ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.torvevio.cheba.malak.app.zrikaphone.extra.UNACCEPTABLE_MIME_TYPES");

        File file = new File(toPath);
        // Without OVERWRITE a file already at TO_PATH is taken as the download.
        if (!overwrite && file.exists()) {
            broadcast("com.torvevio.cheba.malak.app.zrikaphone.FileDownloader.broadcast.DOWNLOADED", intent);
            return;
        }
        broadcast("com.torvevio.cheba.malak.app.zrikaphone.FileDownloader.broadcast.DOWNLOADING", intent);

        File part = new File(toPath + ".part");
        String error = null;
        boolean cancelled = false;
        HttpURLConnection connection = null;
        InputStream in = null;
        OutputStream out = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            if (accept != null && accept.length() > 0) {
                connection.setRequestProperty("Accept", accept);
            }
            // getResponseCode sends the request and waits for the response headers.
            int code = connection.getResponseCode();
            // The type without its parameters: "text/html; charset=utf-8" gives "text/html".
            String type = connection.getContentType();
            if (type != null) {
                type = type.split(";")[0].trim().toLowerCase(Locale.US);
            }
            // Any 2xx passes. For example, 404 / 100 is 4, which gives the error "HTTP 404 Not
            // Found".
            if (code / 100 != 2) {
                error = "HTTP " + code + " " + connection.getResponseMessage();
            } else if (type != null && unacceptable != null && unacceptable.contains(type)) {
                error = "Unacceptable content type " + type + " from " + fromUri;
            } else {
                // This is -1 when the server sends no length, and it goes out in TOTAL_BYTES
                // unchanged.
                long total = connection.getContentLengthLong();
                long done = 0;
                // Because lastReport starts at 0, the first chunk read always sends a PROGRESS
                // event.
                long lastReport = 0;
                in = connection.getInputStream();
                File parent = part.getParentFile();
                if (parent != null) {
                    parent.mkdirs();
                }
                out = new FileOutputStream(part);
                byte[] buffer = new byte[8192];
                int n;
                // The flag is checked before each read, so a cancel that comes during a blocking
                // read takes effect once that read returns.
                while (!task.isCancelled() && (n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    done += n;
                    // At most two PROGRESS broadcasts a second.
                    long now = System.currentTimeMillis();
                    if (now - lastReport >= 500) {
                        lastReport = now;
                        Intent progress = new Intent();
                        progress.setAction("com.torvevio.cheba.malak.app.zrikaphone.FileDownloader.broadcast.PROGRESS");
                        progress.addCategory(Intent.CATEGORY_DEFAULT);
                        progress.putExtras(intent.getExtras());
                        progress.putExtra("com.torvevio.cheba.malak.app.zrikaphone.extra.PROGRESS_BYTES", done);
                        progress.putExtra("com.torvevio.cheba.malak.app.zrikaphone.extra.TOTAL_BYTES", total);
                        broadcastManager.sendBroadcast(progress);
                    }
                }
                // The stream is closed before the rename so that every written byte is in the part
                // file.
                out.close();
                out = null;
                // A cancel that arrives after the last read still counts, and the part file is not
                // renamed.
                cancelled = task.isCancelled();
                if (!cancelled) {
                    // An existing file at TO_PATH is deleted first because renameTo onto it may
                    // fail.
                    if ((file.exists() && !file.delete()) || !part.renameTo(file)) {
                        error = "Unable to write " + toPath;
                    }
                }
            }
        } catch (IOException e) {
            error = e.toString();
        } finally {
            try {
                if (in != null) in.close();
                if (out != null) out.close();
            } catch (IOException e) {
                // ignore
            }
            if (connection != null) {
                connection.disconnect();
            }
        }
        // This removes what a cancel or an error leaves behind. After a successful rename, no part
        // file exists.
        part.delete();

        // cancelled is set only when the loop ends without an exception. An IOException is
        // therefore reported as ERROR even if a cancel was requested.
        if (cancelled) {
            broadcast("com.torvevio.cheba.malak.app.zrikaphone.FileDownloader.broadcast.CANCELLED", intent);
        } else if (error != null) {
            Intent evt = new Intent();
            evt.setAction("com.torvevio.cheba.malak.app.zrikaphone.FileDownloader.broadcast.ERROR");
            evt.addCategory(Intent.CATEGORY_DEFAULT);
            evt.putExtras(intent.getExtras());
            // The message is the HTTP status line, the content type rejection, the write failure,
            // or the exception's toString.
            evt.putExtra("com.torvevio.cheba.malak.app.zrikaphone.extra.ERROR_MESSAGE", error);
            broadcastManager.sendBroadcast(evt);
        } else {
            broadcast("com.torvevio.cheba.malak.app.zrikaphone.FileDownloader.broadcast.DOWNLOADED", intent);
        }
    }
}
