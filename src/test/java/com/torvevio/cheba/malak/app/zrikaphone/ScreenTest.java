/*
 * Drives one launched Audio237219 screen under Robolectric and checks what it shows and sends. It
 * covers the first layout, row taps with their bold title and play or pause mark, the options and
 * item context menus, the share intents, the track info dialog across a recreate, and the theme
 * and parent-lookup helpers. Each test gets a fresh activity from setUp. The private helpers find
 * views by id, build menus by calling the activity's own create and prepare callbacks, and read
 * the last started intent, so the tests compare plain strings and ints.
 */
package com.torvevio.cheba.malak.app.zrikaphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.RecyclerView;
import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.PopupMenu;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The screen: its start, row taps and marks, the options and context menus, share, rotation. */
@RunWith(RobolectricTestRunner.class)
public class ScreenTest {
    /**
     * Address of the track in row 2. Share texts for that track end with it after a space, as the
     * long-press and now-playing tests expect.
     */
    private static final String REMOTE = "http://example.com/audio/remote_tune.mp3";
    /**
     * Kept so the rotation test can call recreate. Afterwards controller.get() returns the new
     * instance while activity still points at the first one.
     */
    private ActivityController<Audio237219> controller;
    private Audio237219 activity;

    @Before
    public void setUp() {
        // Runs before launch in every test. launch(null) gives the controller whose get() is the
        // activity every helper reads.
        AppHost.install();
        controller = AppHost.launch(null);
        activity = controller.get();
    }

    /**
     * getChildAt counts laid-out child views, not adapter positions, so n is valid only for rows
     * on screen. The first test shows all four rows are children.
     */
    private View row(final int n) {
        return ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(n);
    }

    private String text(final int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Reaches into the adapter's playlist field, so tests read and change the same AudioItem
     * objects the screen uses when it builds share texts.
     */
    private Playlist shown() {
        return ((PlaylistAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter()).playlist;
    }

    /**
     * Every share expectation is wrapped in the listening_to format with s as its argument, so the
     * tests do not depend on that template's wording.
     */
    private String listeningTo(final String s) {
        return activity.getString(R.string.listening_to, s);
    }

    /** The text of the ACTION_SEND intent the activity started last. */
    private String shared() {
        // getNextStartedActivity takes the intent off the shadow's queue, so successive calls
        // return successive intents. If nothing was started it returns null, and getAction then
        // throws.
        final Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        assertEquals("text/plain", intent.getType());
        return intent.getStringExtra(Intent.EXTRA_TEXT);
    }

    /** Chooses "share" (group 4) in the context menu of track n. */
    private String shareTrack(final int n) {
        // Building the menu directly lets the test pass position n to onCreateItemContextMenu
        // without a long press.
        final ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        activity.onCreateItemContextMenu(menu, n);
        // Every item in group 4 is selected in menu order, and shared then reads the first intent
        // started.
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == 4) {
                activity.onContextItemSelected(menu.getItem(i));
            }
        }
        return shared();
    }

    private Menu optionsMenu() {
        // PopupMenu only supplies a real Menu, anchored on row 0. Create runs before prepare, as
        // in the framework, so the checked states set while preparing are visible. Each call
        // builds a new menu, so a second call reflects the activity's current choices.
        final Menu menu = new PopupMenu(activity, row(0)).getMenu();
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        return menu;
    }

    private static boolean bold(final View row) {
        final Typeface face = ((TextView) row.findViewById(R.id.audio_row_title)).getTypeface();
        // A null typeface counts as not bold. Only the BOLD bit is tested, so BOLD_ITALIC also
        // passes.
        return face != null && (face.getStyle() & Typeface.BOLD) != 0;
    }

    private static int mark(final View row) {
        final ImageView state = (ImageView) row.findViewById(R.id.audio_row_state);
        // Returns 0 when the state icon is hidden or gone. Otherwise it returns the resource id
        // the drawable was loaded from, which the tests compare with android.R.drawable ids.
        return state.getVisibility() == View.VISIBLE ? shadowOf(state.getDrawable()).getCreatedFromResId() : 0;
    }

    @Test
    public void screenOpensWithTitleRowsIdleControlsTintedFromTheToolbar() {
        assertEquals("Audio", activity.getSupportActionBar().getTitle().toString());
        // Four children means every playlist row is laid out.
        assertEquals(4, ((RecyclerView) activity.findViewById(R.id.recycler)).getChildCount());
        assertEquals("Live Radio", ((TextView) row(3).findViewById(R.id.audio_row_title)).getText().toString());
        assertFalse(bold(row(0)));
        assertEquals(0, mark(row(0)));
        assertEquals(Arrays.asList("No track", "0:00", "0:00"),
                Arrays.asList(text(R.id.track_title), text(R.id.time_current), text(R.id.time_total)));
        // The controls take the action bar's color, and the toolbar theme's text color (white).
        assertEquals(0xFF3F51B5, ((ColorDrawable) activity.findViewById(R.id.music_controls).getBackground()).getColor());
        assertEquals(Color.WHITE, ((TextView) activity.findViewById(R.id.track_title)).getCurrentTextColor());
        // The content ad area has no child views after launch.
        assertEquals(0, ((LinearLayout) activity.findViewById(R.id.contentAdLayout)).getChildCount());
    }

    @Test
    public void tappingARowPlaysItAndTheRowShowsThePlayState() {
        row(1).performClick();
        AppHost.runFor(100);
        assertEquals(1, shown().getCurrentTrack());
        assertTrue(bold(row(1)));
        assertFalse(bold(row(0)));
        // The playing row shows the play icon. After pause the same row switches to the pause icon
        // while the other rows keep no mark.
        assertEquals(android.R.drawable.ic_media_play, mark(row(1)));
        activity.findViewById(R.id.pause).performClick();
        AppHost.runFor(100);
        assertEquals(android.R.drawable.ic_media_pause, mark(row(1)));
        assertEquals(0, mark(row(0)));
    }

    @Test
    public void optionsMenuChecksTheCurrentChoicesAndOffersRefresh() {
        Menu menu = optionsMenu();
        assertNotNull(menu.findItem(R.id.refresh));
        assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_off).isChecked());
        // Items are chosen directly through onOptionsItemSelected. The new menu built afterwards
        // proves the choices are kept by the activity, not just in the old menu's checked flags.
        activity.onOptionsItemSelected(menu.findItem(R.id.shuffle_mode_on));
        activity.onOptionsItemSelected(menu.findItem(R.id.repeat_mode_single));
        menu = optionsMenu();
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
    }

    @Test
    public void shareInTheOptionsMenuSendsWhatPlays() {
        row(0).performClick();
        AppHost.runFor(100);
        // The service's now-playing text for row 0 must contain its title. The share item then has
        // to send exactly that text inside the listening_to format.
        final String nowPlaying = AppHost.service(AudioService.class).getNowPlaying();
        assertTrue(nowPlaying.contains("Morning Tone"));
        shadowOf(activity).clickMenuItem(R.id.share);
        assertEquals(listeningTo(nowPlaying), shared());
    }

    @Test
    public void longPressOnARowOpensItsContextMenuAndShareSendsTheTrack() {
        // performLongClick returns true only when the press was handled. The context menu then
        // appears as the latest AlertDialog, whose list adapter holds the MenuItems.
        assertTrue(row(2).performLongClick());
        final AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        final ListAdapter items = dialog.getListView().getAdapter();
        final List<String> titles = new ArrayList<>();
        for (int i = 0; i < items.getCount(); i++) {
            titles.add(((MenuItem) items.getItem(i)).getTitle().toString());
        }
        // Only the first five titles are checked, so items after them do not fail the test.
        assertEquals(Arrays.asList("Track info", "Set as ringtone", "Set as notification sound",
                "Set as alarm sound", "Share"), titles.subList(0, 5));
        // Position 4 is the fifth item, "Share".
        shadowOf(dialog).clickOnItem(4);
        assertEquals(listeningTo("Remote Tune " + REMOTE), shared());
    }

    @Test
    public void goToCurrentTrackAnswersWithItsToast() {
        shadowOf(activity).clickMenuItem(R.id.goto_current_track);
        // With nothing played yet, this menu item answers with the no_current_track toast.
        assertEquals(activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rotationKeepsTheOpenTrackInfoDialogItsTextsAndScroll() {
        activity.trackInfoTitle = "Tune";
        activity.trackInfoArtist = "Someone";
        activity.trackInfoAlbum = activity.trackInfoYear = activity.trackInfoShoutcast = "";
        // new char[80] gives 80 NUL characters, and each becomes the 20-character line "A long
        // description.\n". That makes 1600 characters, long enough for the scroll view to move.
        activity.trackInfoDescription = new String(new char[80]).replace("\0", "A long description.\n");
        activity.showingTrackInfo = true;
        // The fields are set before showDialog(2), so the dialog is built from them.
        // showingTrackInfo is the flag the new instance is checked for after recreate.
        activity.showDialog(2);
        AppHost.pump();
        ((ScrollView) ShadowDialog.getLatestDialog().findViewById(R.id.scrollview)).scrollTo(0, 120);
        controller.recreate();
        AppHost.pump();
        final Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(controller.get() != activity && controller.get().showingTrackInfo);
        assertEquals("Tune", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
        assertEquals("Someone", ((TextView) dialog.findViewById(R.id.artist_text)).getText().toString());
        // The album was set empty, so its heading is GONE rather than showing a blank section.
        assertEquals(View.GONE, dialog.findViewById(R.id.album_heading).getVisibility());
        // The scroll offset of 120 set before recreate is back on the new dialog.
        assertEquals(120, dialog.findViewById(R.id.scrollview).getScrollY());
    }

    @Test
    public void nowPlayingTextJoinsTheTagsThatAreSetAndTheAddressOfShareableTracks() {
        final AudioItem item = shown().getItem(0);
        // Each row holds title, artist, album and year, then the expected text. Set tags go in
        // parentheses joined by ", ", and empty ones drop out with their comma. An empty title
        // gives item.uri alone, even with the other three tags set. Row 0's texts have no address
        // appended.
        final String[][] cases = {
            { "Song", "A", "B", "2001", "Song (A, B, 2001)" }, { "Song", "", "B", "2001", "Song (B, 2001)" },
            { "Song", "", "", "2001", "Song (2001)" }, { "Song", "", "", "", "Song" }, { "", "A", "B", "2001", item.uri } };
        for (String[] c : cases) {
            item.title = c[0];
            item.artist = c[1];
            item.album = c[2];
            item.year = c[3];
            assertEquals(listeningTo(c[4]), shareTrack(0));
        }
        // Row 2 is a remote track, so its text appends a space and REMOTE. With only the artist
        // set this gives "Remote Tune (A) " plus the address.
        shown().getItem(2).artist = "A";
        assertEquals(listeningTo("Remote Tune (A) " + REMOTE), shareTrack(2));
    }

    @Test
    public void shareWithNothingPreparedUsesTheCurrentTrackElseTheScreenTitle() {
        shadowOf(activity).clickMenuItem(R.id.share);
        // Before any track is played, share falls back to the screen title "Audio".
        assertEquals(listeningTo("Audio"), shared());
        row(0).performClick();
        AppHost.pump();
        shadowOf(activity).clickMenuItem(R.id.stop);
        AppHost.pump();
        shadowOf(activity).clickMenuItem(R.id.share);
        // After play and stop, share sends only the current track's title, with no tags.
        assertEquals(listeningTo("Morning Tone"), shared());
    }

    @Test
    public void themeUtilsGiveZeroAndMinusOneForAnAttrTheThemeLacks() {
        final Context app = RuntimeEnvironment.getApplication();
        final Resources.Theme theme = app.getResources().newTheme();
        theme.applyStyle(android.R.style.Theme_Material, true);
        final Context plain = new ContextThemeWrapper(app, theme);
        // A platform Material theme lacks the app's toolbar_theme attribute, so the lookup gives
        // 0.
        assertEquals(0, ThemeUtils.resolveThemeAttr(plain, R.attr.toolbar_theme));
        // -1 as an ARGB int is 0xFFFFFFFF, opaque white, so a missing color attribute reads the
        // same as white.
        assertEquals(-1, ThemeUtils.resolveColor(plain, R.attr.colorPrimary));
        assertTrue(ThemeUtils.resolveThemeAttr(activity, R.attr.toolbar_theme) != 0);
    }

    /** A screen whose parents are the names set here. */
    public static class Child extends Audio237219 {
        /**
         * Static, so it can be set after buildActivity and is read again on each call. It keeps
         * its last value beyond the test.
         */
        static String[] parents;

        @Override
        public String[] getParentClassNamesArray() {
            return parents;
        }
    }

    @Test
    public void parentCheckerFindsOnlyAnotherDeclaredActivity() {
        final AndromoActivity.ParentChecker checker = new AndromoActivity.ParentChecker();
        // The screen lists only itself, so it has no up arrow.
        assertFalse(checker.isReachable(activity, "material"));
        assertEquals(0, activity.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
        // buildActivity(...).get() returns an instance without running onCreate. Only
        // getParentClassNamesArray matters to the checker here.
        final Child child = Robolectric.buildActivity(Child.class).get();
        // A list that names Audio237219 counts as reachable even when its first entry is not.
        Child.parents = new String[] { "Nowhere", "Audio237219" };
        assertTrue(checker.isReachable(child, "material"));
        Child.parents = new String[] { "Nowhere" };
        assertFalse(checker.isReachable(child, "material"));
        // A plain Activity has no parent list and is never reachable.
        assertFalse(checker.isReachable(Robolectric.buildActivity(Activity.class).get(), "material"));
    }
}
