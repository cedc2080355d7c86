/*
 * Puts an in-memory media provider at the "media" authority, mounts external storage and grants
 * storage access, then picks a set-sound entry from a track's context menu and checks the result.
 * assertSet follows Settings.System's default for the sound type to a provider row. It then checks
 * the row's path names a byte-for-byte copy of the bundled asset in that type's public folder, the
 * row carries the type's flag, and the service's last broadcast was RINGTONE_SET. Other tests
 * cover the write-settings dialog and screen (request 50), the runtime storage request (request
 * code equal to the menu group), refusals by toast, a failed copy ending in ERROR, and a request
 * dropped after a negative answer. Menu groups 1 to 3 index TYPES, DIRS and FLAGS as group - 1.
 */
package com.torvevio.cheba.malak.app.zrikaphone;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.view.MenuItem;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Job 8: a track made the ringtone, notification or alarm sound, its permission steps and refusals. */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    /**
     * Prefix of the service's broadcast actions and of its RINGTONE_TYPE extra.
     */
    private static final String SERVICE = "com.torvevio.cheba.malak.app.zrikaphone.SetRingtoneService.";
    private static final String STORAGE = "android.permission.WRITE_EXTERNAL_STORAGE";
    // Indexed by context menu group - 1: ringtone, notification, alarm.
    private static final int[] TYPES = { 1, 2, 4 };
    /**
     * Same order as TYPES: ringtone, notification, alarm.
     */
    private static final String[] DIRS = { Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS };
    private static final String[] FLAGS = { MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION, MediaStore.Audio.AudioColumns.IS_ALARM };

    private final List<String> results = new ArrayList<>();
    private Application app;
    private Media media;
    private String[] files;
    private List<String> types;
    /**
     * Index of the first bundled track whose type is "asset"; the tests set sounds from this
     * track.
     */
    private int asset;

    /** The device's media store as far as a sound setting uses it: rows in memory, each with its type. */
    public static final class Media extends ContentProvider {
        /**
         * A row's id is its position in this list.
         */
        final List<ContentValues> rows = new ArrayList<>();

        @Override public boolean onCreate() { return true; }
        /**
         * The first insert returns an id of 0, the second an id of 1, and so on.
         */
        @Override public Uri insert(Uri uri, ContentValues values) { rows.add(values); return ContentUris.withAppendedId(uri, rows.size() - 1); }
        /**
         * The MIME type is taken from the row that the URI's id points at.
         */
        @Override public String getType(Uri uri) { return rows.get((int) ContentUris.parseId(uri)).getAsString(MediaStore.MediaColumns.MIME_TYPE); }
        /**
         * Only insert and getType work with the rows; query, update and delete keep no data.
         */
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
    }

    @Before
    public void setUp() {
        AppHost.install();
        app = RuntimeEnvironment.getApplication();
        // "media" is the authority of MediaStore URIs, so the app's inserts reach this provider.
        media = Robolectric.setupContentProvider(Media.class, "media");
        // Storage is mounted here; the refusal test sets it to MEDIA_REMOVED.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Granted by default; tests that need a storage request deny it again.
        shadowOf(app).grantPermissions(STORAGE);
        files = app.getResources().getStringArray(R.array.Audio237219_track_files);
        types = Arrays.asList(app.getResources().getStringArray(R.array.Audio237219_track_types));
        asset = types.indexOf("asset");
        final IntentFilter filter = new IntentFilter(SERVICE + "RINGTONE_SET");
        filter.addAction(SERVICE + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {
                // Records only the action's last part, "RINGTONE_SET" or "ERROR".
                results.add(intent.getAction().substring(SERVICE.length()));
            }
        }, filter);
    }

    private void canWriteSettings(final boolean allowed) {
        // Write-settings access is an app op: MODE_ALLOWED grants it, MODE_ERRORED refuses it.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OP_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /** The track's context menu entry of a group (null when not offered), as a long press shows it. */
    private static MenuItem item(final Audio237219 activity, final int group, final int track) {
        final ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        // Fills the menu as the activity does for a long press on the track at that index.
        activity.onCreateItemContextMenu(menu, track);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    /** Settings.System's default for the group's type names a copy of the bundled track in the type's folder. */
    private void assertSet(final int group) throws Exception {
        // Resolves the system default sound for the group's type, e.g. group 3 to type 4, alarm.
        final Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, TYPES[group - 1]);
        // The URI's id is the index of the row that Media stored.
        final ContentValues row = media.rows.get((int) ContentUris.parseId(uri));
        final File file = new File(Environment.getExternalStoragePublicDirectory(DIRS[group - 1]), files[asset]);
        assertEquals(file.getAbsolutePath(), row.getAsString(MediaStore.MediaColumns.DATA));
        assertTrue(row.getAsBoolean(FLAGS[group - 1]));
        // The copy must hold exactly the bytes of the asset under "audio/".
        assertArrayEquals(app.getAssets().open("audio/" + files[asset]).readAllBytes(), Files.readAllBytes(file.toPath()));
        // Only the newest broadcast is checked, since a loop of groups adds one result per group.
        assertEquals("RINGTONE_SET", results.get(results.size() - 1));
    }

    /** Answers the pending storage request as the system's permission screen does. */
    private static void answer(final Audio237219 activity, final int result) {
        // Returns the pending permission intent with name and result extras, which the activity
        // handles as the answer to its storage request.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[] { STORAGE })
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] { result }));
    }

    @Test
    public void bundledTrackBecomesRingtoneNotificationAndAlarm() throws Exception {
        final Audio237219 activity = AppHost.<Audio237219>launch(null).get();
        // All three sounds are set from one activity, one after another.
        for (int group = 1; group <= 3; group++) {
            activity.onContextItemSelected(item(activity, group, asset));
            AppHost.pump();
            assertSet(group);
        }
    }

    @Test
    public void withoutWriteSettingsTheSystemScreenComesFirst() throws Exception {
        // Without access, selecting an entry shows a dialog before anything else.
        canWriteSettings(false);
        final Audio237219 activity = AppHost.<Audio237219>launch(null).get();
        activity.onContextItemSelected(item(activity, 2, asset));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.pump();
        final ShadowActivity.IntentForResult screen = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(50, screen.requestCode);
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", screen.intent.getAction());
        // Access is granted before the screen returns: the result is RESULT_CANCELED and the sound
        // is still set, so it is the access, not the result code, that lets the job go on.
        canWriteSettings(true);
        shadowOf(activity).receiveResult(screen.intent, Activity.RESULT_CANCELED, null);
        AppHost.pump();
        assertSet(2);
    }

    @Test
    public void withoutStorageTheSystemRequestIsMadeAndItsAnswerSetsTheSound() throws Exception {
        // With storage denied the activity asks for it instead of starting the service.
        shadowOf(app).denyPermissions(STORAGE);
        final Audio237219 activity = AppHost.<Audio237219>launch(null).get();
        activity.onContextItemSelected(item(activity, 3, asset));
        assertArrayEquals(new String[] { STORAGE }, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        // Granted before the answer arrives, so the activity's own check sees storage allowed.
        shadowOf(app).grantPermissions(STORAGE);
        answer(activity, PackageManager.PERMISSION_GRANTED);
        AppHost.pump();
        assertSet(3);
    }

    @Test
    public void liveStreamNoPhoneAndNoStorageAreRefused() {
        final Audio237219 activity = AppHost.<Audio237219>launch(null).get();
        // A live stream cannot become a sound; the toast names the sound type, here the
        // notification sound.
        activity.onContextItemSelected(item(activity, 2, types.indexOf("live")));
        assertEquals(activity.getString(R.string.unable_to_set_live_stream, activity.getString(R.string.notification_sound)),
                ShadowToast.getTextOfLatestToast());

        // Taken while the device still has a phone, because afterwards the ringtone entry is not
        // offered, yet the same item selected later must still be refused.
        final MenuItem ringtone = item(activity, 1, asset);
        shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertNull(item(activity, 1, asset));
        activity.onContextItemSelected(ringtone);
        assertEquals(activity.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());

        // With storage removed, the alarm request is refused and the toast names the alarm sound.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        activity.onContextItemSelected(item(activity, 3, asset));
        assertEquals(activity.getString(R.string.unable_to_set_no_external_storage, activity.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());
        AppHost.pump();
        // None of the three refusals led to a service broadcast.
        assertTrue(results.isEmpty());
    }

    @Test
    public void failingCopyEndsInError() throws Exception {
        // A file where the alarms folder belongs: the copy cannot be written.
        final File alarms = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_ALARMS);
        // delete removes the folder only if it is empty; createNewFile must then make a plain file
        // at that path.
        alarms.delete();
        assertTrue(alarms.createNewFile());
        final Audio237219 activity = AppHost.<Audio237219>launch(null).get();
        activity.onContextItemSelected(item(activity, 3, asset));
        AppHost.pump();
        assertEquals(Arrays.asList("ERROR"), results);
        // Type 4, alarm: the failed copy leaves no default set.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, 4));
    }

    @Test
    public void requestCodesMapToSoundTypes() {
        shadowOf(app).denyPermissions(STORAGE);
        final Audio237219 activity = AppHost.<Audio237219>launch(null).get();
        for (int group = 1; group <= 3; group++) {
            activity.onContextItemSelected(item(activity, group, asset));
            // The storage request's code is the menu group, 1 to 3.
            assertEquals(group, shadowOf(activity).getLastRequestedPermission().requestCode);
            answer(activity, PackageManager.PERMISSION_GRANTED);
            // After the grant the service starts with that group's type, e.g. group 2 gives 2 and
            // group 3 gives 4.
            assertEquals(TYPES[group - 1], shadowOf(app).getNextStartedService().getIntExtra(SERVICE + "RINGTONE_TYPE", 0));
        }
        // A refused request starts nothing.
        activity.onContextItemSelected(item(activity, 1, asset));
        answer(activity, PackageManager.PERMISSION_DENIED);
        assertNull(shadowOf(app).peekNextStartedService());
    }

    @Test
    public void negativeAnswerDropsThePendingRequest() {
        canWriteSettings(false);
        final Audio237219 activity = AppHost.<Audio237219>launch(null).get();
        activity.onContextItemSelected(item(activity, 1, asset));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppHost.pump();
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        // Access granted some other way: a late result from the settings screen sets nothing.
        canWriteSettings(true);
        // Code 50 is the one the settings screen would have used, but the request was dropped, so
        // the result starts nothing.
        activity.onActivityResult(50, Activity.RESULT_CANCELED, null);
        assertNull(shadowOf(app).peekNextStartedService());
    }
}
