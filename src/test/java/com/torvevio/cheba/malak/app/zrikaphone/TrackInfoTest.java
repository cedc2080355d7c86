/*
 * Runs the track info lookup against a local HttpServer and a four-track playlist, then reads the
 * dialog as one pipe-joined string. setUp starts the server on a free port and builds the
 * playlist: a bundled file, a remote file and a live stream on that server, and an absent file. It
 * writes the playlist with Playlist.FileProcessor, and only then launches the screen, which the
 * tests show listing these tracks. select only picks the menu item, while info also pumps the host
 * so the lookup finishes before the dialog is read. The server counts and answers /7.html from the
 * page field, which tests set to shape the stream's status page.
 */
package com.torvevio.cheba.malak.app.zrikaphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import android.app.Dialog;
import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.DataOutputStream;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

/** Track info (context menu group 6) of a bundled file, a remote file and a live stream. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    private HttpServer server;
    /**
     * The server root with a trailing slash. Tracks 1 and 2 are addresses under it.
     */
    private String base;
    /** The body of /7.html; null answers 404. */
    private volatile String page;
    /**
     * Incremented on the handler thread for each /7.html request. Tests read it to see whether,
     * and how often, the status page was asked for.
     */
    private final AtomicInteger pageHits = new AtomicInteger();
    private ActivityController<Audio237219> controller;
    private Audio237219 activity;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, and backlog 0 takes the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Every path is handled. Any path other than /7.html answers 200 with no body.
        server.createContext("/", exchange -> {
            byte[] body = new byte[0];
            int code = 200;
            if (exchange.getRequestURI().getPath().equals("/7.html")) {
                pageHits.incrementAndGet();
                code = page != null ? 200 : 404;
                body = page != null ? page.getBytes("UTF-8") : body;
            }
            // In HttpServer a length of -1 means no body, while 0 would mean chunked. An empty 404
            // or 200 therefore sends -1.
            exchange.sendResponseHeaders(code, body.length > 0 ? body.length : -1);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        // The four arrays are parallel by index. In the expectations the third array shows as the
        // dialog's description and the fourth sets the kind; "missing.wav" names no bundled file.
        final Playlist pl = new Playlist.PlaylistBuilder(PlaylistTest.ID, "Test").addTracks(
                new String[] { "morning_tone.wav", base + "tune.mp3", base + "live", "missing.wav" },
                new String[] { "Morning", "Tune", "Radio", "Gone" },
                new String[] { "Bundled", "Remote", "Live", "Lost" },
                new String[] { "asset", "remote", "live", "asset" }).build();
        AppHost.install();
        // try-with-resources closes the file before launch reads it.
        try (DataOutputStream out = new DataOutputStream(RuntimeEnvironment.getApplication()
                .openFileOutput(PlaylistTest.FILE, Context.MODE_PRIVATE))) {
            new Playlist.FileProcessor(pl).write(out);
        }
        controller = AppHost.launch(null);
        activity = controller.get();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /** Chooses "track info" in the context menu of track n, without running the lookup yet. */
    private void select(final int n) {
        // There is no pump here, so the lookup is still pending when select returns, which the
        // cancel and rotation tests rely on.
        final ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        activity.onCreateItemContextMenu(menu, n);
        for (int i = 0; i < menu.size(); i++) {
            final MenuItem item = menu.getItem(i);
            if (item.getGroupId() == 6) {
                activity.onContextItemSelected(item);
            }
        }
    }

    /** The shown info dialog: title, artist, album, year, Shoutcast, description; "-" if hidden. */
    private String info(final int n) {
        select(n);
        AppHost.pump();
        return shown();
    }

    private static String shown() {
        final Dialog dialog = ShadowDialog.getLatestDialog();
        final StringBuilder s = new StringBuilder();
        for (int id : new int[] { R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text,
                R.id.shoutcast_text, R.id.description_text }) {
            final TextView text = (TextView) dialog.findViewById(id);
            // Non-VISIBLE fields read as "-". For example, "Dawn|Band|Album|-|-|Bundled" means
            // year and Shoutcast are hidden.
            s.append(s.length() > 0 ? "|" : "").append(text.getVisibility() == View.VISIBLE ? text.getText() : "-");
        }
        return s.toString();
    }

    /** Stands in for the tags of the file: title, artist, album, year. */
    private static void tags(final DataSource source, final String... values) {
        // Values pair with keys by position, so fewer values set only the first tags. An empty
        // string still sets a tag, and the dialog hides it.
        final int[] keys = { MediaMetadataRetriever.METADATA_KEY_TITLE, MediaMetadataRetriever.METADATA_KEY_ARTIST,
            MediaMetadataRetriever.METADATA_KEY_ALBUM, MediaMetadataRetriever.METADATA_KEY_YEAR };
        for (int i = 0; i < values.length; i++) {
            ShadowMediaMetadataRetriever.addMetadata(source, keys[i], values[i]);
        }
    }

    @Test
    public void bundledFileShowsItsTagsAndHidesEmptySections() {
        // The transform gives every file descriptor the name "asset", the key the tags below are
        // added under.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        tags(DataSource.toDataSource("asset"), "Dawn", "Band", "Album");
        assertEquals("Dawn|Band|Album|-|-|Bundled", info(0));
    }

    @Test
    public void remoteFileShowsItsTags() {
        // The key is built from the URL and an empty header map, and must match the data source
        // the lookup sets for this track.
        tags(DataSource.toDataSource(base + "tune.mp3", new HashMap<String, String>()), "Tune tag", "Singer", "", "1999");
        assertEquals("Tune tag|Singer|-|1999|-|Remote", info(1));
    }

    @Test
    public void liveStreamShowsTheFiguresOfItsStatusPage() {
        page = "<html><body>3,1,9,100,5,128,Artist - Song, live</body></html>";
        // The song text after the sixth comma keeps its own comma. It is appended to the playlist
        // title after a blank line, and the figures fill the Shoutcast field.
        assertEquals("Radio\n\nArtist - Song, live|-|-|-|Stream is online\nListeners: 3 (5 unique)\n"
                + "Peak listeners: 9\nMax listeners: 100\nBitrate: 128 kbps|Live", info(2));
    }

    @Test
    public void streamWithoutPageShowsNoFiguresAndIsNotAskedAgain() {
        assertEquals("Radio|-|-|-|-|Live", info(2));
        assertEquals("Radio|-|-|-|-|Live", info(2));
        // Two lookups but one hit: the 404 answer is not fetched again.
        assertEquals(1, pageHits.get());
    }

    @Test
    public void cancellingTheProgressDialogCancelsTheLookup() {
        page = "<html><body>3,1,9,100,5,128,Song</body></html>";
        select(2);
        final Dialog progress = ShadowDialog.getLatestDialog();
        progress.cancel();
        AppHost.pump();
        // No new dialog appears after cancel, and the server count stays 0, so the lookup never
        // reached the page.
        assertSame(progress, ShadowDialog.getLatestDialog());
        assertFalse(progress.isShowing());
        assertEquals(0, pageHits.get());
    }

    @Test
    public void unreadableStatusPageGivesNoFigures() {
        page = "<html><body>Server is down, 1,2</body></html>";
        assertEquals("Radio|-|-|-|-|Live", info(2));
        // The page lacks the expected figures, so they are hidden and the stream's address is
        // recorded in lastBadHtml.
        assertEquals(base + "live", activity.lastBadHtml);
    }

    @Test
    public void fileWithoutTagsOrMissingShowsThePlaylistTitle() {
        // With no tags registered, the title falls back to the playlist title.
        assertEquals("Morning|-|-|-|-|Bundled", info(0));
        // A fresh screen: the host (unlike a device) prepares a managed dialog only when creating it.
        activity = AppHost.<Audio237219>launch(null).get();
        assertEquals("Gone|-|-|-|-|Lost", info(3));
    }

    @Test
    public void turningTheScreenDuringABundledFileLookupStillShowsItsInfo() {
        select(0);
        controller.recreate();
        // A device restores the open progress dialog, which prepares it again; the host does not.
        controller.get().showDialog(3);
        AppHost.pump();
        // The info shown is the bundled track's, even though the lookup began before the recreate.
        assertEquals("Morning|-|-|-|-|Bundled", shown());
    }
}
