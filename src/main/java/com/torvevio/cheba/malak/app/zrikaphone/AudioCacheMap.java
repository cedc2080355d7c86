package com.torvevio.cheba.malak.app.zrikaphone;

import android.app.ActivityThread;
import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The download cache: one CacheItem per track uri. The map is read by the player and the saver on
 * other threads, so it is concurrent. It is kept in an app file (see save and load) and the
 * downloaded copies live in getDirectory().
 */
public class AudioCacheMap {

    /**
     * Told of the outcome when a downloaded copy is deleted.
     */
    public interface DeleteListener {
        void onDelete(String fromUri, String toPath, boolean result);
    }

    /**
     * Stands for "no cache". Nothing registers or fills it.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    public AudioCacheApi.StatusListener statusListener;
    public DeleteListener deleteListener;
    /**
     * When a pin or a resume position last changed (System.currentTimeMillis()), as the cache
     * service's lastLoadTime records a status change, so that the change is saved too.
     */
    public volatile long lastChangeTime;

    private final Map<String, CacheItem> items = new ConcurrentHashMap<String, CacheItem>();

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /**
     * The entry for uri, made on first use.
     */
    private CacheItem entry(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = CacheItem.empty();
            items.put(uri, item);
        }
        return item;
    }

    public final boolean hasEntry(String uri) {
        return uri != null && items.containsKey(uri);
    }

    /**
     * True for an entry with a recorded copy path. Whether the file is (still) there is up to the
     * caller to check.
     */
    public final boolean contains(String uri) {
        return getPath(uri).length() > 0;
    }

    /**
     * Never null: an unknown uri gives CacheItem.empty().
     */
    public final CacheItem getItem(String uri) {
        CacheItem item = uri != null ? items.get(uri) : null;
        return item != null ? item : CacheItem.empty();
    }

    public final CacheItem.CacheState getState(String uri) {
        return getItem(uri).state;
    }

    /**
     * The status listener hears of the change only when the state really changes.
     */
    public final void setState(String uri, CacheItem.CacheState state) {
        if (uri != null && state != null) {
            CacheItem item = entry(uri);
            if (item.state != state) {
                item.state = state;
                if (statusListener != null) {
                    statusListener.setStatus(uri, state);
                }
            }
        }
    }

    public final void setPinned(String uri, boolean pinned) {
        if (uri != null && entry(uri).pinned != pinned) {
            entry(uri).pinned = pinned;
            lastChangeTime = System.currentTimeMillis();
        }
    }

    /**
     * Resume position in milliseconds.
     */
    public final void setProgress(String uri, int progress) {
        if (uri != null && entry(uri).progress != progress) {
            entry(uri).progress = progress;
            lastChangeTime = System.currentTimeMillis();
        }
    }

    /**
     * "" when no copy is recorded.
     */
    public final String getPath(String uri) {
        return getItem(uri).path;
    }

    public final void setPath(String uri, String path) {
        if (uri != null) {
            entry(uri).path = path != null ? path : "";
        }
    }

    /**
     * A file in getDirectory() named after the address without its scheme, every character that
     * is not a letter, digit, dot, dash or underscore made "_"
     * ("http://host:80/a/b.mp3" gives "host_80_a_b.mp3").
     */
    public final String createPath(String uri) {
        String name = uri.replaceFirst("^[A-Za-z][A-Za-z0-9+.-]*://", "").replaceAll("[^A-Za-z0-9._-]", "_");
        return new File(getDirectory(), name).getPath();
    }

    /**
     * The app's own external files folder "audio_cache", or its internal files folder when no
     * external storage is available.
     */
    public final String getDirectory() {
        Context context = ActivityThread.currentApplication();
        File base = context.getExternalFilesDir(null);
        if (base == null) {
            base = context.getFilesDir();
        }
        return new File(base, "audio_cache").getPath();
    }

    /**
     * Takes in the entries of other. A uri this map lacks is copied whole. For a uri both have,
     * other's copy path (with its pin), state and resume position win, but an empty path, a NONE
     * state or a zero position never replaces what this map knows.
     */
    public final void merge(AudioCacheMap other) {
        if (other == null || other == this) {
            return;
        }
        for (Map.Entry<String, CacheItem> e : other.items.entrySet()) {
            CacheItem from = e.getValue();
            CacheItem to = items.get(e.getKey());
            if (to == null) {
                to = CacheItem.empty();
                to.path = from.path;
                to.state = from.state;
                to.pinned = from.pinned;
                to.progress = from.progress;
                items.put(e.getKey(), to);
                continue;
            }
            if (from.path.length() > 0) {
                to.path = from.path;
                to.pinned = from.pinned;
            }
            if (from.state != CacheItem.CacheState.NONE) {
                to.state = from.state;
            }
            if (from.progress != 0) {
                to.progress = from.progress;
            }
        }
    }

    /**
     * Writes every entry to the app file filename (a "filename.tmp" first, renamed over the old
     * file once complete). A cancel stops the writing after the current entry and leaves the old
     * file as it was.
     */
    public final void save(Context context, String filename, Cancellable cancellable) throws IOException {
        final String tmpName = filename + ".tmp";
        boolean complete = true;
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(tmpName, Context.MODE_PRIVATE)));
        try {
            for (Map.Entry<String, CacheItem> e : items.entrySet()) {
                if (cancellable != null && cancellable.isCancelled()) {
                    complete = false;
                    break;
                }
                CacheItem item = e.getValue();
                // Each entry is preceded by true; false ends the list.
                out.writeBoolean(true);
                out.writeUTF(e.getKey());
                out.writeUTF(item.path);
                out.writeUTF(item.state.name());
                out.writeBoolean(item.pinned);
                out.writeInt(item.progress);
            }
            out.writeBoolean(false);
        } finally {
            out.close();
        }
        File tmp = context.getFileStreamPath(tmpName);
        if (!complete) {
            tmp.delete();
        } else if (!tmp.renameTo(context.getFileStreamPath(filename))) {
            throw new IOException("Unable to rename " + tmp + " to " + filename);
        }
    }

    /**
     * Reads the entries of the app file filename, as save wrote them, into this map. A missing
     * file throws FileNotFoundException. A cancel stops the reading after the current entry.
     */
    public final void load(Context context, String filename, Cancellable cancellable) throws IOException {
        DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)));
        try {
            while (in.readBoolean()) {
                if (cancellable != null && cancellable.isCancelled()) {
                    break;
                }
                CacheItem item = CacheItem.empty();
                String uri = in.readUTF();
                item.path = in.readUTF();
                item.state = CacheItem.CacheState.valueOf(in.readUTF());
                item.pinned = in.readBoolean();
                item.progress = in.readInt();
                items.put(uri, item);
            }
        } finally {
            in.close();
        }
    }
}
