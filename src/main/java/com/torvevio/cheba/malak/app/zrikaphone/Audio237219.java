/*
 * Runs an audio playlist screen: a list of tracks plus play, pause, seek, previous, next, shuffle
 * and repeat controls that drive a bound AudioService, while a bound AudioCacheService handles
 * downloads and Audio237219_PlaylistManager loads, expands and saves the playlist. onStart binds
 * both services and registers four local-broadcast receivers, and onStop undoes both. The playlist
 * is built from resource arrays in onCreate or arrives through PLAYLIST_LOADED or
 * PLAYLIST_EXPANDED, and then syncServicePlaylist and refreshList hand it to the service and the
 * list. Shuffle and repeat modes persist in preferences. Track info goes through dialog 3, then
 * dialog 2, and setting a system sound passes permission steps first.
 */
package com.torvevio.cheba.malak.app.zrikaphone;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Serves as the click listener for the player controls and as the item-click and context-menu
 * listener for PlaylistAdapter, so taps on rows and on controls all end in this class's methods.
 */
public class Audio237219 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextListener {
    /**
     * Made in the constructor, which runs on the main thread, so runnables that lookup listeners
     * post here open and close dialogs on that thread.
     */
    private final Handler uiHandler;
    /**
     * Position of this class in the activity_000_classes array, found in onCreate. It stays -1
     * when the class is absent. Share text falls back to the title ActivityTitles gives for this
     * index.
     */
    int activityIndex;
    /**
     * Set-sound request waiting on a permission answer: 1 ringtone, 2 notification, 3 alarm, or -1
     * for none. pendingTrackIndex holds its track. Every path that ends or refuses the request
     * puts both fields back to -1.
     */
    private int pendingRequestCode;
    private int pendingTrackIndex;
    /**
     * Read again from PodcastPreferences on every onStart; it is STREAM until then.
     */
    private DownloadMode streamMode;
    /**
     * The playlist shown in the list. It can become the very object the service holds when
     * onServiceConnected adopts it, or be replaced wholesale by the manager's playlist on a LOADED
     * or EXPANDED broadcast.
     */
    private Playlist playlist;
    private CacheHelper cacheHelper;
    private Toast toast;
    private static boolean enabled = true;
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Tint for active controls, while dimColor tints shuffle and repeat when they are off. Both
     * start at the same constant and get their real values from applyToolbarColors.
     */
    private int accentColor;
    private int dimColor;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause, that is, while the
     * activity is being recreated for a configuration change.
     */
    private boolean configChanging;
    /**
     * Remembers that a spinner was asked for before the refresh menu item existed, so that
     * onCreateOptionsMenu can start it. It is saved across recreation as
     * StartProgressWhenActionReady.
     */
    private boolean refreshSpinning;
    /**
     * Whether the refresh menu item stays in the menu. It is set for expandable playlists.
     */
    private boolean refreshNeeded;
    private AudioCacheService cacheService;
    /**
     * cacheBound and serviceBound become true in the connection callbacks. serviceBinding marks a
     * bind already requested, so onStart does not issue a second bind before the callback arrives.
     * onStop clears both audio flags after unbinding.
     */
    private boolean cacheBound;
    private boolean serviceBound;
    private boolean serviceBinding;
    private MenuItem refreshItem;
    /**
     * Whether the manager rebuilds the playlist (load, expand, save) instead of it being built
     * once from resource arrays. It decides the refresh menu item, the work in onRestart and the
     * save in onStop.
     */
    private boolean playlistExpandable;
    /**
     * Switches for the context-menu entries ringtone, notification, alarm and share. All start
     * true, and shareInActionBar pins Share to the action bar.
     */
    private boolean ringtoneEnabled;
    private boolean notificationEnabled;
    private boolean alarmEnabled;
    private boolean shareEnabled;
    private boolean shareInActionBar;
    /**
     * Local-broadcast receivers. Each is created and registered in onStart when null, and
     * unregistered and nulled in onStop.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Visibility the next blink tick applies: false hides the label and true shows it again, so
     * the first tick hides it.
     */
    private boolean titleBlinkOn;
    private BlinkTimer blinkTimer;
    /**
     * At most one cache check runs: startCacheSync cancels the previous one, and onStop cancels it
     * and drops it.
     */
    private CacheSyncTask syncTask;
    /**
     * Last text passed to setTrackTitle, kept even when the view is missing. Receivers compare it
     * with the no_track string, and it is saved as StatusText.
     */
    private String statusText;
    /**
     * autoPlayPending asks for track 0 to start once both the playlist and the service exist.
     * autoPlayTrack (-1 for none) names a specific track and wins over the flag. refreshList or
     * onServiceConnected consumes both, whichever finds service and playlist first.
     */
    private boolean autoPlayPending;
    private int autoPlayTrack;
    /**
     * Display rotation read in onCreate, -1 until then.
     */
    private int lastRotation;
    /**
     * Contents of the track-info dialog (id 2). A lookup fills them, onPrepareDialog shows them
     * and onSaveInstanceState saves them, so the dialog reappears unchanged after recreation.
     * showingTrackInfo is true while it is open, and trackInfoScrollY is its text scroll offset.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    private View trackInfoView;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Uri of the last live stream whose metadata lookup returned ShoutcastMetadata.empty().
     * isNewHtml then skips a second fetch for it. It is saved as LastBad7Html.
     */
    volatile String lastBadHtml;
    /**
     * Item whose info lookup is running or about to run, and onPrepareDialog(3) starts the lookup
     * from it. It is saved as GettingTrackInfo, so a lookup cut off by recreation runs again.
     */
    AudioItem pendingItem;
    /**
     * The running lookup. The progress dialog's cancel and onDestroy cancel it, and the lookup
     * listeners set it back to null.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Delivers the service and manager broadcasts to the receivers below. It is set in onCreate,
     * before onStart registers them.
     */
    private LocalBroadcastManager broadcastManager;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Views looked up lazily and then kept. onStop drops trackTitleView and seekBar, and playTrack
     * drops trackTitleView, so those two are looked up afresh on next use.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private int toolbarColor;
    private AudioService audioService;
    private ServiceConnection serviceConnection;
    private ServiceConnection cacheConnection;
    /**
     * Reposts itself on the seek bar every 1000 ms while the service plays. Once playback stops it
     * stops reposting, and updateUi, also run for a Playing broadcast, starts it again.
     */
    private Runnable progressUpdater;

    /**
     * Sets the -1 "none" markers and the defaults, and builds the two service connections and the
     * two runnables. No view or service is touched here; those exist only from onCreate and
     * onStart on.
     */
    public Audio237219() {
        this.uiHandler = new Handler();
        this.activityIndex = -1;
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
        this.streamMode = DownloadMode.STREAM;
        this.toast = null;
        this.accentColor = -536870913;
        this.dimColor = -536870913;
        this.serviceBound = false;
        this.serviceBinding = false;
        this.ringtoneEnabled = true;
        this.notificationEnabled = true;
        this.alarmEnabled = true;
        this.shareEnabled = true;
        this.shareInActionBar = true;
        this.titleBlinkOn = false;
        this.lastRotation = -1;
        this.autoPlayTrack = -1;
        this.serviceConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName name, IBinder binder) {
                // The binder carries the service in its serviceRef. The field is set before
                // serviceBound so that updateUi and isPlayingPlaylist see it.
                Audio237219.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
                Audio237219.this.serviceBound = true;
                Audio237219.this.updateUi();
                // onStop stops the blink, so a track of this playlist still paused in the service
                // has it restarted on reconnect.
                if (Audio237219.this.audioService != null && Audio237219.this.isPlayingPlaylist() &&
                        Audio237219.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                    Audio237219.this.startTitleBlink();
                }
                // Settles which playlist the service plays. With no playlist or an empty one, the
                // service takes this screen's list without starting. If its list matches this one,
                // this screen adopts the service's object, so both share the current index and
                // state, and the adapter is switched to it. Otherwise the service keeps its own
                // list.
                if (Audio237219.this.playlist != null && Audio237219.this.audioService != null) {
                    Playlist playlist = Audio237219.this.audioService.getPlaylist();
                    if (playlist == null || playlist.size() == 0) {
                        Audio237219.this.audioService.setPlaylist(Audio237219.this.playlist);
                        Audio237219.this.audioService.startIndex = 0;
                        Audio237219.this.audioService.setAutoStart(false);
                    } else if (Audio237219.this.playlist.matches(playlist)) {
                        Audio237219.this.playlist = playlist;
                        Audio237219.this.audioService.startIndex = 0;
                        Audio237219.this.audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) Audio237219.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playlist);
                        }
                    }
                    // A requested track wins over the plain start request, which plays track 0.
                    // Both markers are cleared so refreshList does not start playback a second
                    // time.
                    if (Audio237219.this.autoPlayTrack >= 0) {
                        Audio237219.this.playTrack(Audio237219.this.autoPlayTrack);
                        Audio237219.this.autoPlayTrack = -1;
                        Audio237219.this.autoPlayPending = false;
                    } else if (Audio237219.this.autoPlayPending) {
                        Audio237219.this.playTrack(0);
                        Audio237219.this.autoPlayPending = false;
                    }
                }
                // Icons are drawn from the persisted modes, since getShuffleMode and getRepeatMode
                // read preferences first.
                Audio237219.this.updateShuffleIcon(Audio237219.this.getShuffleMode());
                Audio237219.this.updateRepeatIcon(Audio237219.this.getRepeatMode());
            }

            @Override
            public final void onServiceDisconnected(ComponentName name) {
                Audio237219.this.serviceBound = false;
            }
        };
        this.cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName name, IBinder binder) {
                // Same binder pattern as the audio connection. cacheBound is set before the file
                // checks below.
                Audio237219.this.cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
                Audio237219.this.cacheBound = true;
                AudioCacheService service = Audio237219.this.cacheService;
                // Points the cache service at the shared file audio_cache.dat. If it holds another
                // named file, that file's map is registered and saved before the switch, so no
                // entries are lost. With a loaded cache but no file name it selects the shared
                // file with true, and with no cache at all with false. When the shared file is
                // already current nothing changes.
                if ("audio_cache.dat".length() > 0) {
                    if (service.cache != null) {
                        if (!"audio_cache.dat".equals(service.currentFile)) {
                            if (service.currentFile != null && service.currentFile.length() > 0) {
                                AudioCacheService.registerCache(service.currentFile, service.cache);
                                service.saveFile(service.currentFile);
                                service.selectFile("audio_cache.dat", false);
                            } else {
                                service.selectFile("audio_cache.dat", true);
                            }
                        }
                    } else {
                        service.selectFile("audio_cache.dat", false);
                    }
                }
                // A screen-specific file, Audio237219_cache.dat, goes to AudioCacheLoader with
                // MERGE_AND_DELETE set, so its entries join the current cache. This is skipped
                // when isNotFound reports the file or it is already current.
                if ("Audio237219_cache.dat".length() > 0) {
                    if (!AudioCacheService.isNotFound(service, "Audio237219_cache.dat") &&
                            !"Audio237219_cache.dat".equals(service.currentFile)) {
                        Intent intent = new Intent(service, AudioCacheLoader.class);
                        intent.putExtra("com.torvevio.cheba.malak.app.zrikaphone.extra.FILENAME", "Audio237219_cache.dat");
                        intent.putExtra("com.torvevio.cheba.malak.app.zrikaphone.extra.MERGE_AND_DELETE", true);
                        service.startService(intent);
                    }
                }
                // The cache check runs now that the service is bound, though startCacheSync does
                // nothing until the playlist is there too.
                Audio237219.this.startCacheSync();
            }

            @Override
            public final void onServiceDisconnected(ComponentName name) {
                Audio237219.this.cacheBound = false;
                Audio237219.this.cacheHelper = null;
            }
        };
        // Toggles the current-time label between VISIBLE and INVISIBLE. INVISIBLE keeps the
        // label's space, so the controls do not shift while it blinks.
        this.blinkTimer = new BlinkTimer(new Runnable() {
            @Override
            public final void run() {
                // A tick before the label exists does nothing and leaves titleBlinkOn unchanged.
                if (Audio237219.this.currentTimeView != null) {
                    Audio237219.this.currentTimeView.setVisibility(Audio237219.this.titleBlinkOn ? View.VISIBLE : View.INVISIBLE);
                    Audio237219.this.titleBlinkOn = !Audio237219.this.titleBlinkOn;
                }
            }
        });
        this.progressUpdater = new Runnable() {
            @Override
            public final void run() {
                if (Audio237219.this.audioService != null && Audio237219.this.seekBar != null) {
                    final int position = Audio237219.this.audioService.getPosition();
                    // -1 from getPosition means no position yet. The label then reads 0:00, while
                    // the bar gets the -1 as given.
                    if (position != -1) {
                        Audio237219.this.seekBar.setProgress(position);
                        Audio237219.this.setCurrentTime(TimeFormatter.format(position));
                    } else {
                        Audio237219.this.seekBar.setProgress(position);
                        Audio237219.this.setCurrentTime("0:00");
                    }
                    // Rescheduling only while playing ends the chain on pause or stop without a
                    // removeCallbacks call.
                    if (Audio237219.this.audioService.isPlaying()) {
                        Audio237219.this.seekBar.postDelayed(Audio237219.this.progressUpdater, 1000L);
                    }
                }
            }
        };
    }

    /**
     * Builds the event name audio_event from the activity type.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Builds the share line for a track inside the listening_to string. A titled item gives "Title
     * (Artist, Album, Year)" with only the non-empty parts, and no brackets when there are none. A
     * shareable item then gets a space and its uri, and an untitled item gives just its uri.
     * Example: title Song, artist A, no album, year 1999, not shareable, gives "Song (A, 1999)".
     */
    private String getNowPlayingText(final AudioItem item) {
        String text = "";
        if (item != null) {
            final String title = item.title;
            if (title != null && title.length() > 0) {
                text = title;
                final String artist = item.artist;
                final String album = item.album;
                final String year = item.year;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String details = text + " (";
                    if (hasArtist) {
                        details += artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasAlbum) {
                        details += album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasYear) {
                        details += year;
                    }
                    text = details + ")";
                }
                // Only titled items append the uri. The untitled branch already uses the uri as
                // the whole text, so it never appears twice.
                if (item.isShareable()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.uri;
                }
            } else {
                final String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        // A null item, or one with no title and no uri, still yields the listening_to string with
        // empty text in it.
        return this.getString(R.string.listening_to, text);
    }

    /**
     * Entry point for setting a track as a system sound once WRITE_SETTINGS is settled. Request
     * codes 1, 2 and 3 map to the ringtone, notification and alarm sound types. The code
     * doubles as the permission request code, so onRequestPermissionsResult can route the answer.
     */
    private void requestAndSetSound(final int pendingRequestCode, final int pendingTrackIndex) {
        // Stored first so the permission dialog, onRequestPermissionsResult and onActivityResult
        // can pick up the request later.
        this.pendingRequestCode = pendingRequestCode;
        this.pendingTrackIndex = pendingTrackIndex;
        // With the permission granted the sound is set at once.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED) {
            // Codes other than 1 to 3 fall through the switch without setting anything, but still
            // clear the pending request below.
            switch (pendingRequestCode) {
                case 1:
                    this.startSetSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    this.startSetSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    this.startSetSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // Cleared after dispatch so that a later permission or settings result does not repeat
            // the request.
            this.pendingRequestCode = -1;
            this.pendingTrackIndex = -1;
        } else if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
            this.showPermissionDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(final DialogInterface dialogInterface, final int n) {
                    // Any answer other than "go ahead" drops the pending request.
                    switch (n) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // The answer lands in onRequestPermissionsResult under this same code,
                            // which maps it back to the sound type.
                            ActivityCompat.requestPermissions(Audio237219.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, Audio237219.this.pendingRequestCode);
                            break;
                        default:
                            Audio237219.this.pendingRequestCode = -1;
                            Audio237219.this.pendingTrackIndex = -1;
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                            Audio237219.this.pendingRequestCode = -1;
                            Audio237219.this.pendingTrackIndex = -1;
                            break;
                    }
                }
            }, new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(final DialogInterface dialogInterface) {
                    Audio237219.this.pendingRequestCode = -1;
                    Audio237219.this.pendingTrackIndex = -1;
                }
            });
        } else {
            // On a first request, or when the system shows no rationale, the permission is asked
            // for directly. The pending fields stay set until onRequestPermissionsResult clears
            // them.
            ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, pendingRequestCode);
        }
    }

    /**
     * Asks the playlist manager service to read Audio237219_playlist.json, with n as its
     * MAX_AGE_MILLISECS extra. onCreate and onRestart pass 86400000 ms, which is 24 hours, and
     * onCreate passes 0 while a track-info dialog is shown or being restored. The answer comes
     * back to PlaylistManagerReceiver, where PLAYLIST_NOT_LOADED turns into an expand from
     * resources.
     */
    private void loadPlaylist(final long n) {
        final Intent intent = new Intent("com.torvevio.cheba.malak.app.zrikaphone.Audio237219.PlaylistManager.action.LOAD", null, this, Audio237219_PlaylistManager.class);
        intent.putExtra("com.torvevio.cheba.malak.app.zrikaphone.PlaylistManager.extra.FILENAME", "Audio237219_playlist.json");
        intent.putExtra("com.torvevio.cheba.malak.app.zrikaphone.PlaylistManager.extra.MAX_AGE_MILLISECS", n);
        this.startService(intent);
    }

    /**
     * Fills the dialog fields for a live stream. With real metadata the title gets the current
     * song after a blank line, and the stream section lists status, current and unique listeners,
     * peak, maximum and bitrate, one per line. Status 0 reads offline and anything else online.
     * Artist, album and year are emptied, so onPrepareDialog hides their sections.
     */
    private void fillShoutcastTrackInfo(final AudioItem item, final ShoutcastMetadata metadata) {
        String shoutcast;
        // Compared by reference with the object ShoutcastMetadata.empty() returns. A null and that
        // object both give a dialog with the title alone.
        if (metadata != null && metadata != ShoutcastMetadata.empty()) {
            final String separator = System.getProperty("line.separator");
            this.trackInfoTitle = metadata.getCurrentSong().length() > 0 ? item.title + separator + separator + metadata.getCurrentSong() : item.title;
            shoutcast = new StringBuilder()
                    .append(this.getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(separator)
                    .append(this.getString(R.string.metadata_current_listeners, Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))).append(separator)
                    .append(this.getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners))).append(separator)
                    .append(this.getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners))).append(separator)
                    .append(this.getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate))).toString();
        } else {
            this.trackInfoTitle = item.title;
            shoutcast = "";
        }
        this.trackInfoShoutcast = shoutcast;
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }

    /**
     * Listener target of the live lookup. The task fields are cleared at once, and the dialog work
     * is posted to uiHandler, which removes the progress dialog, fills the fields and opens the
     * details dialog at its top.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastMetadata metadata) {
        this.trackInfoTask = null;
        this.pendingItem = null;
        if (this.uiHandler != null) {
            this.uiHandler.post(new Runnable() {
                @Override
                public final void run() {
                    // removeDialog drops the managed progress dialog, so the activity does not
                    // bring it back after recreation.
                    Audio237219.this.removeDialog(3);
                    Audio237219.this.fillShoutcastTrackInfo(item, metadata);
                    Audio237219.this.trackInfoScrollY = 0;
                    Audio237219.this.showingTrackInfo = true;
                    Audio237219.this.showDialog(2);
                    // A stream whose page could not be had is not looked up again.
                    if (metadata == ShoutcastMetadata.empty()) {
                        Audio237219.this.lastBadHtml = item.uri;
                    }
                }
            });
        }
    }

    /**
     * Ends the running lookup, as its listener does before showing the result.
     */
    void finishTrackInfoRequest() {
        this.trackInfoTask = null;
        this.pendingItem = null;
    }

    /**
     * A new result opens the details dialog (2) at its top.
     */
    void prepareDetailsDialog() {
        this.trackInfoScrollY = 0;
    }

    /**
     * Nothing to do before the dialog opens: showDialog(2) runs onPrepareDialog(2), which fills
     * trackInfoView from the trackInfo fields.
     */
    void updateDetailsWebView() {
    }

    /**
     * Nothing in this app loads playlist items or reads them.
     */
    void onPlaylistItemsLoaded(final AudioItem item, final PlaylistItems items) {
    }

    /**
     * SHUFFLE keeps whatever drawable is set and only tints it with accentColor. SEQUENTIAL and
     * any other mode reset the shuffle drawable and tint it with dimColor.
     */
    private void updateShuffleIcon(final Playlist.PlaylistMode playlistMode) {
        final ImageButton imageButton = this.findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (playlistMode) {
                case SEQUENTIAL: {
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.dimColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE: {
                    imageButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.dimColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Applies a shuffle mode to both this screen's playlist and the service's, then redraws the
     * icon, stores the mode under PLAYLIST_MODE and shows s as a toast when it is non-empty. Menu
     * items pass null to get no toast. When the two fields hold the same object, it is shuffled
     * once and the copy below rebuilds an equal order list.
     */
    private void setShuffleMode(final Playlist.PlaylistMode shuffleMode, final String s) {
        if (this.playlist != null) {
            this.playlist.mode = shuffleMode;
            if (shuffleMode == Playlist.PlaylistMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist playlist;
        if (this.audioService != null) {
            playlist = this.audioService.getPlaylist();
        } else {
            playlist = null;
        }
        if (playlist != null) {
            playlist.mode = shuffleMode;
            if (shuffleMode == Playlist.PlaylistMode.SHUFFLE) {
                boolean copied = false;
                // Reuse this activity's shuffle order when it fits the service's playlist.
                if (this.playlist != null && this.playlist.shuffleOrder != null && (playlist.items == null
                        || playlist.items.size() == 0 || this.playlist.shuffleOrder.size() == playlist.items.size())) {
                    // Example: both lists hold 10 tracks, so the service takes a copy of this
                    // 10-entry order and both play in the same order. Had the service list 12
                    // tracks, the sizes would differ and it would shuffle on its own. An empty or
                    // item-less service list also takes the copy.
                    playlist.shuffleOrder = new ArrayList<>(this.playlist.shuffleOrder);
                    copied = true;
                }
                if (!copied) {
                    playlist.shuffle();
                }
            }
        }
        this.updateShuffleIcon(shuffleMode);
        final SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes before returning. getShuffleMode reads the value back on every
                // toggle and every menu display.
                edit.commit();
            }
        }
        if (s != null && s.length() > 0) {
            this.showToast(s);
        }
    }

    /**
     * ONE_TRACK shows the repeat-one drawable. ONE_TRACK and ALL_TRACKS are tinted accentColor as
     * active, and OFF and any other value get the plain repeat drawable tinted dimColor.
     */
    private void updateRepeatIcon(final Playlist.RepeatMode repeatMode) {
        final ImageView imageView = this.findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                case OFF: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.dimColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.dimColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Pushes the repeat mode to the service and to this playlist, redraws the icon, persists the
     * mode as REPEAT_MODE and toasts s when it is non-empty. A missing service or playlist is
     * skipped.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String s) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        this.updateRepeatIcon(repeatMode);
        final SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (s != null && s.length() > 0) {
            this.showToast(s);
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by its which argument
     * (BUTTON_POSITIVE or BUTTON_NEGATIVE). Back or an outside touch cancels instead and goes to
     * onCancelListener, so callers handle all three outcomes.
     */
    private void showPermissionDialog(final String s, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this).setMessage(s).setPositiveButton(android.R.string.ok, onClickListener);
        builder.setNegativeButton(android.R.string.cancel, onClickListener);
        builder.setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Play and pause are mutually exclusive. Pause shows only when playing and the
     * service is on this playlist.
     */
    private void updatePlayButtons(final boolean playing) {
        boolean showPause;
        if (playing && this.isPlayingPlaylist()) {
            showPause = true;
        } else {
            showPause = false;
        }
        // Looked up on first use, since the controls come from the ViewStub inflated in onCreate.
        if (this.playButton == null) {
            this.playButton = this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only with the cache service bound and a non-empty path that exists on disk.
     * CacheSyncTask calls it on its worker thread, and the context menu calls it on the main
     * thread.
     */
    private boolean isCachedFileAvailable(final String s) {
        return this.cacheService != null && s != null && s.length() > 0 && new File(s).exists();
    }

    /**
     * False for a null uri or for the stream last found to give empty metadata. onPrepareDialog
     * then shows the dialog at once instead of fetching again.
     */
    private boolean isNewHtml(final String s) {
        return s != null && !s.equals(this.lastBadHtml);
    }

    /**
     * First step when the app may not change system settings. It explains why, and on OK opens the
     * system MANAGE_WRITE_SETTINGS screen for this package with request code 50.
     * onActivityResult(50) checks the setting again and, if it is allowed, continues with
     * requestAndSetSound for the stored request. Cancel or back drops the request.
     */
    private void requestSettingsPermission(final int pendingRequestCode, final int pendingTrackIndex) {
        this.pendingRequestCode = pendingRequestCode;
        this.pendingTrackIndex = pendingTrackIndex;
        this.showPermissionDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialogInterface, final int n) {
                switch (n) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.torvevio.cheba.malak.app.zrikaphone"));
                        Audio237219.this.startActivityForResult(intent, 50);
                        break;
                    }
                    default: {
                        Audio237219.this.pendingRequestCode = -1;
                        Audio237219.this.pendingTrackIndex = -1;
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE: {
                        Audio237219.this.pendingRequestCode = -1;
                        Audio237219.this.pendingTrackIndex = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(final DialogInterface dialogInterface) {
                Audio237219.this.pendingRequestCode = -1;
                Audio237219.this.pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Hands a freshly loaded playlist to the service while keeping its current track. A service
     * with no playlist just takes the new one. Otherwise this screen's old playlist is compared
     * with the service's field by field. When they differ and the service list does not match the
     * new one, the method returns and the service keeps its own list. The new list also gets the
     * service's playback state.
     */
    private void syncServicePlaylist(final Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            final Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.reset();
                final Playlist current = this.playlist;
                boolean same = true;
                // The same object, which onServiceConnected can produce, counts as equal without
                // the field checks. A null or non-Playlist field counts as different.
                if (current != servicePlaylist) {
                    if (current instanceof Playlist) {
                        if (!ObjectUtils.equal(servicePlaylist.name, current.name) || !ObjectUtils.equal(servicePlaylist.id, current.id)
                                || !ObjectUtils.equal(servicePlaylist.title, current.title) || !ObjectUtils.equal(servicePlaylist.folder, current.folder)
                                || !ObjectUtils.equal(servicePlaylist.mode, current.mode) || !ObjectUtils.equal(servicePlaylist.source, current.source)
                                || !ObjectUtils.equal(servicePlaylist.repeatMode, current.repeatMode) || !ObjectUtils.equal(servicePlaylist.currentIndex, current.currentIndex)
                                || !ObjectUtils.equal(servicePlaylist.items, current.items) || !ObjectUtils.equal(servicePlaylist.shuffleOrder, current.shuffleOrder)) {
                            same = false;
                        }
                    } else {
                        same = false;
                    }
                }
                if (!same) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // Picks the new list's current track. The service list's current index is kept
                    // if the item there is the service's current item. Otherwise the new list is
                    // searched for that item, first by equals and then by case-insensitive uri.
                    // Example: the service plays b.mp3, its index points elsewhere, and the new
                    // list has b.mp3 at 5, so track 5 becomes current.
                    int index = servicePlaylist.getCurrentTrack();
                    if (index == -1 || !AudioItem.areEqual(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        final AudioItem currentItem = this.audioService.getCurrentItem();
                        index = -1;
                        if (currentItem != null) {
                            // Look for the playing item first by equality, then by its uri.
                            if (newPlaylist.items != null) {
                                final int size = newPlaylist.items.size();
                                for (int n = 0; n < size; n++) {
                                    if (currentItem.equals(newPlaylist.items.get(n))) {
                                        index = n;
                                        break;
                                    }
                                }
                            }
                            if (index == -1) {
                                final String uri = currentItem.uri;
                                if (newPlaylist.items != null && uri != null) {
                                    final int size = newPlaylist.items.size();
                                    for (int n = 0; n < size; n++) {
                                        if (uri.equalsIgnoreCase(newPlaylist.items.get(n).uri)) {
                                            index = n;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // A -1 from a failed search, or an index past the new list's end, leaves the
                    // new list's own current track.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentTrack(index);
                    }
                }
                newPlaylist.playbackState = this.audioService.getState();
            }
            // startIndex is reset to 0 each time the service gets a playlist from this screen.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startIndex = 0;
        }
    }

    /**
     * One Toast is reused with its text replaced, so quick successive messages replace each other
     * instead of queueing. Null or empty text shows nothing.
     */
    private void showToast(final String text) {
        if (text != null && text.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }

    /**
     * Colours the player controls. A color of -1 means taking it from the theme, as the primary
     * colour of the toolbar_theme attribute; with no such theme the current accentColor is kept.
     * dimColor starts equal to accentColor and becomes a blend when the theme exists. Playback
     * buttons, title and times get accentColor, and shuffle and repeat get dimColor.
     */
    private void applyToolbarColors(int color) {
        if (color == -1) {
            final int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                this.accentColor = color;
            }
        } else {
            this.accentColor = color;
        }
        this.dimColor = this.accentColor;
        final int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.dimColor = ThemeUtils.blendColor(ThemeUtils.getThemedContext(this, toolbarTheme), this.accentColor);
        }
        final ImageView play = this.findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pause = this.findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView trackTitle = this.findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(this.accentColor);
        }
        final TextView timeCurrent = this.findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(this.accentColor);
        }
        final ImageView prev = this.findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView next = this.findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView shuffle = this.findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(this.dimColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView repeat = this.findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(this.dimColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView timeTotal = this.findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(this.accentColor);
        }
    }

    /**
     * Checks in order for mounted external storage, a playlist, a valid index with an item, a
     * track that is not a live stream and, for ringtones, a phone. The first failed check shows a
     * long toast naming the problem. Otherwise SetRingtoneService gets the item, the playlist
     * folder and the type. The type must be a RingtoneManager type, because getTypeLabel throws on
     * anything else.
     */
    private void startSetSound(final int trackIndex, final int type) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem item;
                if (this.playlist.isValidIndex(trackIndex)) {
                    item = this.playlist.getItem(trackIndex);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.source.isLive()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getTypeLabel(type)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // A ringtone is refused on devices without telephony.
                    if (!this.hasPhone() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    final Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.torvevio.cheba.malak.app.zrikaphone.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.torvevio.cheba.malak.app.zrikaphone.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.torvevio.cheba.malak.app.zrikaphone.SetRingtoneService.RINGTONE_TYPE", type);
                    this.startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getTypeLabel(type)), Toast.LENGTH_LONG).show();
    }

    private void setTotalTime(final String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = this.findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    /**
     * Starts a track in the service from this screen's playlist. The local current index moves
     * even without a service, but playback needs an item at that index in the adapter's playlist
     * and a bound service. Starting with startService as well as binding keeps the service running
     * after this screen unbinds in onStop.
     */
    private void playTrack(final int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentTrack(trackIndex);
        }
        final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (((adapter != null) ? (adapter.playlist != null ? adapter.playlist.getItem(trackIndex) : null) : null) != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startIndex = 0;
            this.audioService.setAutoStart(false);
            final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.torvevio.cheba.malak.app.zrikaphone.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            this.trackTitleView = null;
            // If the service is not bound yet, the same intent binds it, and onServiceConnected
            // then runs updateUi. Otherwise the UI is updated at once.
            if (!this.serviceBound) {
                this.serviceBinding = true;
                this.bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                this.updateUi();
            }
        }
    }

    private void setCurrentTime(final String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    /**
     * Only the ringtone, notification and alarm types are valid. Anything else throws, so callers
     * must pass the mapped type, not the request code.
     */
    private String getTypeLabel(final int type) {
        String label = null;
        switch (type) {
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
            case RingtoneManager.TYPE_RINGTONE: {
                label = this.getString(R.string.ringtone);
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                label = this.getString(R.string.notification_sound);
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                label = this.getString(R.string.alarm_sound);
                break;
            }
        }
        return label;
    }

    /**
     * Records the text even when the view is not there yet, so onSaveInstanceState and the
     * receivers' no_track checks see it.
     */
    private void setTrackTitle(final String statusText) {
        this.statusText = statusText;
        if (this.trackTitleView == null) {
            this.trackTitleView = this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(statusText);
        }
    }

    /**
     * Rebuilds the playlist from the resource arrays through the manager. The manager's current
     * playlist is first replaced by one made from key, source, modes and class name. Then EXPAND
     * is sent with the four array ids and the file name, to be saved afterwards. The spinner runs
     * until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast stops it.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.torvevio.cheba.malak.app.zrikaphone.Audio237219.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio237219_PlaylistManager.class);
        final Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.key = "Audio237219/playlist_719750_408968_237219";
        playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistBuilder.mode = this.getShuffleMode();
        playlistBuilder.repeatMode = this.getRepeatMode();
        playlistBuilder.className = this.getClass().getName();
        Audio237219_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
        intent.putExtra("com.torvevio.cheba.malak.app.zrikaphone.PlaylistManager.extra.FILES_RES_ID", R.array.Audio237219_track_files);
        intent.putExtra("com.torvevio.cheba.malak.app.zrikaphone.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio237219_track_titles);
        intent.putExtra("com.torvevio.cheba.malak.app.zrikaphone.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio237219_track_descriptions);
        intent.putExtra("com.torvevio.cheba.malak.app.zrikaphone.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio237219_track_types);
        intent.putExtra("com.torvevio.cheba.malak.app.zrikaphone.PlaylistManager.extra.FILENAME", "Audio237219_playlist.json");
        intent.putExtra("com.torvevio.cheba.malak.app.zrikaphone.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.startRefreshSpinner();
    }

    /**
     * Shows the current playlist in the list and handles any pending autoplay. It runs once the
     * playlist exists: at the end of onCreate for resource playlists, and after LOADED or EXPANDED
     * broadcasts.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        this.startCacheSync();
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist));
        } else {
            final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // getPreferences is this activity's own file, separate from getPrefs. savePosition writes
        // listIndex, and the default of 0 is the top.
        final SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            final int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        // Autoplay runs only with a bound service. Otherwise the markers stay, and
        // onServiceConnected acts on them.
        if (this.playlist != null && this.audioService != null) {
            if (autoPlayTrack >= 0) {
                final boolean samePlaylist = this.playlist.matches(this.audioService.getPlaylist());
                // && binds tighter than ||, so the track plays when the service is idle, or when
                // it is paused on a different playlist. A track already playing, or paused on this
                // playlist, is left alone, though the marker is still consumed.
                if (this.audioService.isIdle() || this.audioService.isPaused() && !samePlaylist) {
                    this.playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!this.autoPlayPending) {
                    return;
                }
                final boolean samePlaylist = this.playlist.matches(this.audioService.getPlaylist());
                if (this.audioService.isIdle() || this.audioService.isPaused() && !samePlaylist) {
                    this.playTrack(0);
                }
            }
            this.autoPlayPending = false;
        }
    }

    /**
     * Named preferences for the shuffle and repeat modes, separate from getPreferences, which
     * holds the list position.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.torvevio.cheba.malak.app.zrikaphone.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Takes the persisted value first, with OFF as default. Enum.valueOf never returns null and
     * throws on an unknown name, so the fallback to the playlist, the service or OFF runs only
     * when there are no preferences.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        final SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same lookup as getRepeatMode but for the shuffle mode, with SEQUENTIAL as default.
     */
    private Playlist.PlaylistMode getShuffleMode() {
        Playlist.PlaylistMode playlistMode = null;
        final SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            playlistMode = Playlist.PlaylistMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.PlaylistMode.SEQUENTIAL.name()));
        }
        if (playlistMode == null) {
            if (this.playlist != null) {
                playlistMode = this.playlist.mode;
            } else if (this.audioService != null) {
                playlistMode = this.audioService.getShuffleMode();
            } else {
                playlistMode = Playlist.PlaylistMode.SEQUENTIAL;
            }
        }
        return playlistMode;
    }

    /**
     * Saves the first fully visible row so refreshList can scroll back to it. A -1, returned when
     * no row is fully visible, becomes 0. With a playlist, the player state and current track are
     * stored too. Nothing is saved before the layout manager exists.
     */
    private void savePosition() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }
            final SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                final SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", position);
                    if (playlist != null) {
                        edit.putString("playerState", playlist.playbackState.name());
                        edit.putInt("currentTrack", playlist.getCurrentTrack());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * True only with a bound service whose playlist matches this screen's. Only then do the
     * receivers, the seek bar and the previous and next buttons act on the service.
     */
    private boolean isPlayingPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist());
    }

    /**
     * There is no runtime settings check below API level M, so only later versions ask
     * Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }

    /**
     * A missing TelephonyManager is treated as having a phone.
     */
    private boolean hasPhone() {
        final TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Before onCreateOptionsMenu has made the refresh item, this only remembers the request. Once
     * the item exists, a ProgressBar replaces its action view and the flag is cleared, since
     * nothing waits any more.
     */
    private void startRefreshSpinner() {
        this.refreshSpinning = (this.refreshItem == null);
        if (this.refreshItem != null) {
            MenuItemCompat.setActionView(this.refreshItem, new ProgressBar(this));
        }
    }

    /**
     * Restores the normal refresh icon and clears any waiting request.
     */
    private void stopRefreshSpinner() {
        if (this.refreshItem != null) {
            MenuItemCompat.setActionView(this.refreshItem, null);
        }
        this.refreshSpinning = false;
    }

    /**
     * Brings the player strip in line with the service. While this playlist is the service's, the
     * seek bar is enabled; once the track is prepared the bar gets the duration as maximum, the
     * position and both times are set, and polling starts if it plays. Otherwise the bar is
     * disabled and zeroed, both times read 0:00, the title says no_track, blinking stops and the
     * rows are redrawn.
     */
    private void updateUi() {
        // Looked up on every call, since onStop clears it.
        this.seekBar = this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && this.isPlayingPlaylist()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.isPrepared()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // A title already shown is kept unless it is the no_track text, so now-playing
                    // text from broadcasts is not overwritten.
                    if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                        this.setTrackTitle(this.audioService.getNowPlaying());
                    }
                    final int position = this.audioService.getPosition();
                    String current;
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        current = TimeFormatter.format(position);
                    } else {
                        this.seekBar.setProgress(0);
                        current = "0:00";
                    }
                    this.setCurrentTime(current);
                    final int duration = this.audioService.getDuration();
                    String totalTime;
                    if (duration != -1) {
                        totalTime = TimeFormatter.format(duration);
                    } else {
                        totalTime = "0:00";
                    }
                    this.setTotalTime(totalTime);
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                // A new listener is set on each call. Only user drags act: the service seeks only
                // while it still plays this playlist, but the time label follows the drag either
                // way.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                        if (fromUser && Audio237219.this.audioService != null) {
                            if (isPlayingPlaylist()) {
                                Audio237219.this.audioService.seekTo(progress);
                            }
                            Audio237219.this.setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(final SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(final SeekBar seekBar) {
                    }
                });
                this.updatePlayButtons(this.audioService.isPlaying());
            } else {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                this.updatePlayButtons(false);
                this.setCurrentTime("0:00");
                this.setTotalTime("0:00");
                this.setTrackTitle(this.getString(R.string.no_track));
                this.stopTitleBlink();
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Stores this playlist in the manager's static slot before sending SAVE for
     * Audio237219_playlist.json. PLAYLIST_SAVED comes back to PlaylistManagerReceiver, which takes
     * no action for it.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.torvevio.cheba.malak.app.zrikaphone.Audio237219.PlaylistManager.action.SAVE", null, this, Audio237219_PlaylistManager.class);
        intent.putExtra("com.torvevio.cheba.malak.app.zrikaphone.PlaylistManager.extra.FILENAME", "Audio237219_playlist.json");
        Audio237219_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * The running flag guards against a second posting chain when Paused arrives more than once.
     * The first tick comes after the timer's interval.
     */
    private void startTitleBlink() {
        if (this.blinkTimer != null) {
            final BlinkTimer timer = this.blinkTimer;
            if (!timer.running) {
                timer.handler.postDelayed(timer.runnable, timer.interval);
                timer.running = true;
            }
        }
    }

    /**
     * Removes pending ticks and makes the label visible, so stopping mid-blink never leaves it
     * hidden.
     */
    private void stopTitleBlink() {
        if (this.blinkTimer != null && this.currentTimeView != null) {
            final BlinkTimer timer = this.blinkTimer;
            timer.handler.removeCallbacks(timer.runnable);
            timer.running = false;
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A negative position is ignored, and any other position plays that track.
     */
    @Override
    public final void onItemClick(final int position) {
        if (position < 0) {
            return;
        }
        this.playTrack(position);
        getEventName();
        this.getActivityTitleForAnalytics();
    }

    /**
     * Builds a row's long-press menu. Each entry uses the track index as its item id and its
     * action as its group id, which onContextItemSelected switches on: 6 info, 1 ringtone, 2
     * notification, 3 alarm, 4 share, then 11 to 19 for downloads and playback. An invalid index
     * gets no entries.
     */
    @Override
    public final void onCreateItemContextMenu(final ContextMenu menu, final int n) {
        if (this.playlist != null && this.playlist.isValidIndex(n)) {
            final AudioItem item = this.playlist.getItem(n);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, n, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Ringtone is offered only with telephony, matching the refusal in startSetSound.
            if (this.ringtoneEnabled && this.hasPhone()) {
                menu.add(1, n, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationEnabled) {
                menu.add(2, n, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmEnabled) {
                menu.add(3, n, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareEnabled) {
                menu.add(4, n, 0, R.string.audio_context_menu_share);
            }
            // Player and cache entries, groups 11 to 19, each offered when it applies.
            if (item != null) {
                // Without a bound cache service CacheItem.empty() is used, so what it reports
                // drives the entries below.
                final CacheItem cached = this.cacheService != null ? this.cacheService.getItem(item.uri) : CacheItem.empty();
                final boolean downloaded = this.isCachedFileAvailable(cached.path);
                // A row is current when this playlist is the service's, the row is its current
                // track and the service is playing or paused.
                final boolean current = this.audioService != null && this.playlist.matches(this.audioService.getPlaylist())
                        && this.playlist.isCurrentTrack(n) && (this.audioService.isPlaying() || this.audioService.isPaused());
                // While the track is queued or downloading, only Cancel is offered. Otherwise
                // Download and play and Download appear for cacheable, non-live tracks not yet on
                // disk.
                if (cached.state == CacheItem.CacheState.QUEUED || cached.state == CacheItem.CacheState.DOWNLOADING) {
                    menu.add(13, n, 0, R.string.audio_context_menu_cancel_download);
                } else if (item.isCacheable() && !item.source.isLive() && !downloaded) {
                    menu.add(11, n, 0, R.string.audio_context_menu_download_and_play);
                    menu.add(12, n, 0, R.string.audio_context_menu_download);
                }
                if (current && this.audioService.isPlaying()) {
                    menu.add(16, n, 0, R.string.audio_context_menu_pause);
                } else {
                    // Saved progress above 0 offers Resume (15) instead of Play (14); both start
                    // the track through playTrack.
                    menu.add(cached.progress > 0 ? 15 : 14, n, 0, cached.progress > 0 ? R.string.audio_context_menu_resume : R.string.audio_context_menu_play);
                }
                if (current) {
                    menu.add(17, n, 0, R.string.audio_context_menu_stop);
                }
                // Restart appears for the current track or for one with saved progress, since it
                // resets both.
                if (current || cached.progress > 0) {
                    menu.add(18, n, 0, R.string.audio_context_menu_restart);
                }
                if (downloaded) {
                    menu.add(19, n, 0, R.string.audio_context_menu_delete_download);
                }
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio237219_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * The same array onCreate searches to find activityIndex.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the write-settings screen opened by requestSettingsPermission. Its result
     * code is not used; the setting is read again instead. If writing is allowed and a request is
     * pending, the storage step runs next, and if not, the request is dropped.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingTrackIndex != -1) {
                    this.requestAndSetSound(this.pendingRequestCode, this.pendingTrackIndex);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control strip. Play sends this playlist to the service and plays its current
     * track, or track 0 when there is no playlist. Unlike playTrack it needs an already bound
     * service and does nothing otherwise. Pause and stop reach the service as intents.
     */
    @Override
    public void onClick(final View view) {
        if (view != null) {
            switch (view.getId()) {
                case R.id.play: {
                    if (this.audioService != null) {
                        this.audioService.setPlaylist(this.playlist);
                        this.audioService.startIndex = 0;
                        final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                        intent.putExtra("com.torvevio.cheba.malak.app.zrikaphone.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentTrack() : 0);
                        intent.putExtra("com.torvevio.cheba.malak.app.zrikaphone.extra.PLAYER_TYPE", 0);
                        this.startService(intent);
                        getEventName();
                        this.getActivityTitleForAnalytics();
                    }
                    return;
                }
                case R.id.pause: {
                    if (this.audioService != null) {
                        this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    }
                    return;
                }
                case R.id.stop: {
                    if (this.audioService != null) {
                        this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    }
                    return;
                }
                case R.id.prev: {
                    // When the service plays this list, the service moves. Otherwise only this
                    // list's current index moves, and the rows are redrawn to show it.
                    if (this.isPlayingPlaylist()) {
                        this.startService(new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass()));
                        return;
                    }
                    if (this.playlist != null) {
                        this.playlist.previous();
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        return;
                    }
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
                case R.id.next: {
                    if (this.isPlayingPlaylist()) {
                        this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                        return;
                    }
                    if (this.playlist != null) {
                        this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        return;
                    }
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
                case R.id.indicator_shuffle: {
                    // The mode is read from preferences, so the toggle follows the stored state,
                    // not the playlist field.
                    if (this.getShuffleMode() == Playlist.PlaylistMode.SEQUENTIAL) {
                        this.setShuffleMode(Playlist.PlaylistMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                        return;
                    }
                    this.setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                    return;
                }
                case R.id.indicator_repeat: {
                    // Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a
                    // toast for each step.
                    switch (this.getRepeatMode()) {
                        case OFF: {
                            this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                            break;
                        }
                        case ONE_TRACK: {
                            this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                            break;
                        }
                        case ALL_TRACKS: {
                            this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Runs the entry chosen in the row menu. The item id is the track index and the group id the
     * action, as onCreateItemContextMenu set them. An id of -1 and unknown groups go to the base
     * class.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        final int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        final int groupId = item.getGroupId();
        // Info remembers the item and opens the progress dialog, and onPrepareDialog(3) starts the
        // lookup.
        if (groupId == 6) {
            if (this.playlist != null) {
                final AudioItem selected = this.playlist.getItem(itemId);
                if (selected != null) {
                    selected.source.isLive();
                    this.pendingItem = selected;
                    this.showDialog(3);
                }
            }
            return true;
        }
        switch (groupId) {
            // Setting a sound needs WRITE_SETTINGS first and storage access second. The request
            // code equals the group, 1 to 3.
            case 1: {
                if (this.ringtoneEnabled) {
                    if (this.canWriteSettings()) {
                        this.requestAndSetSound(1, itemId);
                        return true;
                    }
                    this.requestSettingsPermission(1, itemId);
                    return true;
                }
                return true;
            }
            case 2: {
                if (this.notificationEnabled) {
                    if (this.canWriteSettings()) {
                        this.requestAndSetSound(2, itemId);
                        return true;
                    }
                    this.requestSettingsPermission(2, itemId);
                    return true;
                }
                return true;
            }
            case 3: {
                if (this.alarmEnabled) {
                    if (this.canWriteSettings()) {
                        this.requestAndSetSound(3, itemId);
                        return true;
                    }
                    this.requestSettingsPermission(3, itemId);
                    return true;
                }
                return true;
            }
            case 4: {
                if (this.shareEnabled) {
                    Intent intent = null;
                    if (this.playlist != null) {
                        final AudioItem selected = this.playlist.getItem(itemId);
                        if (selected != null) {
                            final String text = this.getNowPlayingText(selected);
                            // Empty text falls back to the listening_to string with this screen's
                            // title.
                            final String shareText = text.length() == 0
                                    ? this.getString(R.string.listening_to, ActivityTitles.getTitle(this, this.activityIndex)) : text;
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        this.startActivity(intent);
                        return true;
                    }
                }
                return true;
            }
            // Download and play builds a PendingIntent that plays this track in AudioService,
            // carrying the playlist id, the manager prefix, the title and a PendingIntent that
            // reloads the playlist file. It goes to the cache service along with the download
            // request. Without a bound cache service, the same download goes as a DOWNLOAD intent
            // with AUTOPLAY set.
            case 11: {
                if (this.playlist != null) {
                    final AudioItem selected = this.playlist.getItem(itemId);
                    if (selected != null && selected.isCacheable() && !selected.source.isLive()) {
                        // Pending intents that differ only in extras count as the same one, and
                        // flag 0 reuses an existing one with its old extras. A fresh request code
                        // from RequestCodeGenerator keeps each play intent separate, and the load
                        // intent gets another.
                        final int requestCode = RequestCodeGenerator.next();
                        final Playlist current = this.playlist;
                        final String title = selected.title;
                        final Intent playIntent = new Intent("com.torvevio.cheba.malak.app.zrikaphone.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.torvevio.cheba.malak.app.zrikaphone.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.torvevio.cheba.malak.app.zrikaphone.extra.PLAYER_TYPE", 0);
                        if (current != null) {
                            playIntent.putExtra("com.torvevio.cheba.malak.app.zrikaphone.extra.PLAYLIST_ID", current.id);
                        }
                        playIntent.putExtra("com.torvevio.cheba.malak.app.zrikaphone.extra.PLAYLIST_MANAGER_PREFIX", Audio237219_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.torvevio.cheba.malak.app.zrikaphone.extra.TITLE", title);
                        }
                        final Intent loadIntent = Audio237219_PlaylistManager.createLoadIntent(this, "Audio237219_playlist.json");
                        playIntent.putExtra("com.torvevio.cheba.malak.app.zrikaphone.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodeGenerator.next(), loadIntent, 0));
                        final PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (service != null) {
                            if (this.cacheService != null) {
                                this.cacheService.startDownload(selected.uri, false, true, service);
                            } else {
                                final Intent downloadIntent = new Intent("com.torvevio.cheba.malak.app.zrikaphone.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.torvevio.cheba.malak.app.zrikaphone.extra.FROM_URI", selected.uri);
                                downloadIntent.putExtra("com.torvevio.cheba.malak.app.zrikaphone.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.torvevio.cheba.malak.app.zrikaphone.extra.AUTOPLAY_INTENT", service);
                                this.startService(downloadIntent);
                            }
                            getEventName();
                            this.getActivityTitleForAnalytics();
                            return true;
                        }
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                return true;
            }
            // Download only, through the bound cache service or through a DOWNLOAD intent with
            // AUTOPLAY false.
            case 12: {
                if (this.playlist != null) {
                    final AudioItem selected = this.playlist.getItem(itemId);
                    if (selected != null && selected.isCacheable() && !selected.source.isLive()) {
                        if (this.cacheService != null) {
                            this.cacheService.download(selected.uri);
                            return true;
                        }
                        final Intent downloadIntent = new Intent("com.torvevio.cheba.malak.app.zrikaphone.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.torvevio.cheba.malak.app.zrikaphone.extra.FROM_URI", selected.uri);
                        downloadIntent.putExtra("com.torvevio.cheba.malak.app.zrikaphone.extra.AUTOPLAY", false);
                        this.startService(downloadIntent);
                        return true;
                    }
                }
                return true;
            }
            // Cancel checks the cache state again, since the menu may be stale. FileDownloader
            // then gets the uri, the current time and the cache file name.
            case 13: {
                if (this.playlist != null && this.cacheService != null) {
                    final AudioItem selected = this.playlist.getItem(itemId);
                    if (selected != null) {
                        final AudioCacheService service = this.cacheService;
                        final String uri = selected.uri;
                        if (service.cache != null && uri != null && uri.length() > 0) {
                            final CacheItem.CacheState state = service.cache.getState(uri);
                            if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                                final Intent cancelIntent = new Intent("com.torvevio.cheba.malak.app.zrikaphone.FileDownloader.action.CANCEL", null, service.getApplicationContext(), FileDownloader.class);
                                cancelIntent.putExtra("com.torvevio.cheba.malak.app.zrikaphone.extra.FROM_URI", uri);
                                cancelIntent.putExtra("com.torvevio.cheba.malak.app.zrikaphone.extra.TIMESTAMP", System.currentTimeMillis());
                                cancelIntent.putExtra("com.torvevio.cheba.malak.app.zrikaphone.extra.AUDIO_CACHE_FILENAME", service.currentFile);
                                service.startService(cancelIntent);
                                return true;
                            }
                        }
                    }
                }
                return true;
            }
            case 14:
            case 15: {
                this.playTrack(itemId);
                getEventName();
                this.getActivityTitleForAnalytics();
                return true;
            }
            // Pause and stop act only if this row is still the current track of the playlist the
            // service plays.
            case 16: {
                if (this.audioService != null && this.playlist != null
                        && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentTrack(itemId)) {
                    this.audioService.startIndex = 0;
                    this.audioService.setAutoStart(false);
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    return true;
                }
                return true;
            }
            case 17: {
                if (this.audioService != null && this.playlist != null
                        && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentTrack(itemId)) {
                    this.audioService.startIndex = 0;
                    this.audioService.setAutoStart(false);
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    return true;
                }
                return true;
            }
            // Restart seeks the current track to 0 and resets its saved progress. Any other track
            // only has its saved progress reset. The rows are redrawn after either.
            case 18: {
                if (this.audioService != null && this.playlist != null) {
                    boolean changed = false;
                    if (this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentTrack(itemId)) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoStart(false);
                        this.audioService.seekTo(0);
                        if (this.cacheService != null) {
                            this.cacheService.setProgress(this.playlist.getTrackUri(itemId), 0);
                        }
                        changed = true;
                    } else if (this.cacheService != null) {
                        this.cacheService.setProgress(this.playlist.getTrackUri(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                return true;
            }
            // Deletes the downloaded file through the bound cache service, or through a DELETE
            // intent when the service is not bound.
            case 19: {
                if (this.playlist != null) {
                    final AudioItem selected = this.playlist.getItem(itemId);
                    if (selected != null) {
                        if (this.cacheService != null) {
                            this.cacheService.delete(selected.uri);
                            return true;
                        }
                        final Intent deleteIntent = new Intent("com.torvevio.cheba.malak.app.zrikaphone.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.torvevio.cheba.malak.app.zrikaphone.extra.FROM_URI", selected.uri);
                        this.startService(deleteIntent);
                        return true;
                    }
                }
                return true;
            }
            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * Sets up views, restores saved state and gets the playlist. When the manager is already
     * active nothing new is requested. Otherwise an expandable playlist is loaded from file, and
     * any other is built from resource arrays and shown through refreshList. Toolbar colours come
     * last, once the controls are inflated.
     */
    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio237219_activity_title);
        // NO_ID as the inflated id keeps the id given in the inflated layout itself.
        final ViewStub stub = this.findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        final ImageButton prevButton = this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        final ImageButton nextButton = this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        final ImageButton shuffleButton = this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        final ImageButton repeatButton = this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        // Later code calls recyclerView without a null check, so the layout must contain
        // R.id.recycler.
        this.recyclerView = this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // Finds this class in activity_000_classes by full name. An entry matches when the package
        // name, a dot and the entry equal the class name, as the entry Audio237219 would. No match
        // leaves -1.
        if (this.activityIndex == -1) {
            final String[] classes = this.getResources().getStringArray(R.array.activity_000_classes);
            final String name = this.getClass().getName();
            final String prefix = this.getPackageName() + ".";
            int index = -1;
            for (int n = 0; n < classes.length; n++) {
                if (name.equals(prefix + classes[n])) {
                    index = n;
                    break;
                }
            }
            this.activityIndex = index;
        }
        boolean restoringTrackInfo;
        if (bundle != null) {
            // A lookup still running also counts as restoring track info, which makes the file
            // load below use 0 as its maximum age. The keys match those in onSaveInstanceState,
            // LastBad7Html included.
            restoringTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = restoringTrackInfo;
            this.lastBadHtml = bundle.getString("LastBad7Html");
            this.pendingItem = bundle.getParcelable("GettingTrackInfo");
            if (this.pendingItem != null) {
                restoringTrackInfo = true;
            }
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            this.refreshSpinning = bundle.getBoolean("StartProgressWhenActionReady");
            this.refreshNeeded = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        // AutoPlayTrack is -1 when absent. It is applied by refreshList or once the service binds,
        // and only on a fresh start: a restored screen had it applied already.
        final Intent intent = this.getIntent();
        if (intent != null && bundle == null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayPending = false;
        // With the manager already active no new request is made. Only the refresh flags are set,
        // plus the spinner when it is expanding.
        if (!Audio237219_PlaylistManager.isActive(this)) {
            this.playlistExpandable = Playlist.isExpandable(this);
            if (this.playlistExpandable) {
                this.refreshNeeded = true;
                this.loadPlaylist(!this.showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                // A non-expandable playlist is built straight from the four resource arrays, with
                // modes from preferences, and shown at once.
                final Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.key = "Audio237219/playlist_719750_408968_237219";
                playlistBuilder.format = Playlist.PlaylistBuilder.Format.RESOURCES;
                final Resources resources = this.getResources();
                playlistBuilder.setTracks(resources.getStringArray(R.array.Audio237219_track_files),
                        resources.getStringArray(R.array.Audio237219_track_titles),
                        resources.getStringArray(R.array.Audio237219_track_descriptions),
                        resources.getStringArray(R.array.Audio237219_track_types));
                playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                playlistBuilder.mode = this.getShuffleMode();
                playlistBuilder.repeatMode = this.getRepeatMode();
                playlistBuilder.className = this.getClass().getName();
                this.playlist = playlistBuilder.build();
                this.refreshList();
            }
        } else {
            if (bundle == null) {
                // Set only on a fresh start, since after recreation both came from the bundle.
                this.refreshNeeded = this.playlistExpandable = Playlist.isExpandable(this);
            }
            if (Audio237219_PlaylistManager.isExpanding(this)) {
                this.startRefreshSpinner();
            }
        }
        // Hardware volume keys adjust the music stream here.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // AdHelper places an ad in contentAdLayout, and onDelayedAdLoad repeats the call.
        AdHelper.showContentAd(this, this.findViewById(R.id.contentAdLayout));
        // The window service gives the display whose rotation is remembered in lastRotation.
        final Display defaultDisplay = ((WindowManager)this.getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.lastRotation = defaultDisplay.getRotation();
        }
        this.applyToolbarColors(-1);
    }

    /**
     * Managed dialogs: 2 is the details dialog and 3 the lookup progress. The activity creates
     * each once and keeps it, and onPrepareDialog refills or restarts it every time it is shown,
     * including when the activity restores it after recreation.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        switch (id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(final DialogInterface dialogInterface, final int which) {
                                // Closing with OK or by cancel clears showingTrackInfo, so the
                                // dialog is not saved as open.
                                Audio237219.this.showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(final DialogInterface dialogInterface) {
                                Audio237219.this.showingTrackInfo = false;
                            }
                        }).create();
            case 3: {
                final ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(this.getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        // Cancelling the progress dialog cancels the lookup and forgets the item,
                        // so the lookup does not restart after recreation. With no task running it
                        // does nothing.
                        if (Audio237219.this.trackInfoTask != null) {
                            Audio237219.this.trackInfoTask.cancel(true);
                            Audio237219.this.trackInfoTask = null;
                            Audio237219.this.pendingItem = null;
                            Audio237219.this.removeDialog(3);
                        }
                    }
                });
                return dialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Share is pinned to the action bar with its icon, or removed. Refresh is kept only when
     * refreshNeeded is set, and a spinner asked for before the item existed starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareInActionBar) {
            final MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (this.refreshNeeded) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.refreshSpinning) {
                this.startRefreshSpinner();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.showContentAd(this, this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Any lookup is cancelled and its item forgotten. The services and receivers were already
     * released in onStop.
     */
    @Override
    protected void onDestroy() {
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Refresh saves the scroll position and then rebuilds the playlist from resources. The repeat
     * items need a playlist. Share uses the service's now-playing text plus the uri of a shareable
     * item, or else the local current track, or else this screen's title.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            // Always answers that there is no current track.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                this.savePosition();
                this.expandPlaylist();
                getEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share: {
                String s = "";
                if (this.audioService != null && this.audioService.isPrepared()) {
                    final String nowPlaying = this.audioService.getNowPlaying();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
                        s = this.getString(R.string.listening_to, nowPlaying);
                    }
                    final AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isShareable()) {
                        if (s.length() > 0) {
                            s = s + " ";
                        }
                        s = s + currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentTrack() != -1) {
                    s = this.getNowPlayingText(this.playlist.getCurrentItem());
                }
                final String shareText = s.length() == 0
                        ? this.getString(R.string.listening_to, ActivityTitles.getTitle(this, this.activityIndex)) : s;
                final Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                this.startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                this.setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                this.setShuffleMode(Playlist.PlaylistMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        if (!handled) {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * The scroll position is saved on every pause so refreshList can restore it.
     */
    @Override
    protected void onPause() {
        super.onPause();
        this.savePosition();
        this.configChanging = false;
    }

    /**
     * For dialog 2 fills the view from the trackInfo fields; for dialog 3 starts the lookup for
     * pendingItem.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Each section's heading, divider and text are shown together when its field is non-empty,
        // and hidden with GONE otherwise, so no empty block is left.
        if (id == 2) {
            // Filled only while the dialog counts as open and onCreateDialog has inflated its
            // view.
            if (this.showingTrackInfo && this.trackInfoView != null) {
                final TextView titleText = this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty or missing title shows track_has_no_title.
                    titleText.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle
                            : this.getString(R.string.track_has_no_title));
                }
                final View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                final TextView artistText = this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                final View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                final View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                final TextView albumText = this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                final View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                final View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                final TextView yearText = this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                final View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView shoutcastText = this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                final View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionText = this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The saved scroll offset is applied in a posted runnable, after the text
                        // has been laid out. Only a shown description restores it.
                        final ScrollView scrollView = this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio237219.this.trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
                return;
            }
        } else if (id == 3) {
            // Picks the lookup: live streams fetch stream metadata unless that uri last gave none,
            // assets are tagged from the packaged file, and anything else from its uri. With no
            // item there is nothing to look up, and the progress dialog is removed.
            final AudioItem item = this.pendingItem;
            if (item != null) {
                if (item.source.isLive()) {
                    if (this.isNewHtml(item.uri)) {
                        this.pendingItem = item;
                        final ShoutcastInfoTask.Listener listener = new ShoutcastInfoTask.Listener() {
                            @Override
                            public void onShoutcastInfo(final ShoutcastMetadata metadata) {
                                Audio237219.this.showTrackInfo(item, metadata);
                            }
                        };
                        final ShoutcastInfoTask task = new ShoutcastInfoTask(listener);
                        this.trackInfoTask = task;
                        task.execute(new String[] { item.uri });
                        return;
                    }
                    // A stream known to give empty metadata skips the fetch and shows the
                    // title-only dialog at once.
                    this.showTrackInfo(item, ShoutcastMetadata.empty());
                    return;
                }
                this.pendingItem = item;
                final TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                    @Override
                    public void onTrackInfo(final String title, final String album, final String artist, final String year) {
                        // Called when the tags are read. The task fields are cleared right here,
                        // and the fields and dialogs change on uiHandler.
                        Audio237219.this.trackInfoTask = null;
                        Audio237219.this.pendingItem = null;
                        if (Audio237219.this.uiHandler != null) {
                            Audio237219.this.uiHandler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Audio237219.this.removeDialog(3);
                                    // A missing tag title falls back to the item's own title, and
                                    // the emptied stream section is hidden.
                                    Audio237219.this.trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                                    Audio237219.this.trackInfoAlbum = album;
                                    Audio237219.this.trackInfoArtist = artist;
                                    Audio237219.this.trackInfoYear = year;
                                    Audio237219.this.trackInfoShoutcast = "";
                                    Audio237219.this.trackInfoDescription = item.description;
                                    Audio237219.this.trackInfoScrollY = 0;
                                    Audio237219.this.showingTrackInfo = true;
                                    Audio237219.this.showDialog(2);
                                }
                            });
                        }
                    }
                };
                if (item.isAsset()) {
                    final AssetTagTask task = new AssetTagTask(listener);
                    this.trackInfoTask = task;
                    try {
                        final String uri = item.uri;
                        // A lookup restored before the playlist is back has no folder.
                        final String folder = this.playlist != null ? this.playlist.folder : null;
                        // The asset path is folder/uri when the playlist has a non-empty folder,
                        // else the uri alone. Example: folder audio and uri a.mp3 give
                        // audio/a.mp3.
                        final String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        task.execute(new AssetFileDescriptor[] { this.getAssets().openFd(path) });
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.trackInfoTask = null;
                        this.pendingItem = null;
                        if (this.uiHandler != null) {
                            this.uiHandler.post(new TrackInfoRunnable(this, item));
                        }
                        return;
                    }
                }
                final RemoteTagTask task = new RemoteTagTask(listener);
                this.trackInfoTask = task;
                task.execute(new String[] { item.uri });
                return;
            }
            // Posted so the removal happens after showDialog has returned.
            if (this.uiHandler != null) {
                this.uiHandler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Audio237219.this.removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Checks the radio items that match the stored shuffle and repeat modes each time the menu
     * opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        final MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            final SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                final MenuItem checked = subMenu.findItem(this.getShuffleMode() == Playlist.PlaylistMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checked != null) {
                    checked.setChecked(true);
                }
            }
        }
        final MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            final SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                final Playlist.RepeatMode repeatMode = this.getRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                final MenuItem checked = subMenu.findItem(itemId);
                if (checked != null) {
                    checked.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1 to 3 match those passed by requestAndSetSound, and map to the same sound types as
     * there.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            case 1:
                // An empty grantResults means the request was interrupted, and it is treated like
                // a refusal.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.startSetSound(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.startSetSound(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.startSetSound(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Cleared after any result, granted or not.
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * For expandable playlists, rereads the manager's stored status on coming back from stopped.
     * EXPANDED expands again, SAVED loads the file with a maximum age of 86400000 ms, and any
     * other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdHelper.refresh();
            final PlaylistStatus status = Audio237219_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks a configuration change, and onPause clears the mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the dialog, lookup and refresh state that onCreate reads back. The scroll offset is
     * taken from the view only while the dialog is open; otherwise none is stored and onCreate
     * restores 0.
     */
    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.pendingItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            final View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.refreshSpinning);
        bundle.putBoolean("NeedRefreshAction", this.refreshNeeded);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    /**
     * Connects to the services and broadcasts for as long as the screen is visible, and onStop
     * undoes each step. updateUi at the end shows the idle strip until onServiceConnected updates
     * it.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.streamMode = PodcastPreferences.getDownloadMode(this);
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            final Intent intent = new Intent("com.torvevio.cheba.malak.app.zrikaphone.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.torvevio.cheba.malak.app.zrikaphone.extra.PLAYER_TYPE", 0);
            // Binding creates the service if it is not running.
            this.bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound on each start while not bound, and its connection callback
        // picks the cache file and runs startCacheSync.
        if (!this.cacheBound) {
            this.bindService(new Intent("com.torvevio.cheba.malak.app.zrikaphone.AudioCache.action.START", null, this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Receivers are registered only when null, so a repeated onStart does not register twice.
        // LocalBroadcastManager delivers within the app on the main thread.
        if (this.audioReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.torvevio.cheba.malak.app.zrikaphone.broadcast.STATE_CHANGED");
            filter.addAction("com.torvevio.cheba.malak.app.zrikaphone.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.torvevio.cheba.malak.app.zrikaphone.broadcast.POSITION_CHANGED");
            filter.addAction("com.torvevio.cheba.malak.app.zrikaphone.broadcast.TRACK_CHANGED");
            filter.addAction("com.torvevio.cheba.malak.app.zrikaphone.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioReceiver, filter);
            }
        }
        if (this.ringtoneReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.torvevio.cheba.malak.app.zrikaphone.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.torvevio.cheba.malak.app.zrikaphone.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, filter);
            }
        }
        if (this.cacheReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.torvevio.cheba.malak.app.zrikaphone.AudioCache.broadcast.LOADED");
            filter.addCategory("android.intent.category.DEFAULT");
            this.cacheReceiver = new AudioCacheServiceReceiver();
            this.broadcastManager.registerReceiver(this.cacheReceiver, filter);
        }
        if (this.playlistReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.torvevio.cheba.malak.app.zrikaphone.Audio237219.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.torvevio.cheba.malak.app.zrikaphone.Audio237219.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.torvevio.cheba.malak.app.zrikaphone.Audio237219.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.torvevio.cheba.malak.app.zrikaphone.Audio237219.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.torvevio.cheba.malak.app.zrikaphone.Audio237219.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, filter);
            }
        }
        this.updateUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving, cancels the cache check,
     * unbinds both services and unregisters every receiver. Broadcasts sent while stopped are
     * missed, and onStart's updateUi and the connection callback catch up.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio237219_PlaylistManager.isSaving(this)) {
            this.savePlaylist();
        }
        if (this.syncTask != null) {
            this.syncTask.cancel(true);
            this.syncTask = null;
        }
        if (this.cacheBound) {
            this.unbindService(this.cacheConnection);
            this.cacheBound = false;
        }
        if (this.serviceBound) {
            this.unbindService(this.serviceConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        if (this.audioReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        if (this.cacheReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.cacheReceiver);
            this.cacheReceiver = null;
        }
        // The service connection starts the blink again for a paused track.
        this.stopTitleBlink();
        // Views dropped here are looked up again after a restart.
        this.trackTitleView = null;
        this.seekBar = null;
        this.stopRefreshSpinner();
    }

    /**
     * A background of -1 leaves the control strip's colour unchanged. The foreground goes to
     * applyToolbarColors, where -1 means taking it from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(final int backgroundColor, final int foregroundColor) {
        if (backgroundColor != -1) {
            this.toolbarColor = backgroundColor;
            final LinearLayout layout = this.findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyToolbarColors(foregroundColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Squares the cache entries with storage and the player, as soon as the playlist and the cache
     * service are both there: when the service connects, when the playlist arrives and when the
     * service's map is loaded. A check still waiting or running is cancelled first; onStop cancels
     * it too.
     */
    private void startCacheSync() {
        if (this.playlist != null && this.cacheService != null) {
            if (this.syncTask != null) {
                this.syncTask.cancel(true);
            }
            this.syncTask = new CacheSyncTask();
            this.syncTask.activity = this;
            this.syncTask.execute();
        }
    }

    /**
     * Runs the cache check on a worker thread. It reads the activity's playlist and services
     * directly and returns whether any cache entry changed, and onPostExecute then redraws the
     * rows on the main thread.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio237219 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(final Object[] array) {
            // The cancellation flag is checked before each track, so cancel(true) ends the loop
            // early.
            final Playlist playlist = this.activity.playlist;
            boolean changed = false;
            if (playlist != null && this.activity.cacheService != null) {
                final String externalStorageState = Environment.getExternalStorageState();
                boolean storageAvailable;
                // Storage mounted read-only still counts as available.
                if ("mounted".equals(externalStorageState) || "mounted_ro".equals(externalStorageState)) {
                    storageAvailable = true;
                } else {
                    storageAvailable = false;
                }
                final boolean canDownload = NetworkChecker.canDownload();
                if (this.activity.audioService != null) {
                    // With the service bound, the current item is known only when the service
                    // plays this list; otherwise AudioItem.empty() is used.
                    final boolean playingThisPlaylist = this.activity.playlist.matches(this.activity.audioService.getPlaylist());
                    AudioItem currentItem;
                    if (playingThisPlaylist) {
                        currentItem = this.activity.audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }
                    final int size = this.activity.playlist.size();
                    for (int i = 0; i < size && !this.isCancelled(); ++i) {
                        final AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            boolean isCurrent;
                            if (currentItem != null && item.uri != null && currentItem.uri != null) {
                                // A track is current when the base names of both uris match,
                                // ignoring case, rather than the full uris.
                                isCurrent = AudioItem.baseName(item.uri).equalsIgnoreCase(AudioItem.baseName(currentItem.uri));
                            } else {
                                isCurrent = false;
                            }
                            if (this.activity.cacheService.isCached(uri)) {
                                final CacheItem cached = this.activity.cacheService.getItem(uri);
                                // Pinned entries lose their pin when storage or the file is gone.
                                // Unpinned DOWNLOADED entries are pinned when the file is there,
                                // and otherwise fall back to NONE.
                                if (cached.pinned) {
                                    if (!(storageAvailable && this.activity.isCachedFileAvailable(cached.path))) {
                                        this.activity.cacheService.setPinned(uri, false);
                                        changed = true;
                                    }
                                } else if (cached.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && this.activity.isCachedFileAvailable(cached.path)) {
                                        this.activity.cacheService.setPinned(uri, true);
                                    } else {
                                        this.activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                final CacheItem.CacheState state = cached.state;
                                // Queued downloads restart when the network checker allows, for
                                // cacheable non-live tracks. Otherwise a PLAYING or STREAMING
                                // entry that is not this list's current track is set to STOPPED.
                                if (canDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.source.isLive()) {
                                        this.activity.cacheService.download(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playingThisPlaylist || !isCurrent)) {
                                    this.activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's entry mirrors the service: STREAMING or PLAYING
                            // while it plays, PAUSED when paused. In any other state it is left
                            // alone.
                            if (playingThisPlaylist && isCurrent) {
                                CacheItem.CacheState newState;
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!this.activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                this.activity.cacheService.setStatus(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the file checks run, and entries that pass them are
                    // skipped by continue without marking a change.
                    final int size = this.activity.playlist.size();
                    for (int j = 0; j < size && !this.isCancelled(); ++j) {
                        final AudioItem item = this.activity.playlist.getItem(j);
                        if (item != null) {
                            final String uri = item.uri;
                            if (this.activity.cacheService.isCached(uri)) {
                                final CacheItem cached = this.activity.cacheService.getItem(uri);
                                if (cached.pinned) {
                                    if (storageAvailable && this.activity.isCachedFileAvailable(cached.path)) {
                                        continue;
                                    }
                                    this.activity.cacheService.setPinned(uri, false);
                                } else {
                                    if (cached.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && this.activity.isCachedFileAvailable(cached.path)) {
                                        this.activity.cacheService.setPinned(uri, true);
                                    } else {
                                        this.activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(final Object o) {
            final Boolean b = (Boolean)o;
            // A cancelled check never touches the list, and neither does one that changed nothing.
            if (!this.isCancelled() && b && this.activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Follows the service while it plays this screen's playlist, and drops broadcasts about any
     * other playlist at once.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!Audio237219.this.isPlayingPlaylist()) {
                return;
            }
            if ("com.torvevio.cheba.malak.app.zrikaphone.broadcast.STATE_CHANGED".equals(action)) {
                final String state = intent.getStringExtra("com.torvevio.cheba.malak.app.zrikaphone.extra.STATE");
                intent.getIntExtra("com.torvevio.cheba.malak.app.zrikaphone.extra.PLAYER_TYPE", 0);
                // The STATE extra names an AudioService.PlaybackState constant.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing shows the new title and the pause button, stops blinking and
                    // resets the position to 0:00.
                    case Preparing: {
                        if (Audio237219.this.audioService != null) {
                            Audio237219.this.setTrackTitle(Audio237219.this.audioService.getNowPlaying());
                        }
                        Audio237219.this.updatePlayButtons(true);
                        Audio237219.this.stopTitleBlink();
                        if (Audio237219.this.seekBar != null) {
                            Audio237219.this.seekBar.setProgress(0);
                        }
                        Audio237219.this.setCurrentTime("0:00");
                        break;
                    }
                    // Stopped resets the position and the buttons and blanks the title, unless it
                    // already reads no_track.
                    case Stopped: {
                        if (Audio237219.this.seekBar == null) {
                            Audio237219.this.seekBar = Audio237219.this.findViewById(R.id.seekbar);
                        }
                        if (Audio237219.this.seekBar != null) {
                            Audio237219.this.seekBar.setProgress(0);
                        }
                        Audio237219.this.setCurrentTime("0:00");
                        Audio237219.this.updatePlayButtons(false);
                        Audio237219.this.stopTitleBlink();
                        if (Audio237219.this.statusText == null || Audio237219.this.statusText.equals(Audio237219.this.getString(R.string.no_track))) {
                            break;
                        }
                        Audio237219.this.setTrackTitle("");
                        break;
                    }
                    // Playing runs updateUi, which restarts progress polling, and Paused shows the
                    // play button and starts the blinking time.
                    case Playing: {
                        Audio237219.this.updateUi();
                        Audio237219.this.updatePlayButtons(true);
                        Audio237219.this.stopTitleBlink();
                        break;
                    }
                    case Paused: {
                        Audio237219.this.updatePlayButtons(false);
                        Audio237219.this.startTitleBlink();
                        break;
                    }
                    default:
                        break;
                }
                // The rows are redrawn after every state change.
                final RecyclerView.Adapter adapter = Audio237219.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.torvevio.cheba.malak.app.zrikaphone.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio237219.this.seekBar != null) {
                    // A missing SEEK_POSITION counts as 0.
                    final int position = intent.getIntExtra("com.torvevio.cheba.malak.app.zrikaphone.extra.SEEK_POSITION", 0);
                    Audio237219.this.seekBar.setProgress(position);
                    Audio237219.this.setCurrentTime(TimeFormatter.format(position));
                }
                return;
            }
            if ("com.torvevio.cheba.malak.app.zrikaphone.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String s = intent.getStringExtra("com.torvevio.cheba.malak.app.zrikaphone.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. While the service is stopped and a title is already
                // shown, new text is blanked, as the Stopped case does.
                if (s != null && s.length() != 0) {
                    if (Audio237219.this.audioService != null && Audio237219.this.audioService.getState() == AudioService.PlaybackState.Stopped && Audio237219.this.statusText != null && !Audio237219.this.statusText.equals(Audio237219.this.getString(R.string.no_track))) {
                        s = "";
                    }
                } else {
                    s = Audio237219.this.getString(R.string.no_track);
                }
                Audio237219.this.setTrackTitle(s);
                return;
            }
            // Only ERROR acts, with its message, when present, replacing the title. TRACK_CHANGED
            // and other actions do nothing here.
            if (!"com.torvevio.cheba.malak.app.zrikaphone.broadcast.TRACK_CHANGED".equals(action)
                    && "com.torvevio.cheba.malak.app.zrikaphone.broadcast.ERROR".equals(action)) {
                final String stringExtra = intent.getStringExtra("com.torvevio.cheba.malak.app.zrikaphone.extra.ERROR_MESSAGE");
                if (stringExtra != null) {
                    Audio237219.this.setTrackTitle(stringExtra);
                }
            }
        }
    }

    /**
     * Reruns the cache check whenever the cache service reports its map loaded.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        // LOADED: the cache service's map has been replaced by the loaded (or merged) one.
        @Override
        public void onReceive(final Context context, final Intent intent) {
            Audio237219.this.startCacheSync();
        }
    }

    /**
     * Takes playlists from the manager service. LOADED and EXPANDED replace this screen's playlist
     * with the manager's current one, NOT_LOADED triggers an expand from resources, and ERROR with
     * ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.torvevio.cheba.malak.app.zrikaphone.Audio237219.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided against the old playlist before it is replaced: the service adopts the
                // new list if it has none or was playing the old one.
                boolean serviceAdopts;
                if (Audio237219.this.audioService != null && (Audio237219.this.audioService.getPlaylist() == null || Audio237219.this.audioService.getPlaylist().matches(Audio237219.this.playlist))) {
                    serviceAdopts = true;
                } else {
                    serviceAdopts = false;
                }
                final Playlist.RepeatMode repeatMode = Audio237219.this.getRepeatMode();
                final Playlist.PlaylistMode shuffleMode = Audio237219.this.getShuffleMode();
                final Playlist currentPlaylist = Audio237219_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    Audio237219.this.playlist = currentPlaylist;
                    // The stored modes override whatever the loaded list carried.
                    Audio237219.this.playlist.repeatMode = repeatMode;
                    Audio237219.this.playlist.mode = shuffleMode;
                    Audio237219.this.syncServicePlaylist(Audio237219.this.playlist);
                    Audio237219.this.refreshList();
                    Audio237219.this.updateShuffleIcon(Audio237219.this.getShuffleMode());
                    Audio237219.this.updateRepeatIcon(Audio237219.this.getRepeatMode());
                    // A loaded list is written back to the file. After EXPANDED no save is sent,
                    // since the expand request already asked the manager to save.
                    Audio237219.this.savePlaylist();
                    if (serviceAdopts) {
                        Audio237219.this.audioService.setPlaylist(Audio237219.this.playlist);
                        Audio237219.this.audioService.startIndex = 0;
                    }
                    Audio237219.this.updateUi();
                    // A paused track of this list gets its blink back.
                    if (Audio237219.this.audioService != null && Audio237219.this.isPlayingPlaylist() && Audio237219.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        Audio237219.this.startTitleBlink();
                    }
                }
                return;
            }
            if ("com.torvevio.cheba.malak.app.zrikaphone.Audio237219.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio237219.this.expandPlaylist();
                return;
            }
            if ("com.torvevio.cheba.malak.app.zrikaphone.Audio237219.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean serviceAdopts;
                if (Audio237219.this.audioService != null && (Audio237219.this.audioService.getPlaylist() == null || Audio237219.this.audioService.getPlaylist().matches(Audio237219.this.playlist))) {
                    serviceAdopts = true;
                } else {
                    serviceAdopts = false;
                }
                final Playlist.RepeatMode repeatMode = Audio237219.this.getRepeatMode();
                final Playlist.PlaylistMode shuffleMode = Audio237219.this.getShuffleMode();
                final Playlist currentPlaylist = Audio237219_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    Audio237219.this.playlist = currentPlaylist;
                    Audio237219.this.playlist.repeatMode = repeatMode;
                    Audio237219.this.playlist.mode = shuffleMode;
                    Audio237219.this.syncServicePlaylist(Audio237219.this.playlist);
                    Audio237219.this.refreshList();
                    Audio237219.this.updateShuffleIcon(Audio237219.this.getShuffleMode());
                    Audio237219.this.updateRepeatIcon(Audio237219.this.getRepeatMode());
                    if (serviceAdopts) {
                        Audio237219.this.audioService.setPlaylist(Audio237219.this.playlist);
                        Audio237219.this.audioService.startIndex = 0;
                    }
                }
                // The spinner stops even when the manager has no playlist to hand over.
                Audio237219.this.stopRefreshSpinner();
                return;
            }
            if (!"com.torvevio.cheba.malak.app.zrikaphone.Audio237219.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.torvevio.cheba.malak.app.zrikaphone.Audio237219.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra names a PlaylistStatus, and only ERROR_EXPANDING acts, by
                // stopping the spinner.
                final String stringExtra = intent.getStringExtra("com.torvevio.cheba.malak.app.zrikaphone.PlaylistManager.extra.STATUS");
                if (stringExtra != null) {
                    switch (PlaylistStatus.valueOf(stringExtra)) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            Audio237219.this.stopRefreshSpinner();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.torvevio.cheba.malak.app.zrikaphone.SetRingtoneService.RINGTONE_SET".equals(action)) {
                return;
            }
            if ("com.torvevio.cheba.malak.app.zrikaphone.SetRingtoneService.ERROR".equals(action)) {}
        }
    }
}
