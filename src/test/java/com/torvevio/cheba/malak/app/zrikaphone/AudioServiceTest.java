/*
 * Drives the player through the launched Audio237219 screen and the AudioService instance that
 * AppHost keeps, then checks what both show. Each action helper does a click, menu choice or row
 * tap and then pumps, so started services, loopers and background tasks settle before the asserts
 * read the service or the views. Time passes only through AppHost.runFor, and every track lasts 30
 * seconds from the media info that install sets, so a track ends after TRACK_MILLIS of play.
 * Positions are checked within 600 ms, a little more than one of runFor's 500 ms steps.
 */
package com.torvevio.cheba.malak.app.zrikaphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.Arrays;

/** The player jobs through the screen and the real AudioService, and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * This has to be the data source that row 2 (Remote Tune) plays from, because
     * aFailingDataSourceEndsInTheErrorOnTheTitle registers its exception with ShadowMediaPlayer
     * for this source alone.
     */
    private static final String REMOTE = "http://example.com/audio/remote_tune.mp3";
    /**
     * Set by launch; aPlayRequestWithoutPlaylistLoadsItFirst never launches and sets only service,
     * so controller and activity stay null in that test.
     */
    private ActivityController<Audio237219> controller;
    private Audio237219 activity;
    private AudioService service;

    /**
     * Runs before each test so that no service, playlist, receiver or cache reaches the next test;
     * a test that changes ShadowMediaPlayer does it in its own body, after this, because install
     * replaces the media info provider.
     */
    @Before
    public void setUp() {
        AppHost.install();
    }

    /**
     * AppHost.launch has already set up the screen and pumped. The service fetched afterwards is
     * the instance whose binder install registered, so the test and the screen work on the same
     * object.
     */
    private void launch(final Intent extras) {
        this.controller = AppHost.launch(extras);
        this.activity = this.controller.get();
        this.service = AppHost.service(AudioService.class);
    }

    /**
     * Rows are the RecyclerView's attached children, so the index is a track index only while the
     * first track's row is the first child.
     */
    private void tapRow(final int row) {
        ((RecyclerView) this.activity.findViewById(R.id.recycler)).getChildAt(row).performClick();
        AppHost.pump();
    }

    /**
     * Pumping after the click lets the request reach AudioService, and its broadcasts reach the
     * screen, before anything is read.
     */
    private void click(final int id) {
        this.activity.findViewById(id).performClick();
        AppHost.pump();
    }

    /**
     * Works like click, for an options menu entry chosen through Robolectric's shadow of the
     * activity.
     */
    private void menu(final int id) {
        shadowOf(this.activity).clickMenuItem(id);
        AppHost.pump();
    }

    private String text(final int id) {
        return ((TextView) this.activity.findViewById(id)).getText().toString();
    }

    /**
     * Gives -1 whenever the service is not playing, including when it is paused, so a paused track
     * never counts as playing here.
     */
    private int playing() {
        return this.service.isPlaying() ? this.service.getPlaylist().getCurrentTrack() : -1;
    }

    /**
     * Both views must agree: a screen that shows both buttons, or neither, counts as not playing.
     */
    private boolean pauseShown() {
        return this.activity.findViewById(R.id.pause).getVisibility() == View.VISIBLE
                && this.activity.findViewById(R.id.play).getVisibility() != View.VISIBLE;
    }

    /** The resume positions the service keeps, as the cache service would hold them. */
    private static AudioCacheMap cache() {
        // getCache gives null while nothing has registered audio_cache.dat; registering a fresh
        // map in that case gives this test and any later lookup of that name the same object.
        AudioCacheMap map = AudioCacheService.getCache("audio_cache.dat");
        if (map == null) {
            map = new AudioCacheMap(null);
            AudioCacheService.registerCache("audio_cache.dat", map);
        }
        return map;
    }

    @Test
    public void tappingARowPlaysItAndTheControlsFollow() {
        launch(null);
        tapRow(0);
        assertEquals(0, playing());
        assertEquals("Morning Tone", text(R.id.track_title));
        assertTrue(pauseShown());
        assertEquals("0:30", text(R.id.time_total));
        // The seek bar's range is the track length in milliseconds, here 30000 from AppHost.
        final SeekBar seekBar = (SeekBar) this.activity.findViewById(R.id.seekbar);
        assertTrue(seekBar.isEnabled());
        assertEquals(AppHost.TRACK_MILLIS, seekBar.getMax());
        // 2000 ms of play reads as 0:02 because TimeFormatter drops the milliseconds rather than
        // rounding them.
        AppHost.runFor(2000);
        assertEquals("0:02", text(R.id.time_current));
        // Tapping another row while one plays switches the service to the new row.
        tapRow(1);
        assertEquals(1, playing());
        assertEquals("Evening Tone", text(R.id.track_title));
    }

    @Test
    public void pauseBlinksPlayResumesWhereItPausedStopClears() {
        launch(null);
        tapRow(1);
        AppHost.runFor(5000);
        click(R.id.pause);
        assertTrue(this.service.isPaused());
        assertTrue(!pauseShown());
        final View time = this.activity.findViewById(R.id.time_current);
        // Two samples 500 ms apart differ, which shows that the paused time display blinks.
        AppHost.runFor(500);
        final int first = time.getVisibility();
        AppHost.runFor(500);
        assertNotEquals(first, time.getVisibility());
        // Leaving the screen stops the blink; coming back starts it again.
        this.controller.pause().stop();
        AppHost.runFor(500);
        assertEquals(View.VISIBLE, time.getVisibility());
        AppHost.runFor(500);
        assertEquals(View.VISIBLE, time.getVisibility());
        this.controller.start().resume();
        AppHost.runFor(500);
        final int again = time.getVisibility();
        AppHost.runFor(500);
        assertNotEquals(again, time.getVisibility());
        // Paused time does not count: after 3 s more, play resumes near the 5000 ms where the
        // pause came.
        AppHost.runFor(3000);
        click(R.id.play);
        assertEquals(1, playing());
        assertTrue(Math.abs(this.service.getPosition() - 5000) < 600);
        assertEquals(View.VISIBLE, time.getVisibility());
        // Stop leaves the service idle and clears the time, the title and the pause button.
        menu(R.id.stop);
        assertTrue(this.service.isIdle());
        assertEquals("0:00", text(R.id.time_current));
        assertEquals("", text(R.id.track_title));
        assertTrue(!pauseShown());
    }

    @Test
    public void nextAndPreviousGoThroughTheServiceElseMoveTheList() {
        launch(null);
        tapRow(2);
        click(R.id.next);
        assertEquals(3, playing());
        click(R.id.prev);
        assertEquals(2, playing());
        assertEquals("Remote Tune", text(R.id.track_title));
        // The service on another playlist: the buttons only move this list's current track.
        menu(R.id.stop);
        // Stopping first leaves the service idle. Giving it another playlist makes the shown list
        // differ from the service's, so the buttons below only move the list, starting from track
        // 2 where the tap left it.
        this.service.setPlaylist(PlaylistTest.tracks("other", "Other"));
        final Playlist shown = ((PlaylistAdapter) ((RecyclerView) this.activity.findViewById(R.id.recycler)).getAdapter()).playlist;
        click(R.id.next);
        assertEquals(3, shown.getCurrentTrack());
        click(R.id.prev);
        assertEquals(2, shown.getCurrentTrack());
        assertTrue(this.service.isIdle());
    }

    @Test
    public void draggingTheSeekBarSeeks() {
        launch(null);
        tapRow(0);
        final SeekBar seekBar = (SeekBar) this.activity.findViewById(R.id.seekbar);
        // Calls the listener as a drag would, with fromUser true and 12000 ms, then pumps so the
        // seek reaches the service.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 12000, true);
        AppHost.pump();
        assertTrue(Math.abs(this.service.getPosition() - 12000) < 600);
        assertEquals("0:12", text(R.id.time_current));
    }

    /** Each repeat mode and shuffle, from the buttons and the submenus, at a track's end. */
    @Test
    public void shuffleAndRepeatDecideWhatPlaysAtATracksEnd() {
        launch(null);
        // One click on the repeat indicator moves from the starting mode to ONE_TRACK.
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, this.service.getRepeatMode());
        tapRow(1);
        // Running 1000 ms past the track's end leaves room for the end and the next start; with
        // ONE_TRACK, track 1 starts over.
        AppHost.runFor(AppHost.TRACK_MILLIS + 1000);
        assertEquals(1, playing());
        menu(R.id.repeat_mode_all);
        tapRow(3);
        // With repeat all, the end of track 3, the last of four, wraps around to track 0.
        AppHost.runFor(AppHost.TRACK_MILLIS + 1000);
        assertEquals(0, playing());
        menu(R.id.repeat_mode_off);
        // With repeat off, track 0, still playing after the wrap, goes on to track 1 at its end.
        AppHost.runFor(AppHost.TRACK_MILLIS + 1000);
        assertEquals(1, playing());
        tapRow(3);
        // With repeat off, the end of the last track leaves the service idle and the time back at
        // 0:00.
        AppHost.runFor(AppHost.TRACK_MILLIS + 1000);
        assertTrue(this.service.isIdle());
        assertEquals("0:00", text(R.id.time_current));
        click(R.id.indicator_shuffle);
        assertEquals(Playlist.PlaylistMode.SHUFFLE, this.service.getShuffleMode());
        // The shuffle order is set by hand after the click so the next step is fixed: in 3, 2, 0,
        // 1 the track after 2 is 0.
        this.service.getPlaylist().shuffleOrder = Arrays.asList(3, 2, 0, 1);
        tapRow(2);
        AppHost.runFor(AppHost.TRACK_MILLIS + 1000);
        assertEquals(0, playing());
    }

    @Test
    public void launchingWithAutoPlayTrackPlaysIt() {
        launch(new Intent().putExtra("AutoPlayTrack", 2));
        assertEquals(2, playing());
        assertEquals("Remote Tune", text(R.id.track_title));
        // Track 2 is remote, so it plays as a stream.
        assertTrue(this.service.isStreaming());
        // Stopped, then the screen turns: nothing starts again.
        menu(R.id.stop);
        // recreate keeps the activity's intent, AutoPlayTrack extra included, so the new screen
        // must not start track 2 again after the stop.
        this.controller.recreate();
        AppHost.pump();
        assertTrue(this.service.isIdle());
    }

    @Test
    public void aFailingDataSourceEndsInTheErrorOnTheTitle() {
        // Added before launch so the refusal is in place when row 2 is first tapped; no track
        // plays, and the formatted error string takes the title's place.
        ShadowMediaPlayer.addException(DataSource.toDataSource(REMOTE), new IOException("refused"));
        launch(null);
        tapRow(2);
        assertTrue(this.service.isIdle());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.audio_error_playing, "Remote Tune"), text(R.id.track_title));
        assertTrue(!pauseShown());
    }

    @Test
    public void anErrorWhilePlayingStopsWithTheErrorBroadcast() {
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> {
            final ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(AppHost.TRACK_MILLIS, 0);
            // The error fires 3000 ms into the track with the given what and extra values;
            // runFor(4000) passes that point.
            info.scheduleErrorAtOffset(3000, 1, -1004);
            return info;
        });
        launch(null);
        tapRow(0);
        AppHost.runFor(4000);
        assertTrue(this.service.isIdle());
        // After such an error the service reports -1 as its position.
        assertEquals(-1, this.service.getPosition());
        assertEquals("Unable to play Morning Tone", text(R.id.track_title));
    }

    @Test
    public void previousAtTheFirstTrackStartsItAgain() {
        launch(null);
        tapRow(0);
        AppHost.runFor(6000);
        // Six seconds into the first track, previous has no earlier track to go to, so it starts
        // the same track again from near 0.
        click(R.id.prev);
        assertEquals(0, playing());
        assertTrue(this.service.getPosition() < 1000);
    }

    /** Kept on pause and stop, used at the next start of the track, back to 0 at its end. */
    @Test
    public void aTrackStartsFromItsResumePosition() {
        launch(null);
        final AudioCacheMap map = cache();
        tapRow(0);
        AppHost.runFor(8000);
        click(R.id.pause);
        // Pausing track 0 after 8000 ms stores that position under the track's URI in the shared
        // cache map.
        assertTrue(Math.abs(map.getItem(this.service.getPlaylist().getTrackUri(0)).progress - 8000) < 600);
        tapRow(1);
        AppHost.runFor(4000);
        menu(R.id.stop);
        final String uri1 = this.service.getPlaylist().getTrackUri(1);
        assertTrue(Math.abs(map.getItem(uri1).progress - 4000) < 600);
        // Each track starts again at its kept position; 7400 and 3400 allow the same 600 ms margin
        // as the stored values.
        tapRow(0);
        assertTrue(this.service.getPosition() >= 7400);
        tapRow(1);
        assertTrue(this.service.getPosition() >= 3400);
        // From about 4000 ms, TRACK_MILLIS more runs past the end, and the end sets track 1's kept
        // position back to 0.
        AppHost.runFor(AppHost.TRACK_MILLIS);
        assertEquals(0, map.getItem(uri1).progress);
    }

    /** A play request sent later (download and play) loads the playlist the service lacks. */
    @Test
    public void aPlayRequestWithoutPlaylistLoadsItFirst() throws Exception {
        // The playlist file exists, but there is no launch, so the service has no playlist when
        // the request arrives.
        PlaylistTest.writeFile(RuntimeEnvironment.getApplication(), PlaylistTest.tracks(PlaylistTest.ID, "One", "Two"), 0);
        final Intent load = Audio237219_PlaylistManager.createLoadIntent(RuntimeEnvironment.getApplication(), PlaylistTest.FILE);
        // The play request names track 1 and the playlist id, and carries the load intent wrapped
        // in a PendingIntent.
        final Intent play = new Intent("com.torvevio.cheba.malak.app.zrikaphone.audio.action.PLAY", null,
                RuntimeEnvironment.getApplication(), AudioService.class)
                .putExtra("com.torvevio.cheba.malak.app.zrikaphone.extra.TRACK_INDEX", 1)
                .putExtra("com.torvevio.cheba.malak.app.zrikaphone.extra.PLAYLIST_ID", PlaylistTest.ID)
                .putExtra("com.torvevio.cheba.malak.app.zrikaphone.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(RuntimeEnvironment.getApplication(), 1, load, 0));
        // Sending it queues a service start in Robolectric; pump delivers that start, and the load
        // it leads to, to the single AudioService instance.
        PendingIntent.getService(RuntimeEnvironment.getApplication(), 2, play, 0).send();
        AppHost.pump();
        // service is still null at this point because launch was never called.
        this.service = AppHost.service(AudioService.class);
        assertEquals(PlaylistTest.ID, this.service.getPlaylist().id);
        assertEquals(1, playing());
        assertEquals("Two", this.service.getNowPlaying());
    }

    @Test
    public void timeFormatterEdges() {
        assertEquals("0:00", TimeFormatter.format(0));
        // 999 ms still reads 0:00 because whole seconds come from integer division.
        assertEquals("0:00", TimeFormatter.format(999));
        assertEquals("1:05", TimeFormatter.format(65000));
        // 3599999 ms is 3599 s, one second short of an hour, so the short form is kept.
        assertEquals("59:59", TimeFormatter.format(3599999));
        assertEquals("1:00:00", TimeFormatter.format(3600000));
        // 36125000 ms is 36125 s, which is 10 hours, 2 minutes and 5 seconds.
        assertEquals("10:02:05", TimeFormatter.format(36125000));
    }
}
