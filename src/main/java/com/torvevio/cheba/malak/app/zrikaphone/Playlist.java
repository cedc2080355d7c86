package com.torvevio.cheba.malak.app.zrikaphone;

import android.app.Activity;
import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * The screen's list of tracks with its play order. Built from the bundled track arrays by
 * PlaylistBuilder, or read back from the playlist file by FileProcessor.
 */
public class Playlist {

    public enum PlaylistMode {
        SEQUENTIAL,
        SHUFFLE
    }

    public enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    /**
     * Who made the playlist. AUTOMATIC: built by the app from its bundled track arrays.
     */
    public enum PlaylistSource {
        AUTOMATIC
    }

    /**
     * MANUAL: the user asked for the next track. COMPLETED: the current track played to its end.
     */
    public enum AdvanceReason {
        MANUAL,
        COMPLETED
    }

    /**
     * Assets folder of the bundled tracks (src/main/assets/audio).
     */
    private static final String FOLDER = "audio";

    /**
     * Remembered answer of isExpandable. reset() forgets it.
     */
    private static Boolean expandable;

    public String id;
    public String name;
    public String title;
    public String folder;
    public PlaylistSource source;
    public String category;
    public int version;
    public String settings;
    public PlaylistMode mode = PlaylistMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public int currentIndex = -1;
    public List<AudioItem> items = new ArrayList<>();
    /**
     * Track indexes in shuffled play order. Used while mode is SHUFFLE.
     */
    public List<Integer> shuffleOrder;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    Playlist() {
    }

    /**
     * The playlist that processor read from the playlist file.
     */
    public Playlist(final FileProcessor processor, final Context context) {
        final Playlist pl = processor.playlist;
        if (pl != null) {
            this.id = pl.id;
            this.name = pl.name;
            this.title = pl.title;
            this.folder = pl.folder;
            this.source = pl.source;
            this.category = pl.category;
            this.version = pl.version;
            this.settings = pl.settings;
            this.mode = pl.mode;
            this.repeatMode = pl.repeatMode;
            this.currentIndex = pl.currentIndex;
            this.items = pl.items;
            this.shuffleOrder = pl.shuffleOrder;
        }
    }

    /**
     * Forgets the remembered answer of isExpandable, so the next call reads the track arrays
     * again.
     */
    public static void reset() {
        expandable = null;
    }

    /**
     * True when the bundled track arrays hold a remote file or a live stream. Such a playlist is
     * kept in the playlist file, loaded from it while fresh and expanded again from the arrays
     * (refresh in the options menu). A playlist of bundled assets alone is built straight from
     * the arrays.
     */
    public static boolean isExpandable(final Context context) {
        Boolean result = expandable;
        if (result == null) {
            result = Boolean.FALSE;
            for (final String type : context.getResources().getStringArray(R.array.Audio237219_track_types)) {
                if (sourceOf(type) != AudioItem.Source.ASSET) {
                    result = Boolean.TRUE;
                }
            }
            expandable = result;
        }
        return result;
    }

    /**
     * Example: "remote" gives REMOTE.
     */
    static AudioItem.Source sourceOf(final String type) {
        return AudioItem.Source.valueOf(type.trim().toUpperCase(Locale.US));
    }

    public int size() {
        return this.items != null ? this.items.size() : 0;
    }

    public boolean isValidIndex(final int index) {
        return index >= 0 && index < this.size();
    }

    /**
     * Null for an index outside the list.
     */
    public AudioItem getItem(final int index) {
        return this.isValidIndex(index) ? this.items.get(index) : null;
    }

    public String getTrackUri(final int index) {
        final AudioItem item = this.getItem(index);
        return item != null ? item.uri : null;
    }

    /**
     * -1 when there is no current track.
     */
    public int getCurrentTrack() {
        return this.isValidIndex(this.currentIndex) ? this.currentIndex : -1;
    }

    /**
     * An index outside the list is ignored.
     */
    public void setCurrentTrack(final int index) {
        if (this.isValidIndex(index)) {
            this.currentIndex = index;
        }
    }

    public boolean isCurrentTrack(final int index) {
        return index != -1 && index == this.getCurrentTrack();
    }

    public AudioItem getCurrentItem() {
        return this.getItem(this.getCurrentTrack());
    }

    /**
     * The same playlist, whatever its tracks, order or state.
     */
    public boolean matches(final Playlist other) {
        return other != null && ObjectUtils.equal(this.id, other.id);
    }

    /**
     * Makes a new random play order. The current track, if any, comes first so that the rest of
     * the list follows it.
     */
    public void shuffle() {
        final List<Integer> order = new ArrayList<>();
        for (int i = 0; i < this.size(); i++) {
            order.add(i);
        }
        Collections.shuffle(order);
        final int current = this.getCurrentTrack();
        if (current != -1) {
            order.remove(Integer.valueOf(current));
            order.add(0, current);
        }
        this.shuffleOrder = order;
    }

    /**
     * Moves to the next track in play order (index order, or shuffleOrder in SHUFFLE mode) and
     * returns its index. At a track's end (COMPLETED) ONE_TRACK stays on the current track. After
     * the last track ALL_TRACKS wraps to the first; otherwise -1 is returned and the current track
     * is kept, which tells the player to stop. Without a current track the first one is taken.
     */
    public int advance(final AdvanceReason reason) {
        final int size = this.size();
        if (size == 0) {
            return -1;
        }
        final int current = this.getCurrentTrack();
        if (current != -1 && reason == AdvanceReason.COMPLETED && this.repeatMode == RepeatMode.ONE_TRACK) {
            return current;
        }
        int position = current != -1 ? this.positionOf(current) + 1 : 0;
        if (position >= size) {
            if (this.repeatMode != RepeatMode.ALL_TRACKS) {
                return -1;
            }
            position = 0;
        }
        this.currentIndex = this.indexAt(position);
        return this.currentIndex;
    }

    /**
     * Moves to the track before the current one in play order and returns its index. At the first
     * track it stays there, whatever the repeat mode. Without a current track the first one is
     * taken; an empty list gives -1.
     */
    public int previous() {
        if (this.size() == 0) {
            return -1;
        }
        final int current = this.getCurrentTrack();
        if (current == -1) {
            this.currentIndex = this.indexAt(0);
        } else {
            final int position = this.positionOf(current);
            if (position > 0) {
                this.currentIndex = this.indexAt(position - 1);
            }
        }
        return this.currentIndex;
    }

    private int positionOf(final int index) {
        return this.mode == PlaylistMode.SHUFFLE ? this.playOrder().indexOf(index) : index;
    }

    private int indexAt(final int position) {
        return this.mode == PlaylistMode.SHUFFLE ? this.playOrder().get(position) : position;
    }

    /**
     * The shuffle order, made anew when missing or not fitting the list (a mode set without
     * shuffle()).
     */
    private List<Integer> playOrder() {
        if (this.shuffleOrder == null || this.shuffleOrder.size() != this.size()) {
            this.shuffle();
        }
        return this.shuffleOrder;
    }

    /**
     * Builds a playlist: with a Context, the activity's skeleton (tracks only from setTracks); with
     * an id and title, the manager's expansion of a skeleton through addTracks. The manager's
     * worker may be cancelled from the main thread while it runs.
     */
    public static class PlaylistBuilder {

        /**
         * Where the tracks come from: FILE for a playlist kept in the playlist file (loaded or
         * expanded by the manager), RESOURCES for one built straight from the track arrays.
         */
        public enum Format {
            FILE,
            RESOURCES
        }

        public enum State {
            IDLE,
            RUNNING,
            CANCELLED,
            DONE
        }

        public String key;
        public String title;
        public PlaylistSource source;
        public String category;
        public int version;
        public String settings;
        public PlaylistMode mode = PlaylistMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String className;
        public Format format = Format.FILE;
        public volatile State state = State.IDLE;
        private final List<AudioItem> tracks = new ArrayList<>();

        /**
         * The title is the activity's title when the context is an activity.
         */
        public PlaylistBuilder(final Context context) {
            if (context instanceof Activity && ((Activity) context).getTitle() != null) {
                this.title = ((Activity) context).getTitle().toString();
            }
        }

        public PlaylistBuilder(final String id, final String title) {
            this.key = id;
            this.title = title;
        }

        public void setTracks(final String[] files, final String[] titles, final String[] descriptions, final String[] types) {
            this.addTracks(files, titles, descriptions, types);
        }

        /**
         * One track per entry of the four parallel arrays; types are "asset", "remote" or "live".
         * Stops early once cancelled.
         */
        public PlaylistBuilder addTracks(final String[] files, final String[] titles, final String[] descriptions, final String[] types) {
            if (this.state != State.CANCELLED) {
                this.state = State.RUNNING;
            }
            for (int i = 0; i < files.length && !this.isCancelled(); i++) {
                this.tracks.add(new AudioItem(files[i], titles[i], descriptions[i], sourceOf(types[i])));
            }
            return this;
        }

        public Playlist build() {
            final Playlist pl = new Playlist();
            pl.id = this.key;
            pl.name = this.className;
            pl.title = this.title;
            pl.folder = FOLDER;
            pl.source = this.source;
            pl.category = this.category;
            pl.version = this.version;
            pl.settings = this.settings;
            pl.mode = this.mode;
            pl.repeatMode = this.repeatMode;
            pl.items = new ArrayList<>(this.tracks);
            if (pl.mode == PlaylistMode.SHUFFLE) {
                pl.shuffle();
            }
            if (!this.isCancelled()) {
                this.state = State.DONE;
            }
            return pl;
        }

        public void cancel() {
            this.state = State.CANCELLED;
        }

        public boolean isCancelled() {
            return this.state == State.CANCELLED;
        }
    }

    /**
     * Reads and writes the playlist file: one JSON object holding the playlist, its tracks and the
     * time it was written ("timestamp", milliseconds). The manager may cancel a read from the main
     * thread through state.
     */
    public static class FileProcessor {

        public enum State {
            IDLE,
            RUNNING,
            CANCELLED,
            FAILED,
            DONE
        }

        public volatile State state = State.IDLE;
        /**
         * When the file was written: set by write, read back by read.
         */
        public long timestamp;
        Playlist playlist;

        public FileProcessor() {
        }

        public FileProcessor(final Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return this.state == State.CANCELLED;
        }

        /**
         * Reads the app's private file. A missing file throws FileNotFoundException; an unreadable
         * or malformed one another IOException (state FAILED). A cancel leaves state CANCELLED and
         * no playlist.
         */
        public void read(final Context context, final String filename) throws IOException {
            if (this.isCancelled()) {
                return;
            }
            this.state = State.RUNNING;
            final String text;
            try {
                final InputStream in = context.openFileInput(filename);
                try {
                    final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    final byte[] buffer = new byte[8192];
                    int n;
                    while ((n = in.read(buffer)) != -1 && !this.isCancelled()) {
                        bytes.write(buffer, 0, n);
                    }
                    text = bytes.toString("UTF-8");
                } finally {
                    in.close();
                }
            } catch (IOException e) {
                this.state = State.FAILED;
                throw e;
            }
            if (this.isCancelled()) {
                return;
            }
            try {
                final JSONObject json = new JSONObject(text);
                final Playlist pl = new Playlist();
                pl.id = string(json, "id");
                pl.name = string(json, "name");
                pl.title = string(json, "title");
                pl.folder = string(json, "folder");
                pl.source = json.isNull("source") ? null : PlaylistSource.valueOf(json.getString("source"));
                pl.category = string(json, "category");
                pl.version = json.optInt("version");
                pl.settings = string(json, "settings");
                pl.mode = PlaylistMode.valueOf(json.getString("mode"));
                pl.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                pl.currentIndex = json.getInt("currentIndex");
                final JSONArray items = json.getJSONArray("items");
                for (int i = 0; i < items.length(); i++) {
                    final JSONObject o = items.getJSONObject(i);
                    final AudioItem item = new AudioItem(string(o, "uri"), string(o, "title"), string(o, "description"),
                            AudioItem.Source.valueOf(o.getString("source")));
                    item.artist = string(o, "artist");
                    item.album = string(o, "album");
                    item.year = string(o, "year");
                    pl.items.add(item);
                }
                final JSONArray order = json.optJSONArray("shuffleOrder");
                if (order != null) {
                    pl.shuffleOrder = new ArrayList<>();
                    for (int i = 0; i < order.length(); i++) {
                        pl.shuffleOrder.add(order.getInt(i));
                    }
                }
                this.timestamp = json.getLong("timestamp");
                this.playlist = pl;
            } catch (JSONException | IllegalArgumentException e) {
                // IllegalArgumentException: a mode or source name that is no enum constant.
                this.state = State.FAILED;
                throw new IOException("Bad playlist file " + filename, e);
            }
            if (!this.isCancelled()) {
                this.state = State.DONE;
            }
        }

        /**
         * Writes the playlist as JSON (UTF-8) with the current time as its timestamp.
         */
        public void write(final DataOutputStream out) throws IOException {
            final Playlist pl = this.playlist;
            this.timestamp = System.currentTimeMillis();
            try {
                final JSONObject json = new JSONObject();
                json.put("timestamp", this.timestamp);
                json.put("id", pl.id);
                json.put("name", pl.name);
                json.put("title", pl.title);
                json.put("folder", pl.folder);
                json.put("source", pl.source != null ? pl.source.name() : null);
                json.put("category", pl.category);
                json.put("version", pl.version);
                json.put("settings", pl.settings);
                json.put("mode", pl.mode.name());
                json.put("repeatMode", pl.repeatMode.name());
                json.put("currentIndex", pl.currentIndex);
                final JSONArray items = new JSONArray();
                for (int i = 0; i < pl.size(); i++) {
                    final AudioItem item = pl.items.get(i);
                    final JSONObject o = new JSONObject();
                    o.put("uri", item.uri);
                    o.put("title", item.title);
                    o.put("description", item.description);
                    o.put("artist", item.artist);
                    o.put("album", item.album);
                    o.put("year", item.year);
                    o.put("source", item.source.name());
                    items.put(o);
                }
                json.put("items", items);
                if (pl.shuffleOrder != null) {
                    json.put("shuffleOrder", new JSONArray(pl.shuffleOrder));
                }
                out.write(json.toString().getBytes("UTF-8"));
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }

        /**
         * A missing key or JSON null gives null.
         */
        private static String string(final JSONObject json, final String key) throws JSONException {
            return json.isNull(key) ? null : json.getString(key);
        }
    }
}
