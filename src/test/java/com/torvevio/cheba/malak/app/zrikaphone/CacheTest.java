/*
 * Runs the download cache from the app's launch against an HTTP server on a free local port, then
 * checks entries, files, notifications and broadcasts. Each test resets AppHost, and most write a
 * playlist of one bundled track and three remote ones before launching. Row context menu entries
 * are picked by group id, and local broadcasts are recorded from a chosen point on so their order
 * can be checked. Calling install again mid-test and then launching gives a new process with only
 * the files on disk left, which is how keeping data across starts is checked.
 */
package com.torvevio.cheba.malak.app.zrikaphone;

import static com.torvevio.cheba.malak.app.zrikaphone.CacheItem.CacheState.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MenuItem;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executors;

/** The download cache jobs from the app's start, against a server on 127.0.0.1, and their rules. */
@RunWith(RobolectricTestRunner.class)
public class CacheTest {
    /**
     * An older cache file name; when this file exists at start, its entries are merged into
     * audio_cache.dat and the file is deleted.
     */
    private static final String OLD = "Audio237219_cache.dat";
    /**
     * 20000 bytes, filled with 7 in setUp, so a downloaded copy can be compared byte for byte with
     * what was served.
     */
    private static final byte[] TUNE = new byte[20000];
    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        Arrays.fill(TUNE, (byte) 7);
        // The cache folder is under the external files directory, as the last test checks, so
        // external storage is reported as mounted before any download.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Port 0 lets the system pick a free port; uri reads the actual port back from the server.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Each exchange gets its own thread, so the slow response does not hold up a request that
        // arrives while it runs.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            final String path = exchange.getRequestURI().getPath();
            // /page.mp3 is served as a 6-byte HTML page and every other path as audio/mpeg of
            // TUNE's 20000 bytes; the declared length must match what is written.
            final boolean page = path.equals("/page.mp3");
            exchange.getResponseHeaders().add("Content-Type", page ? "text/html; charset=utf-8" : "audio/mpeg");
            exchange.sendResponseHeaders(200, page ? 6 : TUNE.length);
            final OutputStream out = exchange.getResponseBody();
            // slow.mp3 comes in 100-byte pieces, after the first 5000 bytes one each 50 ms.
            for (int i = 0; path.equals("/slow.mp3") && i < TUNE.length; i += 100) {
                out.write(TUNE, i, 100);
                out.flush();
                sleep(i < 5000 ? 0 : 50);
            }
            // All of slow.mp3's bytes have already gone out, so it gets nothing more here; the
            // page gets its 6 bytes and every other path the whole TUNE.
            out.write(page ? "<html>".getBytes() : path.equals("/slow.mp3") ? new byte[0] : TUNE);
            exchange.close();
        });
        server.start();
        AppHost.install();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /**
     * If the sleep is interrupted, the thread's interrupt flag is set again rather than lost.
     */
    private static void sleep(final long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Track 0 is the bundled file name; tracks 1 to 3 are tune, page and slow on the local server,
     * so index 0 of the array is never read. For example, 3 gives slow.mp3 at the server's port.
     */
    private String uri(final int track) {
        return track == 0 ? "morning_tone.wav"
                : "http://127.0.0.1:" + server.getAddress().getPort() + "/" + new String[] { "", "tune", "page", "slow" }[track] + ".mp3";
    }

    /** Starts the app on a playlist file of the bundled track 0 and remote tracks 1 (tune), 2 (page) and 3 (slow). */
    private ActivityController<Audio237219> launch() throws Exception {
        // The same titles fill both text arrays; the types mark track 0 as an asset and the other
        // three as remote.
        final String[] files = { uri(0), uri(1), uri(2), uri(3) }, titles = { "a", "b", "c", "d" };
        PlaylistTest.writeFile(app, new Playlist.PlaylistBuilder(PlaylistTest.ID, "Test")
                .addTracks(files, titles, titles, new String[] { "asset", "remote", "remote", "remote" }).build(), 0);
        return AppHost.launch(null);
    }

    /** Picks the row's context menu entry of the group, as a long press and a tap do. */
    private static void choose(final Audio237219 activity, final int track, final int group) {
        // Builds the menu the activity builds for that row, then selects the first entry in the
        // group. Nothing is pumped here, so callers pump or drive the services themselves.
        final ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        activity.onCreateItemContextMenu(menu, track);
        for (int i = 0; i < menu.size(); i++) {
            final MenuItem item = menu.getItem(i);
            if (item.getGroupId() == group) {
                activity.onContextItemSelected(item);
                return;
            }
        }
        fail("no entry " + group + " for track " + track);
    }

    private static AudioCacheMap map() {
        // Gives null until AudioCacheService has registered a map under that name.
        return AudioCacheService.getCache("audio_cache.dat");
    }

    /** The local broadcasts of these actions from now on, each as its action's last part and an extra. */
    private List<String> record(final String extra, final String... actions) {
        final List<String> seen = new ArrayList<>();
        final IntentFilter filter = new IntentFilter();
        // A filter must list every category a broadcast carries for the broadcast to match, so
        // DEFAULT is added for broadcasts that carry it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String action : actions) {
            filter.addAction("com.torvevio.cheba.malak.app.zrikaphone." + action);
        }
        // Registered on the broadcast manager that install reset, so the receiver lasts only for
        // this test; broadcasts sent before this call are not seen.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {
                final String action = intent.getAction();
                // An action ending in STATUS_CHANGE with extra QUEUED is kept as "STATUS_CHANGE
                // QUEUED"; a missing extra shows up as the word null.
                seen.add(action.substring(action.lastIndexOf('.') + 1) + " " + intent.getStringExtra("com.torvevio.cheba.malak.app.zrikaphone.extra." + extra));
            }
        }, filter);
        return seen;
    }

    @Test
    public void downloadKeepsThePinnedCopyAndTheCacheFileComesBackAtTheNextStart() throws Exception {
        final Audio237219 activity = launch().get();
        final List<String> seen = record("STATUS", "AudioCache.broadcast.STATUS_CHANGE");
        choose(activity, 1, 12);
        AppHost.pump();
        // One pump runs the whole download: the status passed through queued, downloading and
        // downloaded, in that order.
        assertEquals(Arrays.asList("STATUS_CHANGE QUEUED", "STATUS_CHANGE DOWNLOADING", "STATUS_CHANGE DOWNLOADED"), seen);
        final CacheItem item = map().getItem(uri(1));
        assertTrue(item.pinned);
        // The copy on disk holds exactly the 20000 bytes that were served.
        assertArrayEquals(TUNE, Files.readAllBytes(new File(item.path).toPath()));
        assertTrue(app.getFileStreamPath("audio_cache.dat").exists());
        // A new process: only the files are left.
        AppHost.install();
        launch();
        final CacheItem loaded = map().getItem(uri(1));
        assertEquals(Arrays.asList(item.path, DOWNLOADED, true), Arrays.asList(loaded.path, loaded.state, loaded.pinned));
    }

    @Test
    public void downloadAndPlayPlaysTheDownloadedFile() throws Exception {
        final Audio237219 activity = launch().get();
        choose(activity, 1, 11);
        AppHost.pump();
        final AudioService player = AppHost.service(AudioService.class);
        assertTrue(new File(map().getPath(uri(1))).exists());
        // The current item keeps the remote URI while playback uses the downloaded copy, so the
        // player does not stream.
        assertEquals(uri(1), player.getCurrentItem().uri);
        assertTrue(player.isPlaying());
        assertFalse(player.isStreaming());
    }

    @Test
    public void cancelStopsARunningDownloadAndItsNotification() throws Exception {
        final Audio237219 activity = launch().get();
        choose(activity, 3, 12);
        // Only the main looper runs, so the downloader's start stays in Robolectric's
        // started-service list and is taken out by hand below instead of by pump.
        ShadowLooper.idleMainLooper();
        // The request goes to the downloader without waiting for it to end: the server is slow.
        final Intent request = shadowOf(app).getNextStartedService();
        assertEquals(FileDownloader.class.getName(), request.getComponent().getClassName());
        AppHost.service(FileDownloader.class).onStartCommand(request, 0, 1);
        final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification shown = null;
        // Polls up to 500 times, 10 ms apart (about 5 s), until the download notification shows
        // progress above 0; the main looper runs each time so the notification update lands.
        for (int i = 0; i < 500 && (shown == null || shown.extras.getInt(Notification.EXTRA_PROGRESS) == 0); i++) {
            sleep(10);
            ShadowLooper.idleMainLooper();
            shown = shadowOf(nm).getNotification(R.id.audio_download_notification);
        }
        assertEquals(DOWNLOADING, map().getState(uri(3)));
        // Progress below 20000 with a maximum of 20000 shows the download was caught midway,
        // during slow.mp3's slow part.
        assertTrue(shown.extras.getInt(Notification.EXTRA_PROGRESS) < TUNE.length);
        assertEquals(TUNE.length, shown.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        choose(activity, 3, 13);
        AppHost.pump();
        // The cancel leaves the entry CANCELLED and removes both the partial file and the
        // notification.
        assertEquals(CANCELLED, map().getState(uri(3)));
        assertFalse(new File(map().getPath(uri(3))).exists());
        assertNull(shadowOf(nm).getNotification(R.id.audio_download_notification));
    }

    @Test
    public void anUnacceptableTypeEndsInError() throws Exception {
        final Audio237219 activity = launch().get();
        // Recorded after launch, so any error from the start itself is not counted.
        final List<String> errors = record("ERROR_MESSAGE", "AudioCache.broadcast.ERROR");
        choose(activity, 2, 12);
        AppHost.pump();
        // The text/html type of page.mp3 is refused: the entry ends in ERROR, no file remains, and
        // the single error message names the type.
        assertEquals(ERROR, map().getState(uri(2)));
        assertFalse(new File(map().getPath(uri(2))).exists());
        assertEquals(1, errors.size());
        assertTrue(errors.get(0), errors.get(0).contains("text/html"));
    }

    @Test
    public void offlineNothingIsQueuedNorShownAndTheNextDownloadEndsAsUsual() throws Exception {
        final Audio237219 activity = launch().get();
        final ConnectivityManager network = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo online = network.getActiveNetworkInfo();
        final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // With no active network, the download request is dropped before it creates an entry or a
        // notification.
        shadowOf(network).setActiveNetworkInfo(null);
        choose(activity, 1, 12);
        AppHost.pump();
        assertFalse(map().hasEntry(uri(1)));
        assertNull(shadowOf(nm).getNotification(R.id.audio_download_notification));
        // With the network back, the same choice downloads; the notification is gone again at the
        // end, and the cache file has been saved.
        shadowOf(network).setActiveNetworkInfo(online);
        choose(activity, 1, 12);
        AppHost.pump();
        assertNull(shadowOf(nm).getNotification(R.id.audio_download_notification));
        assertTrue(app.getFileStreamPath("audio_cache.dat").exists());
    }

    @Test
    public void deleteRemovesTheCopyAndUnpinsTheEntry() throws Exception {
        final Audio237219 activity = launch().get();
        choose(activity, 1, 12);
        AppHost.pump();
        final File copy = new File(map().getPath(uri(1)));
        assertTrue(copy.exists());
        choose(activity, 1, 19);
        AppHost.pump();
        assertFalse(copy.exists());
        // Deleting the copy keeps the entry, but unpinned and READY.
        assertEquals(Arrays.asList(false, READY), Arrays.asList(map().getItem(uri(1)).pinned, map().getState(uri(1))));
    }

    @Test
    public void restartPutsTheResumePositionBackToZeroAndTheCacheFileKeepsIt() throws Exception {
        final Audio237219 activity = launch().get();
        // Track 1 starts streaming from the server and plays for 3 s before the menu choices.
        activity.onItemClick(1);
        AppHost.runFor(3000);
        choose(activity, 1, 16);
        // The download's end saves the paused position; the restart comes a moment later.
        choose(activity, 1, 12);
        AppHost.pump();
        assertTrue(map().getItem(uri(1)).progress > 0);
        // A 2 ms pause puts the restart strictly after the save that the download's end made.
        Thread.sleep(2);
        choose(activity, 1, 18);
        AppHost.pump();
        // The restart sets both the kept position and the player's position to 0.
        assertEquals(0, map().getItem(uri(1)).progress);
        assertEquals(0, AppHost.service(AudioService.class).getPosition());
        // A resume position alone is a change too: the end of the app saves it.
        AppHost.service(AudioCacheService.class).onDestroy();
        AppHost.pump();
        // In the new process the launch reads 0 back from audio_cache.dat, which shows that
        // destroying the service above wrote the file.
        AppHost.install();
        launch();
        assertEquals(0, map().getItem(uri(1)).progress);
    }

    @Test
    public void aChangeWhileASaveIsInFlightIsSavedWithTheNext() throws Exception {
        launch();
        final AudioCacheService service = AppHost.service(AudioCacheService.class);
        // Queues a save; the saver's start request is taken out by hand on the next line.
        service.saveFile("audio_cache.dat");
        // The saver writes the file; a resume position changes before its SAVED reaches the service.
        AppHost.service(AudioCacheSaver.class).onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
        // Runs the saver's worker and any other background looper, but not the main one, so the
        // cache service has not yet handled what the saver reported.
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper != Looper.getMainLooper()) {
                shadowOf(looper).idle();
            }
        }
        // Waiting 2 ms places the change after the write that has just happened.
        Thread.sleep(2);
        // This value is now in memory but not in the file that was just written.
        map().setProgress(uri(1), 7000);
        AppHost.pump();
        // Destroying the cache service saves again, and reading the file into a fresh map shows
        // that the 7000 was written.
        service.onDestroy();
        AppHost.pump();
        final AudioCacheMap saved = new AudioCacheMap(null);
        saved.load(app, "audio_cache.dat", null);
        assertEquals(7000, saved.getItem(uri(1)).progress);
    }

    /** A saver that is destroyed (as a cancel does) while its worker is inside save. */
    public static class DestroyedWhileSaving extends AudioCacheSaver {
        /**
         * Destroys the saver from inside its own save, just before the output file is opened.
         */
        @Override
        public FileOutputStream openFileOutput(final String name, final int mode) throws FileNotFoundException {
            onDestroy();
            return super.openFileOutput(name, mode);
        }
    }

    @Test
    public void aSaveStoppedByTheSaversEndIsReportedCancelled() throws Exception {
        // All three outcomes are recorded, so the test can see that only one arrived.
        final List<String> results = record("FILENAME", "AudioCacheSaver.broadcast.SAVED", "AudioCacheSaver.broadcast.CANCELLED",
                "AudioCacheSaver.broadcast.ERROR");
        final AudioCacheMap map = new AudioCacheMap(null);
        map.setProgress(uri(1), 5);
        // Registered under two.dat, the name that the intent below passes to the saver.
        AudioCacheService.registerCache("two.dat", map);
        // Built with Robolectric rather than AppHost, and onHandleIntent is called on the test
        // thread, so the save runs to its end inside this call.
        Robolectric.buildService(DestroyedWhileSaving.class).create().get()
                .onHandleIntent(new Intent().putExtra("com.torvevio.cheba.malak.app.zrikaphone.extra.FILENAME", "two.dat"));
        AppHost.pump();
        assertEquals(Arrays.asList("CANCELLED two.dat"), results);
        // The cancelled save leaves no file behind.
        assertFalse(app.getFileStreamPath("two.dat").exists());
    }

    @Test
    public void anOldCacheFileIsMergedInAndDeletedAtStart() throws Exception {
        // Saved under the old name before launch, with one resume position.
        final AudioCacheMap old = new AudioCacheMap(null);
        old.setProgress(uri(1), 7000);
        old.save(app, OLD, null);
        launch();
        assertEquals(7000, map().getItem(uri(1)).progress);
        assertFalse(app.getFileStreamPath(OLD).exists());
        // The old name is remembered as not found, so later starts do not look for it again.
        assertTrue(AudioCacheService.isNotFound(app, OLD));
        // Its entries reach audio_cache.dat with the next save.
        AppHost.service(AudioCacheService.class).onDestroy();
        AppHost.pump();
        final AudioCacheMap saved = new AudioCacheMap(null);
        saved.load(app, "audio_cache.dat", null);
        assertEquals(7000, saved.getItem(uri(1)).progress);
    }

    @Test
    public void aMissingFileIsReportedAndRemembered() throws Exception {
        // Recorded before launch, so the error raised by the start itself is caught.
        final List<String> errors = record("FILE", "AudioCache.broadcast.ERROR");
        launch();
        // audio_cache.dat is not there yet: an error, and the empty map stays in use.
        assertEquals(Arrays.asList("ERROR "), errors);
        // The service's map and the registered one are the same object, so everyone uses the empty
        // map.
        assertSame(AppHost.service(AudioCacheService.class).cache, map());
        // No old file: it is never looked for again.
        assertTrue(AudioCacheService.isNotFound(app, OLD));
        // audio_cache.dat stays unmarked even though it was missing at this start.
        assertFalse(AudioCacheService.isNotFound(app, "audio_cache.dat"));
    }

    @Test
    public void cacheCheckUnpinsAMissingCopyAndMarksThePlayingTrack() throws Exception {
        final ActivityController<Audio237219> controller = launch();
        final AudioCacheMap map = map();
        // Only track 1's copy is written to disk; track 2 gets a path and a pin but no file.
        final File kept = new File(map.createPath(uri(1)));
        kept.getParentFile().mkdirs();
        Files.write(kept.toPath(), TUNE);
        for (int track = 1; track <= 2; track++) {
            map.setPath(uri(track), map.createPath(uri(track)));
            map.setPinned(uri(track), true);
        }
        // Playing track 1 before the check lets the test see that its state becomes PLAYING.
        controller.get().onItemClick(1);
        AppHost.pump();
        // The screen goes away and comes back: the cache service connects again.
        controller.pause().stop();
        AppHost.pump();
        controller.start();
        AppHost.pump();
        // The check kept the pin whose file exists and dropped the pin whose file is missing.
        assertEquals(Arrays.asList(true, false), Arrays.asList(map.getItem(uri(1)).pinned, map.getItem(uri(2)).pinned));
        // Track 1 plays from its kept copy.
        assertEquals(PLAYING, map.getState(uri(1)));
    }

    @Test
    public void cacheCheckRunsOnAColdStartOnceThePlaylistAndTheCacheFileAreIn() throws Exception {
        // Downloads and pins track 1 in the first process.
        choose(launch().get(), 1, 12);
        AppHost.pump();
        final File copy = new File(map().getPath(uri(1)));
        // A new process, and the copy is gone behind the app's back.
        AppHost.install();
        // The delete must succeed so that the copy is really gone before the second launch.
        assertTrue(copy.delete());
        launch();
        // The check ran on this cold start and unpinned the copy that is gone.
        assertFalse(map().getItem(uri(1)).pinned);
    }

    @Test
    public void mergeTakesTheOtherMapsNewsButKeepsWhatItKnows() {
        // Merging memory into loaded, traced for the three URIs: for a, loaded keeps its path, pin
        // and progress and takes memory's PLAYING state; b, which exists only in memory, arrives
        // with its path and progress; for c, memory's /c2 replaces /c and the pin stays false.
        final AudioCacheMap loaded = new AudioCacheMap(null), memory = new AudioCacheMap(null);
        loaded.setPath("a", "/a");
        loaded.setPinned("a", true);
        loaded.setProgress("a", 5);
        loaded.setState("a", DOWNLOADED);
        loaded.setPath("c", "/c");
        memory.setState("a", PLAYING);
        memory.setPath("b", "/b");
        memory.setProgress("b", 9);
        memory.setPath("c", "/c2");
        loaded.merge(memory);
        final CacheItem a = loaded.getItem("a"), b = loaded.getItem("b");
        assertEquals(Arrays.asList("/a", true, 5, PLAYING), Arrays.asList(a.path, a.pinned, a.progress, a.state));
        assertEquals(Arrays.asList("/b", 9), Arrays.asList(b.path, b.progress));
        assertEquals(Arrays.asList("/c2", false), Arrays.asList(loaded.getPath("c"), loaded.getItem("c").pinned));
    }

    @Test
    public void onlyOneSaveOfAFileIsInFlight() throws Exception {
        final List<String> saves = record("FILENAME", "AudioCacheSaver.broadcast.SAVED");
        // There is no launch; AppHost.service creates the cache service on its own.
        final AudioCacheService service = AppHost.service(AudioCacheService.class);
        service.saveFile("one.dat");
        // A second save of the same file while the first is still queued adds nothing, so one pump
        // gives one SAVED.
        service.saveFile("one.dat");
        AppHost.pump();
        assertEquals(Arrays.asList("SAVED one.dat"), saves);
        // Once the first save has ended, a new request saves again.
        service.saveFile("one.dat");
        AppHost.pump();
        assertEquals(2, saves.size());
        assertTrue(app.getFileStreamPath("one.dat").exists());
    }

    @Test
    public void createPathNamesAFileInTheCacheFolderAfterTheAddress() {
        final AudioCacheMap map = new AudioCacheMap(null);
        // The scheme is dropped, and the colon, the slashes and the space each become an
        // underscore; the file sits under getDirectory.
        assertEquals(new File(map.getDirectory(), "127.0.0.1_8080_a_b_c.mp3").getPath(), map.createPath("http://127.0.0.1:8080/a/b c.mp3"));
        assertTrue(map.getDirectory().startsWith(app.getExternalFilesDir(null).getPath()));
    }
}
