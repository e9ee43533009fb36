/*
 * Exercises setting a playlist track as the default ringtone, notification or alarm sound under
 * Robolectric, both from the screen's context menu and by starting the ringtone service directly.
 * Each test first sets the write-settings app op and the storage permission through allow, then
 * drives an AudioScreen. It reads the result back by taking the system default URI and looking it
 * up in MediaStoreProvider, a fake media store registered under the media store authority. A local
 * receiver records the last word of every success or error broadcast into results, so tests can
 * count the sets and spot failures. host.run() follows each step so queued work has finished
 * before anything is checked.
 */
package com.Talrivia.jennie.solo.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    /**
     * Short name for the permission that allow grants or denies, and that the tests pass back to
     * onRequestPermissionsResult by hand.
     */
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    private final Host host = new Host();
    /**
     * Filled by the receiver registered in mountStorage, one entry per broadcast in arrival order,
     * such as RINGTONE_SET or ERROR.
     */
    private final List<String> results = new ArrayList<>();

    @Before
    public void mountStorage() {
        // Storage is reported as mounted before every test, so copies into the public sound
        // folders can be written.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        final IntentFilter filter = new IntentFilter("com.Talrivia.jennie.solo.offline.SetRingtoneService.RINGTONE_SET");
        filter.addAction("com.Talrivia.jennie.solo.offline.SetRingtoneService.ERROR");
        // Adding the default category lets broadcasts that carry it still match this filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {
                // Keeps only the text after the last dot, so an action ending in .ERROR is stored
                // as ERROR.
                results.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
            }
        }, filter);
    }

    @After
    public void tearDown() {
        host.shutdown();
    }

    /** The media store, which Robolectric does not have: it keeps the rows inserted. */
    public static final class MediaStoreProvider extends ContentProvider {
        /**
         * Keyed by the URI that insert hands back; rows are never removed or changed, since update
         * and delete do nothing.
         */
        final Map<Uri, ContentValues> rows = new HashMap<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(final Uri uri, final ContentValues values) {
            // The id is one more than the number of rows already held, across all tables: the
            // first insert gets id 1 and the second id 2, so defaultSound can find a row by the
            // exact URI returned.
            final Uri row = ContentUris.withAppendedId(uri, rows.size() + 1);
            rows.put(row, values);
            return row;
        }

        @Override
        public String getType(final Uri uri) {
            // Gives the stored MIME type for a known row and null for any other URI.
            return rows.containsKey(uri) ? rows.get(uri).getAsString(MediaStore.MediaColumns.MIME_TYPE) : null;
        }

        @Override
        public Cursor query(final Uri uri, final String[] projection, final String selection, final String[] args, final String order) {
            // No queries are served; every caller gets a null cursor.
            return null;
        }

        @Override
        public int update(final Uri uri, final ContentValues values, final String selection, final String[] args) {
            return 0;
        }

        @Override
        public int delete(final Uri uri, final String selection, final String[] args) {
            return 0;
        }
    }

    private MediaStoreProvider mediaStore;

    @Before
    public void installMediaStore() {
        final ProviderInfo info = new ProviderInfo();
        // Registering under the media store authority routes content resolver calls for that
        // authority to this provider.
        info.authority = MediaStore.AUTHORITY;
        mediaStore = Robolectric.buildContentProvider(MediaStoreProvider.class).create(info).get();
    }

    /**
     * writeSettings switches the write-settings app op between allowed and errored, which
     * Settings.System.canWrite follows (see the check in
     * writeSettingsIsAskedForOnTheSystemScreen); storage grants or denies the storage permission.
     */
    private void allow(final boolean writeSettings, final boolean storage) {
        shadowOf((AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), host.app.getPackageName(), writeSettings ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
        if (storage) {
            shadowOf(host.app).grantPermissions(STORAGE);
        } else {
            shadowOf(host.app).denyPermissions(STORAGE);
        }
    }

    /** The media store row that is now the default sound of the type, or null. */
    private ContentValues defaultSound(final int type) {
        // Null when no default is set for that type; a URI that was not inserted through the fake
        // provider also gives null.
        final Uri uri = RingtoneManager.getActualDefaultRingtoneUri(host.app, type);
        return uri != null ? mediaStore.rows.get(uri) : null;
    }

    private void press(final int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        // Runs queued work after the click, so whatever the button set off has finished before the
        // test checks.
        host.run();
    }

    @Test
    public void eachKindOfSoundIsSetFromTheContextMenu() {
        allow(true, true);
        final AudioScreen screen = new AudioScreen(host);
        final int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        final String[] folders = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
        final String[] flags = {MediaStore.Audio.Media.IS_RINGTONE, MediaStore.Audio.Media.IS_NOTIFICATION, MediaStore.Audio.Media.IS_ALARM};

        // contextItem takes the menu item id first and the row second: item 1 sets row 0 as
        // ringtone, item 2 sets row 1 as notification and item 3 sets row 2 as alarm, matching the
        // order of types, folders and flags.
        for (int i = 0; i < 3; i++) {
            screen.contextItem(i + 1, i);

            final ContentValues sound = defaultSound(types[i]);
            // The copy is named after its row: i = 0 expects track_1.wav in the ringtones folder.
            final File copy = new File(Environment.getExternalStoragePublicDirectory(folders[i]), "track_" + (i + 1) + ".wav");
            assertEquals(copy.getAbsolutePath(), sound.getAsString(MediaStore.MediaColumns.DATA));
            assertTrue(sound.getAsBoolean(flags[i]));
            assertEquals(screen.playlist().getItem(i).title, sound.getAsString(MediaStore.MediaColumns.TITLE));
            // The expected size grows by 8000 per row: 16044 bytes for i = 0, 24044 for i = 1 and
            // 32044 for i = 2.
            assertEquals(8000 * (i + 2) + 44, copy.length());
        }
        // One broadcast for each sound set, and none of them an error.
        assertEquals(3, results.size());
        assertFalse(results.contains("ERROR"));
    }

    @Test
    public void writeSettingsIsAskedForOnTheSystemScreen() {
        allow(false, true);
        final AudioScreen screen = new AudioScreen(host);
        // Confirms that allow(false, ...) really makes the write check fail before the menu is
        // used.
        assertFalse(Settings.System.canWrite(host.app));

        screen.contextItem(2, 1);
        // The positive button of the explanation dialog leads to the system screen instead of
        // setting anything.
        press(DialogInterface.BUTTON_POSITIVE);
        final Intent settings = shadowOf(screen.activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        assertEquals("package:com.Talrivia.jennie.solo.offline", settings.getDataString());

        // The permission is granted while the app is away, so the returned result should carry the
        // set through.
        allow(true, true);
        // Result code 0 is passed and the set still happens; the refused case below passes the
        // same code and sets nothing, so the outcome follows the permission now held, not the
        // result code.
        shadowOf(screen.activity).receiveResult(settings, 0, null);
        host.run();
        assertEquals("track_2.wav", new File(defaultSound(RingtoneManager.TYPE_NOTIFICATION)
                .getAsString(MediaStore.MediaColumns.DATA)).getName());
    }

    @Test
    public void refusedWriteSettingsSetsNothing() {
        allow(false, true);
        final AudioScreen screen = new AudioScreen(host);

        screen.contextItem(2, 1);
        press(DialogInterface.BUTTON_POSITIVE);
        final Intent settings = shadowOf(screen.activity).getNextStartedActivityForResult().intent;
        // Same result code as in the granted case, but the permission is still refused.
        shadowOf(screen.activity).receiveResult(settings, 0, null);
        host.run();
        screen.contextItem(3, 0);
        // A second try with another item is turned down on the dialog's negative button, which
        // must not open the settings screen again.
        press(DialogInterface.BUTTON_NEGATIVE);
        host.run();

        // No further settings screen is queued after the first was taken, and no service broadcast
        // arrived.
        assertNull(shadowOf(screen.activity).getNextStartedActivityForResult());
        assertTrue(results.isEmpty());
    }

    @Test
    public void storageIsAskedForAfterItsRationale() {
        allow(true, false);
        final AudioScreen screen = new AudioScreen(host);
        // With a rationale due, the screen shows its explanation dialog before asking for the
        // permission.
        shadowOf(host.app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);

        screen.contextItem(3, 2);
        press(DialogInterface.BUTTON_POSITIVE);
        // The permission request code equals the menu item id, here 3 for the alarm item.
        assertEquals(3, shadowOf(screen.activity).getLastRequestedPermission().requestCode);

        // Granting the request by hand resumes the pending alarm set for row 2.
        screen.activity.onRequestPermissionsResult(3, new String[] {STORAGE}, new int[] {PackageManager.PERMISSION_GRANTED});
        host.run();
        assertNotNull(defaultSound(RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void refusedStorageSetsNothing() {
        allow(true, false);
        final AudioScreen screen = new AudioScreen(host);

        screen.contextItem(1, 0);
        // Without a rationale the permission is asked for at once, with no dialog, and request
        // code 1 for the ringtone item.
        assertEquals(1, shadowOf(screen.activity).getLastRequestedPermission().requestCode);
        screen.activity.onRequestPermissionsResult(1, new String[] {STORAGE}, new int[] {PackageManager.PERMISSION_DENIED});
        host.run();

        assertNull(defaultSound(RingtoneManager.TYPE_RINGTONE));
        assertTrue(results.isEmpty());
    }

    @Test
    public void aLiveStreamIsRefused() throws IOException {
        allow(true, true);
        // Replaces the saved list with a single live stream track before the screen opens, so row
        // 0 is that stream.
        AudioScreen.savePlaylist(host, AudioScreen.track("http://127.0.0.1/live", "Radio", AudioItem.TrackType.LIVE_STREAM));
        final AudioScreen screen = new AudioScreen(host);

        screen.contextItem(3, 0);

        // The screen refuses with a toast and never starts the service, so no broadcast arrives.
        assertEquals("A live stream can't be set as alarm sound", ShadowToast.getTextOfLatestToast());
        assertTrue(results.isEmpty());
    }

    @Test
    public void aMissingAssetIsReportedAsAnError() {
        // Starts the service directly, without the screen or its permission checks, naming an
        // asset that does not exist.
        final Intent intent = new Intent(host.app, SetRingtoneService.class);
        intent.putExtra("com.Talrivia.jennie.solo.offline.SetRingtoneService.AUDIO_ITEM",
                AudioScreen.track("missing.wav", "Missing", AudioItem.TrackType.ASSET));
        intent.putExtra("com.Talrivia.jennie.solo.offline.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_ALARM);

        host.app.startService(intent);
        host.run();

        // Exactly one broadcast, and it is the error.
        assertEquals("[ERROR]", results.toString());
        assertNull(defaultSound(RingtoneManager.TYPE_ALARM));
    }
}
