/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread, and
 * reports each outcome as a local broadcast. Each job records its progress through setStatus. That
 * method keeps the value in a field and also commits it to private preferences, so the static is*
 * helpers can query it from any context. A loaded or expanded playlist is kept in the static
 * currentPlaylist, which later expand and save jobs take as their input, so a load has to succeed
 * first. Cancel intents are handled on the main thread in onStartCommand. They flag the running
 * reader, writer or builder, and the job checks those flags when its work returns.
 */
package com.torvevio.cheba.malak.app.zrikaphone;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio237219_PlaylistManager extends IntentService {
    
    /**
     * Name given to the IntentService worker thread.
     */
    private static final String NAME = "Audio237219_PlaylistManager";
    /**
     * Namespace for actions and broadcasts. Extras use the separate EXTRA_PREFIX, so code that
     * builds intents or filters broadcasts must match both strings.
     */
    private static final String PREFIX = "com.torvevio.cheba.malak.app.zrikaphone.Audio237219.PlaylistManager.";
    private static final String EXTRA_PREFIX = "com.torvevio.cheba.malak.app.zrikaphone.PlaylistManager.";
    private static final String PREFS_NAME = "com.torvevio.cheba.malak.app.zrikaphone.Audio237219.PlaylistManager";
    
    private static final String ACTION_LOAD = PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
    
    private static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
    
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    
    /**
     * Static, so the playlist outlives each service instance between jobs. Callers share it
     * through getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * The reader or writer of the job in progress. It is volatile because onStartCommand and
     * onDestroy mark it cancelled from the main thread while the worker thread uses it.
     */
    private volatile Playlist.FileProcessor ploader;
    private volatile Playlist.PlaylistBuilder playlistExpander;
    /**
     * Set only by a cancel intent. The load and expand jobs check it after their work returns.
     */
    private volatile boolean cancelled = false;
    
    private LocalBroadcastManager broadcaster;
    /**
     * Mirrors the last value passed to setStatus. Broadcasts report its name so receivers learn
     * which stage ended.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    /**
     * Lets receivers build the action names of the broadcasts sent from here.
     */
    public static String getPrefix()
    {
        return PREFIX;
    }
    
    /**
     * Reads the status from preferences, so it sees the latest committed value even from another
     * component. With nothing stored it returns UNKNOWN. setStatus stores enum names, which
     * valueOf accepts.
     */
    static PlaylistStatus readStatus(final ContextWrapper wrapper)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences pref = wrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        
        if (pref != null && pref.contains("STATUS")) {
            status = PlaylistStatus.valueOf(
                    pref.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        
        return status;
    }
    
    static boolean isActive(final ContextWrapper wrapper)
    {
        final PlaylistStatus status = readStatus(wrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING
                || status == PlaylistStatus.SAVING);
    }
    
    static boolean isLoading(final ContextWrapper wrapper)
    {
        final PlaylistStatus status = readStatus(wrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }
    
    static boolean isExpanding(final ContextWrapper wrapper)
    {
        final PlaylistStatus status = readStatus(wrapper);
        return (status == PlaylistStatus.EXPANDING);
    }
    
    /**
     * EXPANDING counts as saving because an expand job ends by calling savePlaylist when its save
     * extra is set.
     */
    static boolean isSaving(final ContextWrapper wrapper)
    {
        final PlaylistStatus status = readStatus(wrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }
    
    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so a file of any age is
     * accepted. An intent without that extra falls back to 86400000 ms.
     */
    static Intent createLoadIntent(final Context context, final String filename)
    {
        final Intent intent = new Intent(ACTION_LOAD, null, context,
                Audio237219_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
    
    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }
    
    static void setCurrentPlaylist(final Playlist pl)
    {
        currentPlaylist = pl;
    }
    
    /**
     * commit writes synchronously, so any broadcast sent afterwards is seen by a reader of the
     * preferences together with the new status.
     */
    private void setStatus(final PlaylistStatus status)
    {
        this.status = status;
        
        SharedPreferences pref = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    public Audio237219_PlaylistManager() {
        super(NAME);
    }
    
    @Override
    public void onCreate()
    {
        super.onCreate();
        // The broadcaster is created before any intent is handled, because every job ends by
        // sending through it.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy()
    {
        // Unless a save is in progress, a reader that is still idle or running is marked
        // cancelled. The writer made by savePlaylist is left to finish.
        if (this.status != PlaylistStatus.SAVING) {
            if (ploader != null) {
                if (ploader.state == Playlist.FileProcessor.State.IDLE ||
                        ploader.state == Playlist.FileProcessor.State.RUNNING) {
                    ploader.state = Playlist.FileProcessor.State.CANCELLED;
                }
            }
        }
        
        if (playlistExpander != null) {
            if (playlistExpander.state == Playlist.PlaylistBuilder.State.IDLE ||
                    playlistExpander.state == Playlist.PlaylistBuilder.State.RUNNING) {
                playlistExpander.cancel();
            }
        }
        
        super.onDestroy();
    }
    
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId)
    {
        // This runs on the main thread before the intent is queued, so a cancel takes effect while
        // an earlier job is still running on the worker thread. The cancel intent still goes on to
        // the queue, where onHandleIntent ignores it.
        if (intent != null) {
            
            final String action = intent.getAction();
            
            if (ACTION_CANCEL.equals(action)) {
                
                cancelled = true;
                
                if (ploader != null) {
                    ploader.state = Playlist.FileProcessor.State.CANCELLED;
                }
                
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                
                /* clean up will take place in onDestroy() */
                stopSelf();
            }
        }
        
        return super.onStartCommand(intent, flags, startId);
    }
    
    @Override
    protected void onHandleIntent(final Intent intent) {
        
        if (intent != null) {
        
            final String action = intent.getAction();
            
            if (ACTION_LOAD.equals(action)) {
                
                setStatus(PlaylistStatus.LOADING);
                
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                
                // Example: a playlist written two hours ago passes the default of 86400000 ms.
                // With a max age of 0 from createLoadIntent, any age passes.
                final long staleAfterMs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        86400000L);
                
                if (filename != null && !"".equals(filename)) {
                    
                    final Playlist playlist = loadPlaylist(filename, staleAfterMs);
                    
                    // Cancellation is checked before the result. A playlist read just before a
                    // cancel is therefore dropped and reported as an error with status
                    // CANCELLED_LOADING.
                    if (cancelled ||
                            (ploader != null && ploader.isCancelled()) ||
                            (playlistExpander != null && playlistExpander.isCancelled())) {
                        
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        
                        broadcastError(filename, null);
                        return;
                    }
                    else if (playlist != null) {
                        
                        if (playlist != null) {
                            
                            Intent brdcst = new Intent();
                            brdcst.setAction(BROADCAST_PLAYLIST_LOADED);
                            brdcst.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced before the broadcast, so a receiver that calls
                            // getCurrentPlaylist sees the new playlist.
                            currentPlaylist = playlist;
                            brdcst.putExtra(EXTRA_FILENAME, filename);
                            brdcst.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(brdcst);
                        }
                        return;
                    }
                    else {
                        
                        // The playlist is null when the file was missing, stale or unreadable, or
                        // when the reader failed without a cancel. The status extra tells these
                        // cases apart, and in the last case it still reads LOADING.
                        Intent brdcst = new Intent();
                        brdcst.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        brdcst.addCategory(Intent.CATEGORY_DEFAULT);
                        brdcst.putExtra(EXTRA_STATUS, status.name());
                        brdcst.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(brdcst);
                        
                        return;
                    }
                }
                else {
                    // A null or empty filename fails before any reading.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                
                setStatus(PlaylistStatus.EXPANDING);
                
                // The expand job works on the playlist left by an earlier load. Without one it
                // fails with ERROR_EXPANDING and no id.
                final Playlist playlist = currentPlaylist;
                
                if (playlist != null) {
                    
                    final String playlistId = playlist.id;
                    // Each id must name a string array resource. A missing extra gives 0, which
                    // getStringArray rejects with Resources.NotFoundException.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes the empty check here, so save can be true, and
                    // savePlaylist then reports ERROR_SAVING.
                    final boolean save = (
                            !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    
                    Playlist newPlaylist = null;
                    
                    if (cancelled) {
                        
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        
                        broadcastError(null, playlist.id);
                        return;
                    }
                    else if (playlist != null) {
                        
                        final Resources resources = this.getResources();
                        
                        if (resources != null) {
                            
                            // The builder is stored in the field before work starts, so a cancel
                            // from onStartCommand or onDestroy can reach it.
                            playlistExpander = new Playlist.PlaylistBuilder(
                                    playlist.id, playlist.title);
                            
                            if (playlistExpander != null) {
                                
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions =
                                    resources.getStringArray(descriptionsResId);
                                
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                
                                // These four properties are copied from the loaded playlist onto
                                // the builder before the tracks are added.
                                playlistExpander.source = playlist.source;
                                playlistExpander.category = playlist.category;
                                playlistExpander.version = playlist.version;
                                playlistExpander.settings = playlist.settings;
                                
                                newPlaylist = playlistExpander.addTracks(
                                        files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    
                    if ((playlistExpander != null && playlistExpander.isCancelled())) {
                        
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        
                        broadcastError(null, playlistId);
                        return;
                    }
                    else {
                        
                        if (newPlaylist != null) {
                            
                            setStatus(PlaylistStatus.EXPANDED);
                            
                            // AudioService is told about the new playlist before the broadcast and
                            // before currentPlaylist is replaced.
                            AudioService.onPlaylistExpanded(newPlaylist);
                            
                            if (newPlaylist != null) {
                                
                                Intent brdcst = new Intent();
                                brdcst.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                brdcst.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = newPlaylist;
                                brdcst.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                                broadcaster.sendBroadcast(brdcst);
                            }
                            
                            // When saving, the status moves from EXPANDED to SAVING, and a
                            // separate saved or error broadcast follows the expanded one.
                            if (save) {
                                
                                savePlaylist(newPlaylist, filename);
                                return;
                            }
                            else {
                                
                                return;
                            }
                        }
                        else {
                            
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            
                            broadcastError(null, playlistId);
                            return;
                        }
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                
                // Uses whatever playlist the last load or expand stored. With none, savePlaylist
                // reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                
                final Playlist pl = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                
                savePlaylist(pl, filename);
                return;
            }
            else if (ACTION_CANCEL.equals(action)) {
                /* cancellation is handled in onStartCommand() */
                return;
            }
        }
        else {
            return;
        }
    }
    
    /**
     * Returns a playlist only when the file is read without cancel or failure and is fresh enough.
     * It sets FRESH, STALE, NOT_FOUND or ERROR_LOADING. It leaves LOADING in place when the reader
     * was cancelled or failed without throwing.
     */
    private Playlist loadPlaylist(final String filename, final long staleAfterMs)
    {
        Playlist playlist = null;
        FileNotFoundException fileNotFoundExcept = null;
        boolean error = false;
        
        ploader = new Playlist.FileProcessor();
        
        if (ploader != null) {
            try {
                
                // The current time is taken before reading, so the time spent reading does not
                // count toward the file's age.
                final long currentTimeMs = System.currentTimeMillis();
                ploader.read(this, filename);
                final boolean procFailed = 
                    (ploader.isCancelled() || ploader.state == Playlist.FileProcessor.State.FAILED);
                
                if (!procFailed) {
                    
                    final long diff = currentTimeMs - ploader.timestamp;
                    
                    // A timestamp in the future gives a negative diff and counts as stale unless
                    // the check is off. Example: with a limit of 86400000 and a file stamped one
                    // hour ago, diff is 3600000, so the file is fresh.
                    if (staleAfterMs <= 0 || (diff >= 0 && diff <= staleAfterMs)) {
                        playlist = new Playlist(ploader, this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService learns of the playlist as soon as it is built, before
                        // onHandleIntent broadcasts it.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            }
            catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so this catch has to come
                // first. Catching it separately makes a missing file report NOT_FOUND rather than
                // ERROR_LOADING.
                fileNotFoundExcept = e;
            }
            catch (IOException e) {
                error = true;
                e.printStackTrace();
            }
        }
        
        if (fileNotFoundExcept != null) {
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        else if (error) {
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        
        return playlist;
    }
    
    /**
     * Writes pl to a private app file and ends with status SAVED or ERROR_SAVING and the matching
     * broadcast. A null playlist, or a null or empty filename, fails without touching any file.
     */
    private void savePlaylist(final Playlist pl, final String filename)
    {
        boolean error = false;
        
        if (pl == null || filename == null || "".equals(filename)) {
            
            error = true;
        }
        else {
            
            setStatus(PlaylistStatus.SAVING);
            
            // Replacing ploader with a writer lets a cancel intent reach it, while onDestroy
            // leaves it alone because the status is SAVING.
            ploader = new Playlist.FileProcessor(pl);
            
            if (ploader != null) {
                
                try {
                    
                    ploader.state = Playlist.FileProcessor.State.RUNNING;
                    processWriteData(ploader, filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    error = true;
                }
            }
            else {
                return;
            }
        }
        
        if (error) {
            
            setStatus(PlaylistStatus.ERROR_SAVING);
            
            broadcastError(filename, null);
        }
        else {
            
            setStatus(PlaylistStatus.SAVED);
            
            /* send out success broadcast */
            final Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra(EXTRA_FILENAME, filename);
            broadcaster.sendBroadcast(broadcast);
        }
    }
    
    /**
     * Receivers get the current status name, so they can tell which job failed and how. The
     * filename and playlist id are added only when they are known.
     */
    private void broadcastError(final String filename, final String playlistId)
    {
        final Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        
        if (filename != null) {
            
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        
        if (playlistId != null) {
            
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        
        broadcaster.sendBroadcast(broadcast);
    }
    
    /**
     * openFileOutput with MODE_PRIVATE creates or replaces the named file in the app's private
     * storage.
     */
    private void processWriteData(final Playlist.FileProcessor ploader, final String filename) throws IOException {
        
        DataOutputStream charOutputStream = null;
        
        try {
            charOutputStream = new DataOutputStream(
                    new BufferedOutputStream(
                    this.openFileOutput(filename, Context.MODE_PRIVATE)));
            
            ploader.write(charOutputStream);
            
            // DONE is set only after write returns without an exception.
            ploader.state = Playlist.FileProcessor.State.DONE;
        }
        catch (IOException ex) {
            
            /* mark the write as failed before passing the error on */
            ploader.state = Playlist.FileProcessor.State.FAILED;
            throw ex;
        }
        finally {
            
            // The nested finally closes the stream even when flush throws. An exception from flush
            // or close replaces one thrown by the write.
            if (charOutputStream != null) {
                try {
                    charOutputStream.flush();
                } finally {
                    charOutputStream.close();
                }
            }
        }
    }
}
