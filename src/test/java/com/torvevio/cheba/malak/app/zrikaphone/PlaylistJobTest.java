/*
 * Drives the activity through AppHost under Robolectric and checks which playlist jobs the manager
 * reports by local broadcast: on a first start, on later starts with a fresh, stale or corrupt
 * file, on the refresh menu item, and on stop. record() collects only broadcasts sent after its
 * receiver registers, so it is called just before the step under test. shown() reads the playlist
 * held by the RecyclerView's adapter. savedFile() reads the playlist file back so its items can be
 * compared with what is shown. AppHost.install() runs before each launch.
 */
package com.torvevio.cheba.malak.app.zrikaphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The playlist file jobs, from the app's start: first start, later starts, refresh, save on stop. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistJobTest {
    /**
     * Prefix of every manager broadcast action; record() cuts it off so the list holds only the
     * action's last part.
     */
    private static final String BROADCAST = "com.torvevio.cheba.malak.app.zrikaphone.Audio237219.PlaylistManager.broadcast.";
    private final Application app = RuntimeEnvironment.getApplication();

    /** The manager's broadcasts from now on, as "ACTION" or "ACTION STATUS". */
    private List<String> record() {
        final List<String> seen = new ArrayList<>();
        final IntentFilter filter = new IntentFilter();
        // Broadcasts that carry CATEGORY_DEFAULT match a filter only if the filter lists that
        // category too.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Only these five actions are recorded; any other manager broadcast is not seen.
        for (String action : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR" }) {
            filter.addAction(BROADCAST + action);
        }
        // The list is filled in place as broadcasts arrive, so callers read it after a launch or
        // pump, not at return.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {
                // With no status extra only the action is kept; with one, e.g. action
                // PLAYLIST_NOT_LOADED and status STALE, the entry is "PLAYLIST_NOT_LOADED STALE".
                final String status = intent.getStringExtra("com.torvevio.cheba.malak.app.zrikaphone.PlaylistManager.extra.STATUS");
                seen.add(intent.getAction().substring(BROADCAST.length()) + (status != null ? " " + status : ""));
            }
        }, filter);
        return seen;
    }

    private static Playlist shown(final Audio237219 activity) {
        // Expects the recycler view to hold a PlaylistAdapter, and reads its playlist field
        // directly.
        return ((PlaylistAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter()).playlist;
    }

    private Playlist savedFile() throws Exception {
        final Playlist.FileProcessor processor = new Playlist.FileProcessor();
        // read throws when no file exists, so a test that uses savedFile() fails unless the app
        // has written the file.
        processor.read(app, PlaylistTest.FILE);
        return new Playlist(processor, app);
    }

    @Test
    public void firstStartExpandsTheBundledTracksAndSavesThem() throws Exception {
        AppHost.install();
        final List<String> seen = record();
        final Audio237219 activity = AppHost.<Audio237219>launch(null).get();
        // With no file the load reports NOT_FOUND, then the bundled tracks are expanded and saved,
        // in that order.
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), seen);
        final Playlist pl = shown(activity);
        // The bundled list has four tracks: index 1 an asset, index 2 cacheable, index 3 a live
        // source titled "Live Radio".
        assertEquals(4, pl.size());
        assertEquals(Arrays.asList("Morning Tone", "Live Radio"), Arrays.asList(pl.getItem(0).title, pl.getItem(3).title));
        assertTrue(pl.getItem(1).isAsset() && pl.getItem(2).isCacheable() && pl.getItem(3).source.isLive());
        // The saved file holds the same items as the shown playlist.
        assertEquals(pl.items, savedFile().items);
    }

    @Test
    public void laterStartLoadsAFreshFileElseExpandsAgain() throws Exception {
        // One hour in milliseconds: -1 hour is within the manager's one-day limit, and -25 hours
        // is past it.
        final long hour = 3600000L;
        final Playlist local = PlaylistTest.tracks(PlaylistTest.ID, "Local one", "Local two");
        // The preferences are written once, before all three starts, and every case expects them
        // on the shown playlist, whether it was loaded or expanded again.
        app.getSharedPreferences("com.torvevio.cheba.malak.app.zrikaphone.AudioActivity", 0).edit()
                .putString("REPEAT_MODE", "ALL_TRACKS").putString("PLAYLIST_MODE", "SHUFFLE").commit();
        // A null offset writes unparsable text in place of a playlist, which the load reports as
        // ERROR_LOADING.
        final Object[][] cases = {
            { -hour, "PLAYLIST_LOADED" }, { -25 * hour, "PLAYLIST_NOT_LOADED STALE" }, { null, "PLAYLIST_NOT_LOADED ERROR_LOADING" } };
        for (final Object[] c : cases) {
            // A new process each time: the file and preferences stay, nothing runs.
            AppHost.install();
            if (c[0] != null) {
                PlaylistTest.writeFile(app, local, (Long) c[0]);
            } else {
                PlaylistTest.writeText(app, "{ corrupt");
            }
            final List<String> seen = record();
            final Playlist pl = shown(AppHost.<Audio237219>launch(null).get());
            final boolean loaded = c[1].equals("PLAYLIST_LOADED");
            // A loaded file is saved again but not expanded; stale or broken files lead to an
            // expand followed by a save.
            assertEquals(loaded ? Arrays.asList(c[1], "PLAYLIST_SAVED")
                    : Arrays.asList(c[1], "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), seen);
            // "Local two" is item 1 of the local playlist; "Evening Tone" is item 1 of the bundled
            // tracks.
            assertEquals(loaded ? "Local two" : "Evening Tone", pl.getItem(1).title);
            assertEquals(Arrays.asList(Playlist.RepeatMode.ALL_TRACKS, Playlist.PlaylistMode.SHUFFLE), Arrays.asList(pl.repeatMode, pl.mode));
        }
    }

    @Test
    public void refreshExpandsAgainAndStopSaves() throws Exception {
        AppHost.install();
        final ActivityController<Audio237219> controller = AppHost.launch(null);
        final Playlist before = shown(controller.get());
        // Recording starts after the launch, so the start's own broadcasts are left out.
        final List<String> seen = record();
        shadowOf(controller.get()).clickMenuItem(R.id.refresh);
        // The pump lets the refresh work run before the broadcasts are checked.
        AppHost.pump();
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), seen);
        // Refresh puts a new playlist object in the adapter rather than changing the old one.
        assertNotSame(before, shown(controller.get()));
        seen.clear();
        // With the file deleted, the later savedFile() can only succeed if stopping wrote the file
        // again.
        app.deleteFile(PlaylistTest.FILE);
        controller.pause().stop();
        AppHost.pump();
        assertEquals(Arrays.asList("PLAYLIST_SAVED"), seen);
        assertEquals(shown(controller.get()).items, savedFile().items);
    }
}
