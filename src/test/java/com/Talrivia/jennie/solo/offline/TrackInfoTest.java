/*
 * Tests sharing a track as plain text and the track info dialog, including its live stream branch
 * that fetches a status page from a LocalServer. Tests open an AudioScreen over the saved list and
 * choose items from the options or context menu by id. They then read the started send intent
 * through shared, or the latest dialog's fields through infoText. UrlFetchTask.parse is also
 * tested on its own, showing how a comma-separated status page maps to StreamMetadata fields. The
 * activity's infoTask and trackInfoItem are set by hand to test cancelling.
 */
package com.Talrivia.jennie.solo.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * Context menu item ids for sharing a row and for showing its info dialog.
     */
    private static final int SHARE = 4;
    private static final int TRACK_INFO = 6;

    private final Host host = new Host();

    @After
    public void tearDown() {
        host.shutdown();
    }

    private static String shared(final AudioScreen screen) {
        // Takes the next started activity, so each call consumes one share, and fails unless it is
        // a plain text send.
        final Intent intent = shadowOf(screen.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        assertEquals("text/plain", intent.getType());
        return intent.getStringExtra(Intent.EXTRA_TEXT);
    }

    private static String infoText(final int id) {
        final View view = ShadowDialog.getLatestDialog().findViewById(id);
        // A hidden view, GONE or INVISIBLE, reads as null, so a missing field can be told apart
        // from empty text.
        return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : null;
    }

    @Test
    public void shareFromTheMenuNamesThePlayingTrackOrTheApp() {
        final AudioScreen screen = new AudioScreen(host);
        screen.menu(R.id.share);
        // Before anything plays, the share names the app itself.
        assertEquals("Listening to Jennie Solo Offline", shared(screen));

        screen.tapRow(1);
        screen.menu(R.id.share);
        assertEquals("Listening to Quiet Interlude", shared(screen));

        screen.menu(R.id.stop);
        screen.menu(R.id.share);
        // After stop, the share still names the last track played.
        assertEquals("Listening to Quiet Interlude", shared(screen));
    }

    @Test
    public void shareATrackFromItsContextMenu() {
        final AudioScreen screen = new AudioScreen(host);

        screen.contextItem(SHARE, 2);
        assertEquals("Listening to Still Evening", shared(screen));

        // Row 9 does not exist in the list, so a toast is shown and no share is started.
        screen.contextItem(SHARE, 9);
        assertEquals("Could not get the selected track", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sharedTitlesCarryTheTrackDetailsAndItsWebUrl() throws IOException {
        final AudioItem.Builder full = new AudioItem.Builder();
        full.uri = "http://127.0.0.1/song.mp3";
        full.title = "Song";
        full.album = "Album";
        full.artist = "Artist";
        full.year = "2001";
        full.type = AudioItem.TrackType.STREAM;
        final AudioItem.Builder artistAndYear = new AudioItem.Builder();
        artistAndYear.uri = "b.wav";
        artistAndYear.title = "Other";
        artistAndYear.artist = "Artist";
        artistAndYear.year = "1999";
        artistAndYear.type = AudioItem.TrackType.ASSET;
        // Three rows: one with every detail, one with only artist and year, and one with an empty
        // title.
        AudioScreen.savePlaylist(host, full.build(), artistAndYear.build(),
                AudioScreen.track("c.wav", "", AudioItem.TrackType.ASSET));
        final AudioScreen screen = new AudioScreen(host);

        screen.contextItem(SHARE, 0);
        // Non-empty details go in parentheses joined by commas; the URL is appended for the stream
        // but not for the asset below.
        assertEquals("Listening to Song (Album, Artist, 2001) http://127.0.0.1/song.mp3", shared(screen));
        screen.contextItem(SHARE, 1);
        assertEquals("Listening to Other (Artist, 1999)", shared(screen));
        screen.contextItem(SHARE, 2);
        // An empty title falls back to the track's URI.
        assertEquals("Listening to c.wav", shared(screen));
    }

    @Test
    public void trackInfoOfAnAssetShowsItsTitleAndDescription() {
        final AudioScreen screen = new AudioScreen(host);

        screen.contextItem(TRACK_INFO, 1);

        assertEquals("Quiet Interlude", infoText(R.id.title_text));
        assertEquals("A short pause between songs.", infoText(R.id.description_text));
        // An asset has no artist and no server status, so both views are hidden.
        assertNull(infoText(R.id.artist_text));
        assertNull(infoText(R.id.shoutcast_text));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void trackInfoOfALiveStreamShowsItsServerStatus() throws IOException {
        try (LocalServer server = new LocalServer()) {
            // The status page on the stream's server is read in parse's order: 5 current
            // listeners, status 1, peak 9, max 100, 3 unique, bitrate 128, and everything after
            // the sixth comma, commas included, as the stream title.
            server.serve("/7.html", 200, "text/html",
                    "<html><body>5,1,9,100,3,128,Artist - Live, Song</body></html>");
            AudioScreen.savePlaylist(host, AudioScreen.track(server.url("/stream"), "Radio", AudioItem.TrackType.LIVE_STREAM));
            final AudioScreen screen = new AudioScreen(host);

            screen.contextItem(TRACK_INFO, 0);

            // The expected text is built with the platform line separator; the title line joins
            // the track title and the stream title with a blank line between.
            final String eol = System.getProperty("line.separator");
            assertEquals("Radio" + eol + eol + "Artist - Live, Song", infoText(R.id.title_text));
            assertEquals("Server online" + eol + "Listeners: 5 (3 unique)" + eol + "Peak listeners: 9" + eol
                    + "Max listeners: 100" + eol + "Bitrate: 128 kbps", infoText(R.id.shoutcast_text));
            // The page is fetched once for one dialog.
            assertEquals(1, server.hits("/7.html"));
        }
    }

    @Test
    public void aLiveStreamWhosePageFailsIsNotFetchedAgain() throws IOException {
        try (LocalServer server = new LocalServer()) {
            // The status page fails with 404.
            server.serve("/7.html", 404, "text/html", "gone");
            AudioScreen.savePlaylist(host, AudioScreen.track(server.url("/stream"), "Radio", AudioItem.TrackType.LIVE_STREAM));
            final AudioScreen screen = new AudioScreen(host);

            screen.contextItem(TRACK_INFO, 0);
            // Neither dialog 3, the progress dialog, nor dialog 2 is left created after the
            // failure.
            assertNull(shadowOf(screen.activity).getDialogById(3));
            assertNull(shadowOf(screen.activity).getDialogById(2));
            // The failed stream URL is remembered in lastBadHtml.
            assertEquals(server.url("/stream"), screen.activity.lastBadHtml);

            // Asking again for the same stream shows the dialog without fetching: the hit count
            // stays 1 and the status view stays hidden.
            screen.contextItem(TRACK_INFO, 0);
            assertEquals(1, server.hits("/7.html"));
            assertEquals("Radio", infoText(R.id.title_text));
            assertNull(infoText(R.id.shoutcast_text));
        }
    }

    @Test
    public void theStatusPageReadsSevenFieldsOrNothing() {
        // Spaces after commas are tolerated, and the fields come in order: current listeners,
        // status, peak, max, unique, bitrate; everything after the sixth comma is the title, so A,
        // B, C stays whole.
        final StreamMetadata read = UrlFetchTask.parse("<HTML><BODY>12, 1, 30, 500, 7, 64, A, B, C</BODY></HTML>");
        assertEquals(12, read.currentListeners);
        assertEquals(1, read.status);
        assertEquals(30, read.peakListeners);
        assertEquals(500, read.maxListeners);
        assertEquals(7, read.uniqueListeners);
        assertEquals(64, read.bitrate);
        assertEquals("A, B, C", read.getStreamTitle());

        // Fewer than seven fields, a non-numeric field or an empty page all yield the shared empty
        // instance rather than a new object.
        assertSame(StreamMetadata.empty(), UrlFetchTask.parse("<html><body>1,1,5</body></html>"));
        assertSame(StreamMetadata.empty(), UrlFetchTask.parse("<html><body>x,1,5,6,7,8,Song</body></html>"));
        assertSame(StreamMetadata.empty(), UrlFetchTask.parse(""));
    }

    @Test
    public void cancellingTheProgressDialogDropsALateResult() {
        final AudioScreen screen = new AudioScreen(host);
        // A task whose callback does nothing; only its cancelled flag matters here.
        final AssetFetchTask task = new AssetFetchTask(metadata -> { });
        screen.activity.trackInfoItem = screen.playlist().getItem(0);
        screen.activity.infoTask = task;

        // Dialog 3 is the progress dialog; cancelling it must cancel the task and clear both
        // fields, so a late result has nothing left to show.
        screen.activity.onCreateDialog(3).cancel();
        host.run();

        assertTrue(task.isCancelled());
        assertNull(screen.activity.infoTask);
        assertNull(screen.activity.trackInfoItem);
    }
}
