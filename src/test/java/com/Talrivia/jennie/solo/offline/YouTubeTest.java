/*
 * Robolectric tests that drive YouTubeActivity against a local HTTP server serving Atom feeds.
 * Each test registers feed bodies on LocalServer and opens the screen through Host with a feed
 * URL. It then checks how often the server was hit, what the recycler lists, or the rows in the
 * Feed content provider. Together the tests cover the first fetch, the five-minute reuse of stored
 * videos, refresh progress, channel de-duplication and removal of videos that drop out of a feed.
 */
package com.Talrivia.jennie.solo.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class YouTubeTest {
    /**
     * JUnit makes a new instance for each test, so every test gets its own Host.
     */
    private final Host host = new Host();
    private LocalServer server;

    @Before
    public void startServer() throws IOException {
        // A new server per test, so hit counts in each test start at zero.
        server = new LocalServer();
    }

    @After
    public void tearDown() {
        server.close();
        host.shutdown();
    }

    /**
     * Builds one Atom entry. A null thumb leaves out the media:thumbnail element, so a video can
     * be checked for a null thumb column.
     */
    private static String entry(final String id, final String title, final String published, final String thumb) {
        return "<entry><id>yt:video:" + id + "</id><yt:videoId>" + id + "</yt:videoId><title>" + title + "</title>"
                + "<published>" + published + "</published><media:group><media:title>" + title + "</media:title>"
                + (thumb != null ? "<media:thumbnail url=\"" + thumb + "\" width=\"480\" height=\"360\"/>" : "")
                + "<media:description>About " + title + "</media:description></media:group></entry>";
    }

    private static String feed(final String... entries) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><feed xmlns:yt=\"http://www.youtube.com/xml/schemas/2015\" "
                + "xmlns:media=\"http://search.yahoo.com/mrss/\" xmlns=\"http://www.w3.org/2005/Atom\"><title>Channel</title>"
                + String.join("", entries) + "</feed>";
    }

    /**
     * Port 1 makes this thumbnail URL unreachable; the tests only check that the string is stored.
     */
    private static final String OLDER = entry("AAA", "Older video", "2026-12-01T10:00:00+00:00", "http://127.0.0.1:1/a.jpg");
    /**
     * The +01:00 offset means the stored pubdate becomes 09:00:00 in UTC, as checked in the last
     * test.
     */
    private static final String NEWER = entry("BBB", "Newer video", "2026-12-02T10:00:00+01:00", null);

    private ActivityController<YouTubeActivity> open() {
        // The screen reads the feed to fetch from the launch Uri; each call opens a fresh screen.
        final ActivityController<YouTubeActivity> screen = host.launch(YouTubeActivity.class, Uri.parse(server.url("/feed.xml")));
        return screen;
    }

    /** The listed titles, once the loader has delivered a cursor with that many rows. */
    private List<String> waitForRows(final YouTubeActivity activity, final int count) {
        final RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler);
        // Polls up to 500 times, 10 ms apart, until the adapter holds count items. If that never
        // happens the loop just ends, and the caller's assertEquals on the titles fails.
        for (int wait = 0; wait < 500 && recycler.getAdapter().getItemCount() != count; wait++) {
            host.pause(10);
        }
        host.advance(100);
        final List<String> titles = new ArrayList<>();
        // Reads laid-out child rows, not adapter items, so the titles are in on-screen order.
        for (int i = 0; i < recycler.getChildCount(); i++) {
            titles.add(((TextView) recycler.getChildAt(i).findViewById(R.id.title)).getText().toString());
        }
        return titles;
    }

    private Cursor videos() {
        // Sorted by video_id, so AAA is row 0 and BBB row 1 whatever their dates; tests read
        // columns by index 0, 1 and 2.
        return host.app.getContentResolver().query(Feed.Videos.CONTENT_URI, new String[] {"video_id", "thumb", "pubdate"},
                null, null, "video_id");
    }

    @Test
    public void openingTheScreenFetchesTheFeedAndListsItsVideos() {
        server.serve("/feed.xml", 200, "application/atom+xml", feed(OLDER, NEWER));

        final ActivityController<YouTubeActivity> screen = open();

        assertEquals(1, server.hits("/feed.xml"));
        // Newer comes first even though it is second in the feed, so the list is ordered by
        // publish date, newest first.
        assertEquals(List.of("Newer video", "Older video"), waitForRows(screen.get(), 2));
    }

    @Test
    public void openingItAgainWithinFiveMinutesDoesNotFetch() {
        server.serve("/feed.xml", 200, "application/atom+xml", feed(OLDER));
        open().pause().stop().destroy();
        // Four minutes is under the five-minute limit, so the reopened screen shows the stored
        // rows without a second hit.
        host.advance(4 * 60 * 1000L);

        final ActivityController<YouTubeActivity> again = open();

        assertEquals(1, server.hits("/feed.xml"));
        assertEquals(List.of("Older video"), waitForRows(again.get(), 1));
    }

    @Test
    public void refreshFetchesWithProgressOnTheItemUntilTheFeedIsProcessed() {
        server.serve("/feed.xml", 200, "application/atom+xml", feed(OLDER));
        final YouTubeActivity activity = open().get();
        final MenuItem refresh = ReflectionHelpers.getField(activity, "refreshMenuItem");

        activity.onOptionsItemSelected(refresh);
        // The refresh only queues a service intent, so the test starts it itself.
        host.start(shadowOf(host.app).getNextStartedService());
        boolean progressShown = false;
        // Runs main-thread tasks one at a time and checks after each one, so a progress view that
        // is shown only briefly is still caught.
        while (!shadowOf(Looper.getMainLooper()).isIdle()) {
            shadowOf(Looper.getMainLooper()).runOneTask();
            progressShown |= refresh.isActionViewExpanded();
        }

        assertEquals(2, server.hits("/feed.xml"));
        assertTrue(progressShown);
        // Once the feed is processed, the progress view must be collapsed again.
        assertFalse(refresh.isActionViewExpanded());
    }

    @Test
    public void eachScreenRefreshesItsOwnFeed() {
        server.serve("/feed.xml", 200, "application/atom+xml", feed(OLDER));
        server.serve("/other.xml", 200, "application/atom+xml", feed(NEWER));
        final YouTubeActivity first = open().get();
        // A second screen with a different feed is opened after the first; the first must still
        // refresh its own URL.
        host.launch(YouTubeActivity.class, Uri.parse(server.url("/other.xml")));

        first.refresh();

        assertEquals(server.url("/feed.xml"), shadowOf(host.app).getNextStartedService().getStringExtra("URL"));
    }

    @Test
    public void aChannelIsStoredOnceAndKeepsItsLastUpdate() {
        final ContentResolver resolver = host.app.getContentResolver();
        final ContentValues channel = new ContentValues();
        channel.put("title", "feed");
        channel.put("link", "http://127.0.0.1/feed.xml");
        final Uri first = resolver.insert(Feed.Channels.CONTENT_URI, channel);
        final ContentValues update = new ContentValues();
        update.put("last_update", "2026-12-15 10:00:00");
        resolver.update(first, update, null, null);

        // Inserting the same channel again returns the existing row and must not reset its
        // last_update.
        final Uri second = resolver.insert(Feed.Channels.CONTENT_URI, channel);

        assertEquals(first, second);
        try (Cursor row = resolver.query(second, null, null, null, null)) {
            assertTrue(row.moveToFirst());
            assertEquals("2026-12-15 10:00:00", row.getString(row.getColumnIndexOrThrow("last_update")));
        }
    }

    @Test
    public void theFeedIsFetchedAgainOnceFiveMinutesHavePassed() {
        server.serve("/feed.xml", 200, "application/atom+xml", feed(OLDER));
        open().pause().stop().destroy();
        final ContentValues stale = new ContentValues();
        // A null selection updates every channel. Six minutes back is past the five-minute limit,
        // so the next open fetches again and hits become 2.
        stale.put("last_update", FeedDateUtils.format(new Date(System.currentTimeMillis() - 6 * 60 * 1000L)));
        host.app.getContentResolver().update(Feed.Channels.CONTENT_URI, stale, null, null);

        open();

        assertEquals(2, server.hits("/feed.xml"));
        assertTrue(FeedDateUtils.parse("2026-12-15 10:00:00").before(FeedDateUtils.parse("2026-12-15 10:05:00")));
        // The stored date format sorts as text in time order, for example 09:59:59 before
        // 10:00:00.
        assertTrue("2026-12-15 09:59:59".compareTo("2026-12-15 10:00:00") < 0);
    }

    @Test
    public void theFeedIsReadWithItsDatesAndThumbnailsAndRemovedVideosGo() {
        server.serve("/feed.xml", 200, "application/atom+xml", feed(OLDER, NEWER));
        final YouTubeActivity activity = open().get();
        try (Cursor rows = videos()) {
            assertEquals(2, rows.getCount());
            rows.moveToFirst();
            assertEquals("http://127.0.0.1:1/a.jpg", rows.getString(1));
            // The +00:00 offset leaves the time unchanged.
            assertEquals("2026-12-01 10:00:00", rows.getString(2));
            rows.moveToNext();
            assertNull(rows.getString(1));
            assertEquals("2026-12-02 09:00:00", rows.getString(2));
        }

        // CHANNEL_ID 1 is taken to be the only channel stored so far. REMOVE_ITEMS_NOT_IN_FEED
        // makes the service delete AAA, which the smaller feed lacks.
        final Intent fetch = new Intent(host.app, YouTubeService.class).putExtra("URL", server.url("/smaller.xml"))
                .putExtra("CHANNEL_ID", 1L).putExtra("REMOVE_ITEMS_NOT_IN_FEED", true);
        server.serve("/smaller.xml", 200, "application/atom+xml", feed(NEWER));
        host.app.startService(fetch);
        host.run();

        try (Cursor rows = videos()) {
            assertEquals(1, rows.getCount());
            rows.moveToFirst();
            assertEquals("BBB", rows.getString(0));
        }
        // The screen that is already open picks up the deletion without being reopened.
        assertEquals(List.of("Newer video"), waitForRows(activity, 1));
    }
}
