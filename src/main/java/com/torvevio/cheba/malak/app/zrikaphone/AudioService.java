/*
 * Plays the tracks of a Playlist with one MediaPlayer at a time and reports each change by local
 * broadcast. Start intents drive it: PLAY resumes a paused track or starts another one, or, when
 * no playlist is held yet, fires the caller's load PendingIntent and waits. The playlist manager
 * then calls onPlaylistLoaded or onPlaylistExpanded, which post to the main thread, and
 * receivePlaylist starts the awaited track. playTrack prepares asynchronously, so sound begins in
 * onPrepared, and onCompletion asks the playlist for the next index. Resume positions live in the
 * AudioCacheMap registered under audio_cache.dat: playTrack reads them and storePosition writes
 * them.
 */
package com.torvevio.cheba.malak.app.zrikaphone;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;

/**
 * Plays a Playlist with MediaPlayer. Clients bind for the getters and drive playback with the
 * PLAY, PAUSE, STOP, PREV and NEXT intents; every change is reported by local broadcast.
 * A bundled track plays from the assets, a downloaded track from its cached file, anything else
 * is streamed from its address. The position of a paused or stopped track is kept in the
 * download cache's map, and the track starts there next time.
 */
public class AudioService extends Service
        implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener {

    /**
     * Stopped is the start state and the end of stopPlayback; Preparing lasts from playTrack until
     * onPrepared; Paused is reached only from Playing, by PAUSE.
     */
    public enum PlaybackState {
        Preparing, Playing, Paused, Stopped
    }

    /**
     * Start-intent actions read by onStartCommand.
     */
    public static final String ACTION_PLAY = "com.torvevio.cheba.malak.app.zrikaphone.audio.action.PLAY";
    public static final String ACTION_PAUSE = "com.torvevio.cheba.malak.app.zrikaphone.audio.action.PAUSE";
    public static final String ACTION_STOP = "com.torvevio.cheba.malak.app.zrikaphone.audio.action.STOP";
    public static final String ACTION_PREV = "com.torvevio.cheba.malak.app.zrikaphone.audio.action.PREV";
    public static final String ACTION_NEXT = "com.torvevio.cheba.malak.app.zrikaphone.audio.action.NEXT";
    public static final String ACTION_START = "com.torvevio.cheba.malak.app.zrikaphone.audio.action.START";

    /**
     * Broadcast actions; each is sent through broadcast, so each carries CATEGORY_DEFAULT.
     */
    public static final String BROADCAST_STATE_CHANGED = "com.torvevio.cheba.malak.app.zrikaphone.broadcast.STATE_CHANGED";
    public static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.torvevio.cheba.malak.app.zrikaphone.broadcast.NOW_PLAYING_TEXT_CHANGED";
    public static final String BROADCAST_POSITION_CHANGED = "com.torvevio.cheba.malak.app.zrikaphone.broadcast.POSITION_CHANGED";
    public static final String BROADCAST_TRACK_CHANGED = "com.torvevio.cheba.malak.app.zrikaphone.broadcast.TRACK_CHANGED";
    public static final String BROADCAST_ERROR = "com.torvevio.cheba.malak.app.zrikaphone.broadcast.ERROR";

    /**
     * Extras of the PLAY intent (PLAYER_TYPE, TRACK_INDEX, PLAYLIST_ID, TITLE and the
     * PendingIntent PLAYLIST_LOAD_INTENT) and of the broadcasts (STATE, PLAYER_TYPE,
     * NOW_PLAYING_TEXT, SEEK_POSITION, ERROR_MESSAGE).
     */
    public static final String EXTRA_STATE = "com.torvevio.cheba.malak.app.zrikaphone.extra.STATE";
    public static final String EXTRA_PLAYER_TYPE = "com.torvevio.cheba.malak.app.zrikaphone.extra.PLAYER_TYPE";
    public static final String EXTRA_NOW_PLAYING_TEXT = "com.torvevio.cheba.malak.app.zrikaphone.extra.NOW_PLAYING_TEXT";
    public static final String EXTRA_SEEK_POSITION = "com.torvevio.cheba.malak.app.zrikaphone.extra.SEEK_POSITION";
    public static final String EXTRA_ERROR_MESSAGE = "com.torvevio.cheba.malak.app.zrikaphone.extra.ERROR_MESSAGE";
    public static final String EXTRA_TRACK_INDEX = "com.torvevio.cheba.malak.app.zrikaphone.extra.TRACK_INDEX";
    public static final String EXTRA_PLAYLIST_ID = "com.torvevio.cheba.malak.app.zrikaphone.extra.PLAYLIST_ID";
    public static final String EXTRA_TITLE = "com.torvevio.cheba.malak.app.zrikaphone.extra.TITLE";
    public static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.torvevio.cheba.malak.app.zrikaphone.extra.PLAYLIST_LOAD_INTENT";

    /**
     * The cache file whose map holds the downloaded copies and resume positions.
     */
    private static final String CACHE_FILENAME = "audio_cache.dat";

    /**
     * The running instance, for the static playlist callbacks. Null when no service exists.
     */
    private static volatile AudioService instance;

    /**
     * Bound to the main looper, so playlists delivered from the manager's worker thread are
     * handled on the same thread as the start commands.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcastManager;
    private MediaPlayer player;
    private Playlist playlist;
    /**
     * Track to start once a playlist arrives with autoStart set (a play request that had to load
     * its playlist first).
     */
    public int startIndex;
    private boolean autoStart;
    /**
     * Id of the playlist a play request waits for, or null.
     */
    private String pendingPlaylistId;
    private PlaybackState state = PlaybackState.Stopped;
    /**
     * True only from onPrepared until the next release or completion; getPosition, getDuration and
     * seekTo touch the player only while it is set.
     */
    private boolean prepared;
    /**
     * Set by playTrack: false for a cached file or an asset, true when the address is streamed.
     */
    private boolean streaming;
    private AudioItem currentItem;
    private String nowPlaying = "";
    /**
     * Given by PLAY and echoed in every STATE_CHANGED broadcast; a PLAY without the extra keeps
     * the last value.
     */
    private int playerType;
    /**
     * Milliseconds read from the cache by playTrack and applied by onPrepared.
     */
    private int resumePosition;

    /**
     * Called by the playlist manager on its worker thread once a playlist file is read.
     */
    public static void onPlaylistLoaded(final Playlist loaded) {
        deliverPlaylist(loaded);
    }

    /**
     * Called by the playlist manager on its worker thread once a playlist is built from the
     * bundled arrays.
     */
    public static void onPlaylistExpanded(final Playlist expanded) {
        deliverPlaylist(expanded);
    }

    /**
     * Nothing happens when no service exists or the playlist is null; otherwise the work is posted
     * to the main thread instead of running on the caller's worker thread.
     */
    private static void deliverPlaylist(final Playlist fresh) {
        final AudioService service = instance;
        if (service != null && fresh != null) {
            service.handler.post(new Runnable() {
                @Override
                public final void run() {
                    service.receivePlaylist(fresh);
                }
            });
        }
    }

    /**
     * Takes a fresh copy of the playlist it plays, keeping the current track, or the playlist a
     * play request waits for, starting it at startIndex.
     */
    private void receivePlaylist(final Playlist fresh) {
        // A playlist is taken only when a PLAY waits for its id or when fresh.matches the one
        // held; any other is dropped.
        final boolean awaited = this.pendingPlaylistId != null && this.pendingPlaylistId.equals(fresh.id);
        if (!awaited && !fresh.matches(this.playlist)) {
            return;
        }
        // The current track index carries over when fresh accepts it, and the playback state is
        // copied so the new object reports what the service is doing.
        if (this.playlist != null && fresh.isValidIndex(this.playlist.getCurrentTrack())) {
            fresh.setCurrentTrack(this.playlist.getCurrentTrack());
        }
        fresh.playbackState = this.state;
        this.setPlaylist(fresh);
        // Only the awaited playlist clears the wait and, if PLAY asked for it, starts startIndex;
        // autoStart is reset first so a later delivery does not start the track again.
        if (awaited) {
            this.pendingPlaylistId = null;
            if (this.autoStart) {
                this.autoStart = false;
                this.playTrack(this.startIndex);
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        instance = this;
    }

    @Override
    public IBinder onBind(final Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // A null intent gives no action, so nothing is done.
        final String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            this.playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, this.playerType);
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, 0);
            final PendingIntent loadIntent = (PendingIntent) intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            // Example: PLAY with TRACK_INDEX 3 and no playlist stores 3 in startIndex, shows TITLE
            // as the now-playing text and sends the load intent; without a load intent the request
            // is dropped.
            if (this.playlist == null) {
                // No playlist yet: it is loaded, and receivePlaylist starts the wanted track.
                if (loadIntent != null) {
                    this.pendingPlaylistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
                    this.startIndex = index;
                    this.autoStart = true;
                    final String title = intent.getStringExtra(EXTRA_TITLE);
                    if (title != null) {
                        this.nowPlaying = title;
                    }
                    try {
                        loadIntent.send();
                    } catch (PendingIntent.CanceledException e) {
                        // A load intent that can no longer be sent leaves pendingPlaylistId set
                        // but cancels the automatic start.
                        this.autoStart = false;
                    }
                }
            } else {
                // An index the playlist rejects falls back to the first track.
                if (!this.playlist.isValidIndex(index)) {
                    index = 0;
                }
                // For the same track, a paused one resumes in place and a stopped one restarts,
                // while one that is Playing or Preparing is left alone; a different track always
                // goes through playTrack.
                final boolean sameItem = AudioItem.areEqual(this.currentItem, this.playlist.getItem(index));
                if (sameItem && this.state == PlaybackState.Paused) {
                    this.player.start();
                    this.setState(PlaybackState.Playing);
                } else if (!sameItem || this.state == PlaybackState.Stopped) {
                    this.playTrack(index);
                }
            }
        } else if (ACTION_PAUSE.equals(action)) {
            // Only a playing track pauses; its position is stored so the next playTrack of that
            // uri resumes there.
            if (this.state == PlaybackState.Playing) {
                this.player.pause();
                this.storePosition(this.player.getCurrentPosition());
                this.setState(PlaybackState.Paused);
            }
        } else if (ACTION_STOP.equals(action)) {
            // Stopping keeps the position of a prepared track as its resume point.
            this.stopPlayback(true);
        } else if (ACTION_PREV.equals(action)) {
            if (this.playlist != null) {
                // The index from previous() goes straight to playTrack, which ignores one outside
                // the playlist.
                this.playTrack(this.playlist.previous());
            }
        } else if (ACTION_NEXT.equals(action)) {
            if (this.playlist != null) {
                // A negative index from advance stops playback instead.
                this.playOrStop(this.playlist.advance(Playlist.AdvanceReason.MANUAL));
            }
        }
        // The system does not recreate the service after killing it; a new start command is
        // needed.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        this.stopPlayback(true);
        // Cleared only while it still points here, so a newer service keeps its reference.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    /**
     * Starts track index of the playlist from its resume position. A track that cannot be opened
     * ends in Stopped and an ERROR broadcast.
     */
    private void playTrack(final int index) {
        if (this.playlist == null || !this.playlist.isValidIndex(index)) {
            return;
        }
        // The old player is released without storing its position; positions are stored by PAUSE,
        // STOP, onDestroy and onCompletion.
        this.releasePlayer(false);
        this.playlist.setCurrentTrack(index);
        this.currentItem = this.playlist.getItem(index);
        // Example: a track titled "" with uri "b.mp3" shows "b.mp3".
        this.nowPlaying = (this.currentItem.title != null && this.currentItem.title.length() > 0)
                ? this.currentItem.title : this.currentItem.uri;
        final String uri = this.playlist.getTrackUri(index);
        final AudioCacheMap cache = AudioCacheService.getCache(CACHE_FILENAME);
        // Without a registered cache map the track starts at 0.
        this.resumePosition = cache != null ? cache.getItem(uri).progress : 0;
        this.player = new MediaPlayer();
        this.player.setOnPreparedListener(this);
        this.player.setOnCompletionListener(this);
        this.player.setOnErrorListener(this);
        this.player.setOnSeekCompleteListener(this);
        // Track, text and Preparing are announced before the data source is set, so a failure that
        // follows still ends in a Stopped broadcast after them.
        this.broadcast(new Intent(BROADCAST_TRACK_CHANGED));
        this.broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, this.nowPlaying));
        this.setState(PlaybackState.Preparing);
        try {
            // Source order: a recorded cache copy whose file still exists, then the asset at
            // folder/uri, then the uri streamed as an address.
            if (cache != null && cache.contains(uri) && new File(cache.getPath(uri)).exists()) {
                this.streaming = false;
                this.player.setDataSource(cache.getPath(uri));
            } else if (this.currentItem.isAsset()) {
                this.streaming = false;
                final AssetFileDescriptor afd = this.getAssets().openFd(this.playlist.folder + "/" + uri);
                this.player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                // MediaPlayer lets the caller close the descriptor once setDataSource returns.
                afd.close();
            } else {
                this.streaming = true;
                this.player.setDataSource(uri);
            }
            // Playback begins later in onPrepared, or ends in onError.
            this.player.prepareAsync();
        } catch (Exception e) {
            // Any failure to open or set the source, a missing asset included, goes through fail.
            this.fail();
        }
    }

    private void playOrStop(final int index) {
        if (index >= 0) {
            this.playTrack(index);
        } else {
            this.stopPlayback(true);
        }
    }

    /**
     * Releases the player. With keepPosition the position of a prepared track is stored as its
     * resume position.
     */
    private void releasePlayer(final boolean keepPosition) {
        if (this.player != null) {
            // A track that never finished preparing has no position to keep.
            if (keepPosition && this.prepared) {
                this.storePosition(this.player.getCurrentPosition());
            }
            this.player.release();
            this.player = null;
        }
        this.prepared = false;
    }

    private void stopPlayback(final boolean keepPosition) {
        this.releasePlayer(keepPosition);
        // A STATE_CHANGED broadcast goes out only when the state really changes.
        if (this.state != PlaybackState.Stopped) {
            this.setState(PlaybackState.Stopped);
        }
    }

    private void storePosition(final int position) {
        final AudioCacheMap cache = AudioCacheService.getCache(CACHE_FILENAME);
        // Live streams get no resume position, and nothing is kept without a registered cache;
        // setProgress marks the map changed only when the value differs.
        if (cache != null && this.currentItem != null && !this.currentItem.source.isLive()) {
            cache.setProgress(this.currentItem.uri, position);
        }
    }

    private void fail() {
        // The failing track's position is not stored; the message names nowPlaying, the title or
        // uri set by playTrack.
        this.stopPlayback(false);
        this.broadcast(new Intent(BROADCAST_ERROR)
                .putExtra(EXTRA_ERROR_MESSAGE, this.getString(R.string.audio_error_playing, this.nowPlaying)));
    }

    private void setState(final PlaybackState newState) {
        this.state = newState;
        if (this.playlist != null) {
            // The playlist's copy is kept in step, and receivePlaylist hands it on to the next
            // playlist object.
            this.playlist.playbackState = newState;
        }
        this.broadcast(new Intent(BROADCAST_STATE_CHANGED)
                .putExtra(EXTRA_STATE, newState.name())
                .putExtra(EXTRA_PLAYER_TYPE, this.playerType));
    }

    private void broadcast(final Intent intent) {
        // An IntentFilter matches only when it lists every category of the intent, so receivers
        // must declare CATEGORY_DEFAULT.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        this.broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onPrepared(final MediaPlayer mp) {
        this.prepared = true;
        // The seek comes before start, and because prepared is already true, onSeekComplete
        // reports the resumed position. Example: a stored 42000 seeks to 42 s.
        if (this.resumePosition > 0 && !this.currentItem.source.isLive()) {
            mp.seekTo(this.resumePosition);
        }
        mp.start();
        this.setState(PlaybackState.Playing);
    }

    /**
     * A finished track starts over next time. The playlist names the track that follows, or -1
     * to stop.
     */
    @Override
    public void onCompletion(final MediaPlayer mp) {
        // prepared is cleared first so the finished player is not queried; storing 0 makes the
        // next play start at the beginning.
        this.prepared = false;
        this.storePosition(0);
        this.playOrStop(this.playlist != null ? this.playlist.advance(Playlist.AdvanceReason.COMPLETED) : -1);
    }

    @Override
    public boolean onError(final MediaPlayer mp, final int what, final int extra) {
        this.fail();
        // Returning true marks the error handled, so MediaPlayer does not also call onCompletion.
        return true;
    }

    @Override
    public void onSeekComplete(final MediaPlayer mp) {
        // Seeks on a player that is not prepared are not reported.
        if (this.prepared) {
            this.broadcast(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, mp.getCurrentPosition()));
        }
    }

    public Playlist getPlaylist() {
        return this.playlist;
    }

    public void setPlaylist(final Playlist playlist) {
        this.playlist = playlist;
    }

    public void setAutoStart(final boolean autoStart) {
        this.autoStart = autoStart;
    }

    public PlaybackState getState() {
        return this.state;
    }

    public boolean isIdle() {
        return this.state == PlaybackState.Stopped;
    }

    public boolean isPrepared() {
        return this.prepared;
    }

    public boolean isPlaying() {
        return this.state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return this.state == PlaybackState.Paused;
    }

    public boolean isStreaming() {
        return this.streaming;
    }

    /**
     * Milliseconds into the track, -1 when no track is prepared.
     */
    public int getPosition() {
        return this.prepared ? this.player.getCurrentPosition() : -1;
    }

    /**
     * Length of the track in milliseconds, -1 when unknown.
     */
    public int getDuration() {
        return this.prepared ? this.player.getDuration() : -1;
    }

    public void seekTo(final int position) {
        // A seek before onPrepared is dropped, not queued.
        if (this.prepared) {
            this.player.seekTo(position);
        }
    }

    public String getNowPlaying() {
        return this.nowPlaying;
    }

    public AudioItem getCurrentItem() {
        return this.currentItem;
    }

    public Playlist.RepeatMode getRepeatMode() {
        // With no playlist, repeat reads OFF, shuffle reads SEQUENTIAL and setRepeatMode does
        // nothing.
        return this.playlist != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(final Playlist.RepeatMode repeatMode) {
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.PlaylistMode getShuffleMode() {
        return this.playlist != null ? this.playlist.mode : Playlist.PlaylistMode.SEQUENTIAL;
    }

    /**
     * The action getters hand clients the constants that onStartCommand compares against.
     */
    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPrevAction() {
        return ACTION_PREV;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }
}
