/*
 * Unit checks of the rules the playlist jobs rest on: play order from advance and previous under
 * each repeat mode and under shuffle, identity from matches, a round trip through
 * Playlist.FileProcessor, and the manager service's age check and cancel. tracks, writeFile and
 * writeText build playlists and playlist files in code, and PlaylistJobTest uses them along with
 * ID and FILE. writeFile serialises with FileProcessor, then moves the JSON timestamp to make a
 * file look older or newer. The manager test calls onStartCommand and onHandleIntent directly, so
 * the order in which they run is set by the test.
 */
package com.torvevio.cheba.malak.app.zrikaphone;

import static com.torvevio.cheba.malak.app.zrikaphone.Playlist.AdvanceReason.COMPLETED;
import static com.torvevio.cheba.malak.app.zrikaphone.Playlist.AdvanceReason.MANUAL;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/** The rules the playlist jobs rest on: play order, identity, the playlist file and its age. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * The playlist id given to tracks() by tests here and in PlaylistJobTest.
     */
    static final String ID = "Audio237219/playlist_719750_408968_237219";
    static final String FILE = "Audio237219_playlist.json";
    /**
     * Manager action prefix; "LOAD" and "CANCEL" are appended to it.
     */
    static final String MANAGER = "com.torvevio.cheba.malak.app.zrikaphone.Audio237219.PlaylistManager.action.";

    static Playlist tracks(final String id, final String... titles) {
        final int n = titles.length;
        final String[] files = new String[n], types = new String[n];
        for (int i = 0; i < n; i++) {
            files[i] = "http://127.0.0.1/" + i + ".mp3";
            // Track 0 is an asset and all later tracks are remote.
            types[i] = i == 0 ? "asset" : "remote";
        }
        // titles fills both the second and the third array passed to addTracks.
        return new Playlist.PlaylistBuilder(id, "Test").addTracks(files, titles, titles, types).build();
    }

    /** Writes the playlist file as the app does, its timestamp moved by offsetMs. */
    static void writeFile(final Context context, final Playlist pl, final long offsetMs) throws Exception {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        final Playlist.FileProcessor processor = new Playlist.FileProcessor(pl);
        processor.write(new DataOutputStream(bytes));
        // The written bytes are parsed as JSON only so the timestamp can be replaced; every other
        // field stays as written.
        final JSONObject json = new JSONObject(bytes.toString("UTF-8"));
        // processor.timestamp is the time of the write, so an offset of -25 hours stores a time 25
        // hours before it.
        json.put("timestamp", processor.timestamp + offsetMs);
        writeText(context, json.toString());
    }

    static void writeText(final Context context, final String text) throws IOException {
        // MODE_PRIVATE replaces any earlier content of the file.
        try (OutputStream out = context.openFileOutput(FILE, Context.MODE_PRIVATE)) {
            out.write(text.getBytes("UTF-8"));
        }
    }

    @Test
    public void advanceAndPreviousFollowRepeatModeInIndexOrder() {
        final Playlist pl = tracks(ID, "a", "b", "c");
        // OFF: through the list once, then -1 (the player stops) and the last track stays current.
        assertEquals(0, pl.advance(COMPLETED));
        assertEquals(1, pl.advance(MANUAL));
        assertEquals(2, pl.advance(COMPLETED));
        assertEquals(-1, pl.advance(COMPLETED));
        assertEquals(2, pl.getCurrentTrack());
        // ONE_TRACK repeats only at a track's end; a manual next moves on.
        pl.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        pl.setCurrentTrack(0);
        // Under ONE_TRACK, a completed track 0 gives 0 again.
        assertEquals(0, pl.advance(COMPLETED));
        assertEquals(1, pl.advance(MANUAL));
        // ALL_TRACKS wraps round; previous stops at the first track, even then.
        pl.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        pl.setCurrentTrack(2);
        // Under ALL_TRACKS, completing the last track (2) wraps round to 0.
        assertEquals(0, pl.advance(COMPLETED));
        assertEquals(0, pl.previous());
        pl.setCurrentTrack(2);
        // Away from the first track, previous steps back one place, from 2 to 1.
        assertEquals(1, pl.previous());
    }

    @Test
    public void shuffleModeFollowsShuffleOrder() {
        final Playlist pl = tracks(ID, "a", "b", "c", "d");
        pl.setCurrentTrack(2);
        pl.mode = Playlist.PlaylistMode.SHUFFLE;
        // The current track, 2, is put at the head of the new order.
        pl.shuffle();
        final List<Integer> order = new ArrayList<>(pl.shuffleOrder);
        assertEquals(2, (int) order.get(0));
        // The order is a permutation of all four indices.
        assertEquals(new HashSet<>(Arrays.asList(0, 1, 2, 3)), new HashSet<>(order));
        for (int i = 1; i < 4; i++) {
            // Each completed track moves one place along shuffleOrder, not along the item indices.
            assertEquals((int) order.get(i), pl.advance(COMPLETED));
        }
        // Repeat mode is still OFF, so the end of the shuffle order gives -1, and previous from
        // the last place gives the order's third entry.
        assertEquals(-1, pl.advance(COMPLETED));
        assertEquals((int) order.get(2), pl.previous());
        // A mode set without shuffle() (the activity does so on a load) gets an order on the way.
        final Playlist loaded = tracks(ID, "a", "b", "c");
        loaded.mode = Playlist.PlaylistMode.SHUFFLE;
        loaded.setCurrentTrack(1);
        // The first advance builds the order, and the index it returns is the order's second
        // entry.
        final int next = loaded.advance(MANUAL);
        assertEquals(3, loaded.shuffleOrder.size());
        assertEquals((int) loaded.shuffleOrder.get(1), next);
    }

    @Test
    public void matchesTheSamePlaylistWhateverItsState() {
        final Playlist other = tracks(ID, "x");
        other.setCurrentTrack(0);
        // Only the id has to agree: the tracks and the current track differ here.
        assertTrue(tracks(ID, "a", "b").matches(other));
        assertFalse(tracks("Other/id", "x").matches(other));
        // matches(null) is false rather than an exception.
        assertFalse(other.matches(null));
    }

    @Test
    public void fileReadsBackWhatWasWrittenAndRefusesBadFiles() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        final Playlist pl = tracks(ID, "a", "b", "c");
        // The artist, repeat mode, current track, mode and shuffle order are all set away from
        // their defaults, so the round trip checks each of them.
        pl.items.get(1).artist = "Artist";
        pl.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        pl.setCurrentTrack(1);
        pl.mode = Playlist.PlaylistMode.SHUFFLE;
        pl.shuffle();
        writeFile(app, pl, 0);
        final Playlist.FileProcessor processor = new Playlist.FileProcessor();
        processor.read(app, FILE);
        assertEquals(Playlist.FileProcessor.State.DONE, processor.state);
        // The timestamp is taken when the file is written, so it lies within a minute of now.
        assertTrue(Math.abs(System.currentTimeMillis() - processor.timestamp) < 60000);
        final Playlist back = new Playlist(processor, app);
        assertEquals(pl.items, back.items);
        assertEquals(pl.shuffleOrder, back.shuffleOrder);
        // The folder reads back as "audio" although tracks() never sets one.
        assertEquals(Arrays.asList(ID, "audio", Playlist.RepeatMode.ONE_TRACK, Playlist.PlaylistMode.SHUFFLE, 1),
                Arrays.asList(back.id, back.folder, back.repeatMode, back.mode, back.getCurrentTrack()));
        try {
            // A missing file gives FileNotFoundException itself.
            new Playlist.FileProcessor().read(app, "missing.json");
            fail();
        } catch (FileNotFoundException expected) {
        }
        // Valid JSON that holds only an id gives a plain IOException and leaves the reader in
        // state FAILED.
        writeText(app, "{\"id\":\"x\"}");
        final Playlist.FileProcessor reader = new Playlist.FileProcessor();
        try {
            reader.read(app, FILE);
            fail();
        } catch (IOException expected) {
            assertFalse(expected instanceof FileNotFoundException);
            assertEquals(Playlist.FileProcessor.State.FAILED, reader.state);
        }
    }

    @Test
    public void managerLoadsOnlyAFreshFileAndStopsOnCancel() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        // The service is only created; each onHandleIntent below runs on the test thread and
        // returns when the load is done.
        final Audio237219_PlaylistManager manager =
                Robolectric.buildService(Audio237219_PlaylistManager.class).create().get();
        final Intent load = new Intent(MANAGER + "LOAD").putExtra(
                "com.torvevio.cheba.malak.app.zrikaphone.PlaylistManager.extra.FILENAME", FILE);
        final long hour = 3600000L;
        // The age limit is a day; a timestamp in the future counts as stale.
        final Object[][] cases = {
            { -23 * hour, PlaylistStatus.FRESH }, { -25 * hour, PlaylistStatus.STALE }, { hour, PlaylistStatus.STALE } };
        for (final Object[] c : cases) {
            writeFile(app, tracks(ID, "a"), (Long) c[0]);
            manager.onHandleIntent(load);
            // readStatus gives the status the last load stored for the app.
            assertEquals(c[1], Audio237219_PlaylistManager.readStatus(app));
        }
        // A load keeps its playlist as the manager's static current playlist.
        assertEquals(ID, Audio237219_PlaylistManager.getCurrentPlaylist().id);
        // A cancel reaches onStartCommand at once; the load then gives up.
        Audio237219_PlaylistManager.setCurrentPlaylist(null);
        writeFile(app, tracks(ID, "a"), 0);
        // Start id 1 and flags 0; the cancel is handled before the load that follows.
        manager.onStartCommand(new Intent(MANAGER + "CANCEL"), 0, 1);
        manager.onHandleIntent(load);
        assertEquals(PlaylistStatus.CANCELLED_LOADING, Audio237219_PlaylistManager.readStatus(app));
        assertNull(Audio237219_PlaylistManager.getCurrentPlaylist());
    }
}
