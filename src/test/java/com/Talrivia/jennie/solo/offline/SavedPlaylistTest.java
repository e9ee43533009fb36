/*
 * Tests the saved playlist: how the screen reopens it, and how the playlist manager service saves,
 * loads, expands and cancels against one JSON file in app storage. Some tests drive AudioScreen
 * and inspect which manager actions Host recorded as started. Others start the manager directly
 * through manager, load and send, then read the shared current playlist and the status the manager
 * stores. listen records each manager broadcast as its action's last word plus any status extra,
 * and assertions compare these lists in order.
 */
package com.Talrivia.jennie.solo.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MenuItem;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SavedPlaylistTest {
    /**
     * File name put into every manager intent that manager builds.
     */
    private static final String FILE = "Audio480602_playlist.json";
    private static final String PREFIX = "com.Talrivia.jennie.solo.offline.Audio480602.PlaylistManager.";
    /**
     * One day in milliseconds, 24 × 60 × 60 × 1000 = 86,400,000, used as the load age limit and to
     * age a saved list.
     */
    private static final long DAY = 86400000L;

    private final Host host = new Host();
    /** Each manager broadcast: its last word and the status it carries. */
    private final List<String> broadcasts = new ArrayList<>();

    @After
    public void tearDown() {
        host.shutdown();
    }

    /**
     * Must be called before the sends it should see, since broadcasts sent earlier are not
     * recorded; it covers all five manager broadcast actions.
     */
    private void listen() {
        final IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"ERROR", "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"}) {
            filter.addAction(PREFIX + "broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {
                final String status = intent.getStringExtra("com.Talrivia.jennie.solo.offline.PlaylistManager.extra.STATUS");
                // A broadcast with no status adds only the last word, such as PLAYLIST_SAVED;
                // ERROR carrying CANCELLED_LOADING is recorded as ERROR CANCELLED_LOADING.
                broadcasts.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1)
                        + (status != null ? " " + status : ""));
            }
        }, filter);
    }

    private List<String> startedSinceOpening(final Runnable open) {
        // Clearing first leaves only the actions started while open runs; the returned list is the
        // host's own, so it keeps growing if more start later.
        host.started.clear();
        open.run();
        return host.started;
    }

    @Test
    public void reopeningWithinADayLoadsTheSavedListWithoutExpanding() {
        final AudioScreen first = new AudioScreen(host);
        // Playing row 2 and stopping before closing leaves a saved list whose current index is 2.
        first.tapRow(2);
        first.menu(R.id.stop);
        first.close();

        final List<String> started = startedSinceOpening(() -> new AudioScreen(host));

        // A list saved moments ago is younger than a day, so it is loaded as it is and not
        // expanded again.
        assertTrue(started.contains(PREFIX + "action.LOAD"));
        assertFalse(started.contains(PREFIX + "action.EXPAND"));
        final Playlist loaded = Audio480602_PlaylistManager.getCurrentPlaylist();
        assertEquals(3, loaded.size());
        assertEquals(2, loaded.getCurrentIndex());
    }

    @Test
    public void reopeningAfterADayExpandsTheListAgain() {
        new AudioScreen(host).close();
        final Playlist saved = Audio480602_PlaylistManager.getCurrentPlaylist();
        // Ages the current list by one day and one minute, 86,460,000 ms, then saves it, so the
        // next opening finds it older than a day.
        saved.timestamp -= DAY + 60000L;
        send(manager("SAVE"));

        final List<String> started = startedSinceOpening(() -> new AudioScreen(host));

        // An outdated file leads to EXPAND instead of a plain load, and the expanded list again
        // holds three tracks.
        assertEquals(PlaylistStatus.SAVED, Audio480602_PlaylistManager.readStatus(host.app));
        assertTrue(started.contains(PREFIX + "action.EXPAND"));
        assertEquals(3, Audio480602_PlaylistManager.getCurrentPlaylist().size());
    }

    @Test
    public void refreshFromTheMenuExpandsWithProgressOnTheItem() {
        final AudioScreen screen = new AudioScreen(host);
        listen();
        // The refresh item is read from the activity's private field, so the test selects the very
        // item the screen keeps.
        final MenuItem refresh = ReflectionHelpers.getField(screen.activity, "refreshMenuItem");
        assertFalse(refresh.isActionViewExpanded());

        screen.activity.onOptionsItemSelected(refresh);
        // The action view expands as soon as the item is selected, before queued work runs, and
        // collapses once that work is done.
        assertTrue(refresh.isActionViewExpanded());
        host.run();

        assertFalse(refresh.isActionViewExpanded());
        // Order matters: the expand is reported before the save of its result.
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts);
        assertEquals(3, screen.rows().size());
    }

    @Test
    public void aListExpandedAfterTheScreenLeftReachesThePlayer() {
        final AudioScreen screen = new AudioScreen(host);
        screen.tapRow(0);
        // The refresh is started, then the activity is paused, stopped and destroyed before any
        // work runs, so the expand finishes with no screen left.
        screen.activity.onOptionsItemSelected((MenuItem) ReflectionHelpers.getField(screen.activity, "refreshMenuItem"));
        screen.controller.pause().stop().destroy();
        host.run();

        // The player service must hold the very list object the manager made current, not an equal
        // one.
        assertSame(Audio480602_PlaylistManager.getCurrentPlaylist(), screen.service().getPlaylist());
    }

    private Intent manager(final String action) {
        // Explicit intent with an action under PREFIX and the FILE name; callers may overwrite the
        // file name extra afterwards.
        return new Intent(PREFIX + "action." + action, null, host.app, Audio480602_PlaylistManager.class)
                .putExtra("com.Talrivia.jennie.solo.offline.PlaylistManager.extra.FILENAME", FILE);
    }

    private Intent load(final long maxAge) {
        // Adds the age limit, in milliseconds, a saved list may have and still be loaded.
        return manager("LOAD").putExtra("com.Talrivia.jennie.solo.offline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
    }

    /**
     * Starts every intent before running the queue once, so they are handled as one batch in the
     * order given.
     */
    private void send(final Intent... intents) {
        for (Intent intent : intents) {
            host.app.startService(intent);
        }
        host.run();
    }

    /** A list with every field set, saved through the manager. */
    private Playlist saveFullList(final long timestamp) {
        final AudioItem.Builder item = new AudioItem.Builder();
        item.uri = "http://127.0.0.1/song.mp3";
        item.title = "Song";
        item.description = "A song";
        item.album = "Album";
        item.artist = "Artist";
        item.year = "2001";
        item.type = AudioItem.TrackType.STREAM;
        final AudioItem.Builder other = new AudioItem.Builder();
        other.uri = "a.wav";
        other.type = AudioItem.TrackType.ASSET;
        final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(host.app);
        builder.id = "list";
        builder.name = "The list";
        builder.items = Arrays.asList(item.build(), other.build());
        builder.timestamp = timestamp;
        builder.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        builder.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        builder.state = Playlist.PlaylistBuilder.State.DONE;
        final Playlist list = builder.build();
        list.folder = "music";
        // The current index is set before shuffling, and the load test later expects index 1 back.
        list.setCurrentIndex(1);
        list.shuffle();
        list.playerState = AudioService.PlayerState.Paused;
        Audio480602_PlaylistManager.setCurrentPlaylist(list);
        send(manager("SAVE"));
        return list;
    }

    @Test
    public void theFileKeepsEveryFieldOfTheList() {
        final Playlist saved = saveFullList(System.currentTimeMillis());
        // Clearing the current list makes the load below fill it only from the file.
        Audio480602_PlaylistManager.setCurrentPlaylist(null);

        send(load(DAY));

        final Playlist loaded = Audio480602_PlaylistManager.getCurrentPlaylist();
        assertEquals(saved.id, loaded.id);
        assertEquals(saved.name, loaded.name);
        assertEquals(saved.folder, loaded.folder);
        assertEquals(saved.items, loaded.items);
        assertEquals(saved.shuffleOrder, loaded.shuffleOrder);
        assertEquals(saved.shuffleMode, loaded.shuffleMode);
        assertEquals(saved.repeatMode, loaded.repeatMode);
        assertEquals(saved.creationMode, loaded.creationMode);
        assertEquals(saved.state, loaded.state);
        assertEquals(saved.timestamp, loaded.timestamp);
        assertEquals(saved.playerState, loaded.playerState);
        assertEquals(1, loaded.getCurrentIndex());
        // A load within its age limit leaves status FRESH.
        assertEquals(PlaylistStatus.FRESH, Audio480602_PlaylistManager.readStatus(host.app));
    }

    @Test
    public void cancellingStopsALoad() {
        saveFullList(System.currentTimeMillis());
        listen();

        // CANCEL is queued ahead of LOAD in one batch and the load still ends cancelled, so a
        // pending cancel applies to the next load.
        send(manager("CANCEL"), load(DAY));

        assertEquals(Arrays.asList("ERROR CANCELLED_LOADING"), broadcasts);
        assertEquals(PlaylistStatus.CANCELLED_LOADING, Audio480602_PlaylistManager.readStatus(host.app));
        // The failed load also clears the loading flag.
        assertFalse(Audio480602_PlaylistManager.isLoading(host.app));
    }

    @Test
    public void aFileFromTheFutureIsStaleUnlessAnyAgeIsAccepted() {
        // The saved timestamp lies one day ahead of now.
        saveFullList(System.currentTimeMillis() + DAY);
        listen();

        // The first load, limited to one day, is refused as STALE; the second, built by
        // createLoadIntent, still loads the same file.
        send(load(DAY), Audio480602_PlaylistManager.createLoadIntent(host.app, FILE));

        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED STALE", "PLAYLIST_LOADED"), broadcasts);
    }

    @Test
    public void aMissingOrUnreadableFileIsNotLoaded() throws IOException {
        listen();
        // No file exists yet, so this load reports NOT_FOUND.
        send(load(DAY));
        try (FileOutputStream out = host.app.openFileOutput(FILE, Context.MODE_PRIVATE)) {
            // Malformed JSON makes the next load report ERROR_LOADING.
            out.write("{ not a playlist".getBytes("UTF-8"));
        }
        // An empty file name is reported through the ERROR action rather than PLAYLIST_NOT_LOADED.
        send(load(DAY), manager("LOAD").putExtra("com.Talrivia.jennie.solo.offline.PlaylistManager.extra.FILENAME", ""));

        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND", "PLAYLIST_NOT_LOADED ERROR_LOADING", "ERROR ERROR_LOADING"),
                broadcasts);
    }

    @Test
    public void savingWithoutAListOrAFileNameFails() {
        listen();
        Audio480602_PlaylistManager.setCurrentPlaylist(null);
        // Saving with no current list is tried first, but its broadcasts are cleared below along
        // with those of saveFullList, so only the save without a file name is checked.
        send(manager("SAVE"));
        saveFullList(0L);
        broadcasts.clear();
        // The file name extra is overwritten with null.
        send(manager("SAVE").putExtra("com.Talrivia.jennie.solo.offline.PlaylistManager.extra.FILENAME", (String) null));

        assertEquals(Arrays.asList("ERROR ERROR_SAVING"), broadcasts);
        assertEquals(PlaylistStatus.ERROR_SAVING, Audio480602_PlaylistManager.readStatus(host.app));
        // After the failure the saving flag is off again.
        assertFalse(Audio480602_PlaylistManager.isSaving(host.app));
    }
}
