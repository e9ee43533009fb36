/*
 * Exercises playback through an AudioScreen and the AudioService it binds, on a fresh Host for
 * each test. Tests use the three-track list the screen shows: Morning Silence, Quiet Interlude and
 * Still Evening. Taps, clicks and menu picks go through the screen, host.advance moves time on,
 * and assertions read both the service's state and the screen's views. Some tests drive Playlist
 * directly to pin down next, previous, repeat and shuffle at the ends of the list. The last test
 * makes Robolectric's MediaPlayer fail on one source and listens for the service's error
 * broadcast.
 */
package com.Talrivia.jennie.solo.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.SeekBar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    private final Host host = new Host();
    private AudioScreen screen;
    private AudioService service;

    @Before
    public void open() {
        screen = new AudioScreen(host);
        service = screen.service();
    }

    @After
    public void tearDown() {
        host.shutdown();
    }

    /**
     * Returns the title only while the service is playing, otherwise null, so each check also
     * confirms that playback is running.
     */
    private String playing() {
        return service.isPlaying() ? service.getCurrentItem().title : null;
    }

    @Test
    public void tappingATrackPlaysItAndTheControlsFollow() {
        screen.tapRow(1);

        assertEquals("Quiet Interlude", playing());
        assertEquals("Quiet Interlude", screen.text(R.id.track_title));
        assertEquals("3:00", screen.text(R.id.time_total));
        assertEquals(Host.TRACK_MILLIS, ((SeekBar) screen.activity.findViewById(R.id.seekbar)).getMax());
        assertTrue(screen.shown(R.id.pause));
        assertFalse(screen.shown(R.id.play));
        // The playing row is marked with a leading play triangle.
        assertEquals(Arrays.asList("Morning Silence", "\u25B6 Quiet Interlude", "Still Evening"), screen.rows());

        // After 5000 ms the clock shows "0:05" and the seek bar is within 200 ms of 5000.
        host.advance(5000);
        assertEquals("0:05", screen.text(R.id.time_current));
        assertEquals(5000, ((SeekBar) screen.activity.findViewById(R.id.seekbar)).getProgress(), 200);
    }

    @Test
    public void thePlayButtonPlaysAndPauseThenPlayResumesWhereItPaused() {
        screen.click(R.id.play);
        assertEquals("Morning Silence", playing());

        host.advance(10000);
        screen.click(R.id.pause);
        assertTrue(service.isPaused());
        assertTrue(screen.shown(R.id.play));
        // While paused, the current time is hidden within 600 ms and shown again 500 ms later.
        host.advance(600);
        assertFalse(screen.shown(R.id.time_current));
        host.advance(500);
        assertTrue(screen.shown(R.id.time_current));

        host.advance(5000);
        screen.click(R.id.play);
        assertTrue(screen.shown(R.id.time_current));
        assertEquals("Morning Silence", playing());
        // Five seconds spent paused do not move the position; play resumes at 10000.
        assertEquals(10000, service.getCurrentPosition(), 200);
    }

    @Test
    public void stopFromTheOptionsMenu() {
        screen.tapRow(0);
        screen.menu(R.id.stop);

        assertTrue(service.isStopped());
        assertFalse(service.isTrackLoaded());
        assertTrue(screen.shown(R.id.play));
        // Stopping unloads the track and resets the shown time to "0:00".
        assertEquals("0:00", screen.text(R.id.time_current));
    }

    @Test
    public void previousAndNextMoveTheServiceAlongThisList() {
        screen.tapRow(1);

        // From row 1, next goes to 2; then prev twice goes 2 to 1 to 0.
        screen.click(R.id.next);
        assertEquals("Still Evening", playing());
        screen.click(R.id.prev);
        screen.click(R.id.prev);
        assertEquals("Morning Silence", playing());
    }

    @Test
    public void theLaunchersAutoPlayTrackPlaysOnceAndNotAgainWhenTheScreenTurns() {
        screen.close();
        // The AutoPlayTrack extra names row 1, which plays once the activity is set up.
        final ActivityController<Audio480602> launched = Robolectric.buildActivity(Audio480602.class,
                new Intent(host.app, Audio480602.class).putExtra("AutoPlayTrack", 1)).setup();
        host.run();
        assertEquals("Quiet Interlude", playing());
        launched.get().findViewById(R.id.next).performClick();
        host.run();

        // The turned screen's list arrives before its connection to the service, as a device may
        // deliver them.
        shadowOf(host.app).declareActionUnbindable("com.Talrivia.jennie.solo.offline.audio.action.START");
        launched.recreate();
        host.run();
        // The connection is taken from a private field and handed the running service's binder by
        // hand. Still Evening playing afterwards shows the auto-play extra was not acted on again
        // after the screen turned.
        final ServiceConnection connection = ReflectionHelpers.getField(launched.get(), "audioConnection");
        connection.onServiceConnected(new ComponentName(host.app, AudioService.class), service.onBind(new Intent()));
        host.run();

        assertEquals("Still Evening", playing());
    }

    @Test
    public void previousAndNextOnlyMoveTheSelectionWhenTheServiceHoldsAnotherList() {
        // With the service holding no list, the buttons only move the screen's marked row, and the
        // service stays stopped.
        service.setPlaylist(null);

        screen.click(R.id.next);
        screen.click(R.id.next);
        assertEquals(1, screen.playlist().getCurrentIndex());
        assertEquals(Arrays.asList("Morning Silence", "\u25B6 Quiet Interlude", "Still Evening"), screen.rows());
        screen.click(R.id.prev);
        assertEquals(0, screen.playlist().getCurrentIndex());
        assertTrue(service.isStopped());
    }

    @Test
    public void shuffleAndRepeatModesReachTheServiceAndOutlastTheScreen() {
        screen.click(R.id.indicator_shuffle);
        screen.click(R.id.indicator_repeat);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        // The shuffle order covers all three tracks.
        assertEquals(3, service.getPlaylist().shuffleOrder.size());

        screen.menu(R.id.repeat_mode_all);
        screen.menu(R.id.shuffle_mode_off);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());

        // From ALL_TRACKS the repeat click gives OFF, and from SEQUENTIAL the shuffle click gives
        // SHUFFLE; the reopened screen's list still holds both.
        screen.click(R.id.indicator_repeat);
        screen.click(R.id.indicator_shuffle);
        screen.close();
        final AudioScreen reopened = new AudioScreen(host);
        assertEquals(Playlist.RepeatMode.OFF, reopened.playlist().repeatMode);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, reopened.playlist().shuffleMode);
    }

    @Test
    public void draggingTheSeekBarSeeks() {
        screen.tapRow(0);
        final SeekBar seekBar = (SeekBar) screen.activity.findViewById(R.id.seekbar);

        // Calls the listener as a user drag would, with fromUser true; the service seeks to 60000
        // and the clock shows "1:00".
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 60000, true);
        host.run();

        assertEquals(60000, service.getCurrentPosition(), 200);
        assertEquals("1:00", screen.text(R.id.time_current));
    }

    @Test
    public void theNextTrackPlaysWhenATrackEnds() {
        screen.tapRow(0);

        // Runs 1000 ms past the track's length, so the completion has fired and the next row
        // plays.
        host.advance(Host.TRACK_MILLIS + 1000);

        assertEquals("Quiet Interlude", playing());
        assertEquals("Quiet Interlude", screen.text(R.id.track_title));
    }

    @Test
    public void aTrackThatPlayedToItsEndPlaysAgainFromTheStart() {
        screen.tapRow(2);
        host.advance(Host.TRACK_MILLIS + 1000);
        // Row 2 is the last and repeat is off, so the end of the track stops the service.
        assertTrue(service.isStopped());

        screen.tapRow(2);
        host.advance(5000);

        assertEquals("Still Evening", playing());
        // A track that ended starts again from 0, so after 5000 ms the position is 5000, not past
        // the end.
        assertEquals(5000, service.getCurrentPosition(), 200);
    }

    @Test
    public void contextMenuPlaysPausesAndStopsATrack() {
        screen.contextItem(14, 2);
        assertEquals("Still Evening", playing());

        screen.contextItem(16, 1);
        assertTrue(service.isPlaying());
        screen.contextItem(16, 2);
        assertTrue(service.isPaused());

        screen.contextItem(15, 0);
        assertEquals("Morning Silence", playing());
        screen.contextItem(17, 0);
        assertTrue(service.isStopped());
    }

    @Test
    public void eachRepeatModeAtTheEndOfTheList() {
        final Playlist list = screen.playlist();
        list.setCurrentIndex(2);

        // At the last index with repeat off, both reasons return false and the index stays at 2.
        assertFalse(list.next(Playlist.AdvanceReason.COMPLETED));
        assertFalse(list.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(2, list.getCurrentIndex());

        list.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK repeats on completion: next returns true but the index stays at 2.
        assertTrue(list.next(Playlist.AdvanceReason.COMPLETED));
        assertEquals(2, list.getCurrentIndex());

        list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // ALL_TRACKS wraps from the last index back to 0.
        assertTrue(list.next(Playlist.AdvanceReason.COMPLETED));
        assertEquals(0, list.getCurrentIndex());
    }

    @Test
    public void previousAtTheStartStaysUnlessAllTracksRepeat() {
        final Playlist list = screen.playlist();
        list.setCurrentIndex(0);

        // At index 0 without repeat, previous returns false and stays put; ALL_TRACKS wraps to the
        // last index, 2.
        assertFalse(list.previous());
        assertEquals(0, list.getCurrentIndex());

        list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertTrue(list.previous());
        assertEquals(2, list.getCurrentIndex());
    }

    @Test
    public void shuffleWalksEachTrackOnceStartingFromTheCurrentOne() {
        final Playlist list = screen.playlist();
        list.setCurrentIndex(1);
        list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // shuffle builds the order with the current track first.
        list.shuffle();

        final List<Integer> walked = new ArrayList<>();
        walked.add(list.getCurrentIndex());
        // The walk ends when next returns false, which without repeat happens after the last entry
        // of the shuffle order.
        while (list.next(Playlist.AdvanceReason.COMPLETED)) {
            walked.add(list.getCurrentIndex());
        }

        assertEquals(list.shuffleOrder, walked);
        assertEquals(Integer.valueOf(1), walked.get(0));
        // The walk follows shuffleOrder exactly, starts at 1 and visits 0, 1 and 2 once each.
        assertEquals(Arrays.asList(0, 1, 2), sorted(walked));
    }

    private static IntentFilter errorFilter() {
        final IntentFilter filter = new IntentFilter("com.Talrivia.jennie.solo.offline.broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        return filter;
    }

    private static List<Integer> sorted(final List<Integer> list) {
        final List<Integer> copy = new ArrayList<>(list);
        // Sorts a copy in natural order, so the walked list keeps the order that the earlier
        // assertion compares.
        copy.sort(null);
        return copy;
    }

    @Test
    public void aTrackThatFailsToPlayIsReportedAsAnError() {
        final List<String> errors = new ArrayList<>();
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {
                errors.add(intent.getStringExtra("com.Talrivia.jennie.solo.offline.extra.ERROR_MESSAGE"));
            }
        }, errorFilter());
        final AudioItem.Builder broken = new AudioItem.Builder();
        broken.uri = "/sdcard/missing.mp3";
        broken.title = "Missing";
        broken.type = AudioItem.TrackType.FILE;
        final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(host.app);
        builder.id = "broken";
        builder.items = Arrays.asList(broken.build());
        // Makes Robolectric's MediaPlayer throw an IOException when this uri is set as its source.
        ShadowMediaPlayer.addException(DataSource.toDataSource(broken.uri), new IOException("missing"));

        service.setPlaylist(builder.build());
        // Starts playback of index 0 directly through the service's play action; the failure must
        // then end in one error broadcast, a stopped service and nothing playing.
        service.onStartCommand(new Intent(service.getPlayAction()).putExtra(AudioService.EXTRA_TRACK_INDEX, 0), 0, 1);
        host.idle();

        // The message is built from the track title.
        assertEquals(Arrays.asList("Unable to play Missing"), errors);
        assertTrue(service.isStopped());
        assertNull(playing());
    }
}
