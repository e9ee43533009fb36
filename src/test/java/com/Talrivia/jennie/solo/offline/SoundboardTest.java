/*
 * Tests the soundboard service's playback actions: play, pause, resume, stop, skip, rewind, URL
 * playback, noisy audio and audio focus. setUp builds the service through Host, keeps the shadow
 * audio manager that records focus requests and abandons, and saves a two-clip list, Clap then
 * Bell. Each action is sent as an intent under ACTION and followed by host.run(). host.advance
 * moves playback time on, so positions can be checked within 200 ms.
 */
package com.Talrivia.jennie.solo.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class SoundboardTest {
    /**
     * Action names are this prefix plus a word such as PLAY or STOP.
     */
    private static final String ACTION = "com.Talrivia.jennie.solo.offline.soundboard.action.";

    private final Host host = new Host();
    /**
     * The running service instance, whose state the tests read directly.
     */
    private SoundboardService board;
    private ShadowAudioManager audio;

    @Before
    public void setUp() throws IOException {
        board = host.service(SoundboardService.class);
        audio = shadowOf((AudioManager) host.app.getSystemService(Context.AUDIO_SERVICE));
        AudioScreen.savePlaylist(host, AudioScreen.track("track_1.wav", "Clap", AudioItem.TrackType.ASSET),
                AudioScreen.track("track_2.wav", "Bell", AudioItem.TrackType.ASSET));
    }

    @After
    public void tearDown() {
        host.shutdown();
    }

    /**
     * Carries only the clip index, with no playlist id or load intent.
     */
    private void send(final String action, final int clip) {
        host.app.startService(new Intent(ACTION + action, null, host.app, SoundboardService.class)
                .putExtra(AudioService.EXTRA_TRACK_INDEX, clip));
        host.run();
    }

    /** Plays a clip of the saved list, which the board loads through the intent's load intent. */
    private void play(final int clip) {
        // The clip index doubles as the request code, so each clip gets its own pending intent.
        final PendingIntent load = PendingIntent.getService(host.app, clip,
                Audio480602_PlaylistManager.createLoadIntent(host.app, "Audio480602_playlist.json"), 0);
        // The playlist id and the pending load intent let the board load the saved list itself
        // before playing the clip.
        host.app.startService(new Intent(ACTION + "PLAY", null, host.app, SoundboardService.class)
                .putExtra(AudioService.EXTRA_TRACK_INDEX, clip)
                .putExtra(AudioService.EXTRA_PLAYLIST_ID, Audio480602.class.getName())
                .putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT, load));
        host.run();
    }

    private String clip() {
        // Title of the current clip while playing, otherwise null, so a paused or stopped board
        // never matches a title.
        return board.isPlaying() ? board.getCurrentItem().title : null;
    }

    @Test
    public void playingAClipThatPlaysStartsItAgain() {
        play(0);
        assertEquals("Clap", clip());
        final Notification notification = shadowOf(board).getLastForegroundNotification();
        // The foreground notification names the clip and its state.
        assertEquals("Clap (playing)", notification.extras.getString(Notification.EXTRA_TEXT));
        host.advance(10000);

        send("PLAY", 0);

        assertEquals("Clap", clip());
        // Playing the same clip again after 10 seconds restarts it, so the position is back near 0
        // and not near 10000.
        assertEquals(0, board.getCurrentPosition(), 200);
    }

    @Test
    public void pauseThenPlayIfPausedResumes() {
        play(1);
        host.advance(4000);
        send("PAUSE", 1);
        assertTrue(board.isPaused());
        host.advance(4000);

        send("PLAY_IF_PAUSED", 1);

        assertEquals("Bell", clip());
        // A position of 4000 after resuming shows that the 4 seconds spent paused were not
        // counted.
        assertEquals(4000, board.getCurrentPosition(), 200);
    }

    @Test
    public void stopEndsPlaybackAndGivesUpFocus() {
        play(0);
        assertSame(AudioService.FocusState.Focused, board.focusState);
        assertEquals(AudioManager.AUDIOFOCUS_GAIN, board.audioFocusRequest.getFocusGain());

        send("STOP", 0);

        assertTrue(board.isStopped());
        // The request object given up is the same one used to gain focus.
        assertSame(board.audioFocusRequest, audio.getLastAbandonedAudioFocusRequest());
        assertSame(AudioService.FocusState.NoFocusNoDuck, board.focusState);
    }

    @Test
    public void skipMovesToTheNextClipAndRewindGoesBackToItsStart() {
        play(0);
        // SKIP moves from clip 0, Clap, to clip 1, Bell, although the extra it carries is 0.
        send("SKIP", 0);
        assertEquals("Bell", clip());
        host.advance(6000);

        send("REWIND", 0);

        assertEquals("Bell", clip());
        // REWIND keeps the clip and returns to 0 after 6 seconds of play.
        assertEquals(0, board.getCurrentPosition(), 200);
    }

    @Test
    public void aUrlIsPlayed() {
        // The URL travels as the intent's data; no saved list is involved.
        host.app.startService(new Intent(ACTION + "URL", Uri.parse("http://127.0.0.1/clips/horn.mp3"), host.app,
                SoundboardService.class));
        host.run();

        // The title is taken from the last path segment of the URL.
        assertEquals("horn.mp3", clip());
        assertEquals("http://127.0.0.1/clips/horn.mp3", board.getCurrentItem().uri);
    }

    @Test
    public void pauseIfPlayingPausesOnlyAPlayingClip() {
        send("PAUSE_IF_PLAYING", 0);
        // With nothing playing, the action leaves the board stopped, not paused.
        assertTrue(board.isStopped());

        play(0);
        send("PAUSE_IF_PLAYING", 0);
        assertTrue(board.isPaused());
    }

    @Test
    public void becomingNoisyPauses() {
        play(0);

        // A system-wide broadcast rather than a local one, the kind Android sends when audio
        // output becomes noisy.
        host.app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        host.run();

        assertTrue(board.isPaused());
    }

    @Test
    public void aRefusedFocusRequestIsAskedAgain() {
        audio.setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED);
        play(0);
        // A refused request leaves the focus state at NoFocusNoDuck.
        assertSame(AudioService.FocusState.NoFocusNoDuck, board.focusState);

        audio.setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_GRANTED);
        // The next PLAY asks again, and this time focus is held through the board's own request
        // object.
        send("PLAY", 1);
        assertSame(AudioService.FocusState.Focused, board.focusState);
        assertSame(board.audioFocusRequest, audio.getLastAudioFocusRequest().audioFocusRequest);
    }

    @Test
    public void focusIsAbandonedOnlyWhenHeld() {
        send("STOP", 0);
        // Stopping before any play made no focus request, so nothing is abandoned.
        assertNull(audio.getLastAbandonedAudioFocusRequest());

        play(0);
        send("STOP", 0);
        assertNotNull(audio.getLastAbandonedAudioFocusRequest());
    }

    @Test
    public void beforeOFocusIsAskedAndGivenUpTheLegacyWay() {
        final int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is forced to the release before Android O, where focus is requested and
        // abandoned with a listener instead of a request object.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.N_MR1);
        try {
            play(0);
            assertSame(AudioService.FocusState.Focused, board.focusState);
            assertSame(board.focusManager, audio.getLastAudioFocusRequest().listener);

            send("STOP", 0);
            assertSame(board.focusManager, audio.getLastAbandonedAudioFocusListener());
            // On this path no request object exists.
            assertNull(board.audioFocusRequest);
        } finally {
            // Restored in finally because the static field would otherwise carry over into later
            // tests.
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }
}
