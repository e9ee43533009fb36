package com.Talrivia.jennie.solo.offline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class CacheTest {
    /**
     * Group ids for context-menu items. The screen picks the action by group id, and the item id
     * (the second argument of contextItem, or the RoboMenuItem id) is the playlist row; RESET on
     * row 1, for example, acts on track_1.wav.
     */
    private static final int DOWNLOAD = 11;
    private static final int QUEUE = 12;
    private static final int CANCEL = 13;
    private static final int RESET = 18;
    private static final int DELETE = 19;
    /**
     * A 204800-byte body. LocalServer sends it in two halves of 102400 bytes, which is what lets a
     * gate hold a download midway.
     */
    private static final byte[] SONG = new byte[200 * 1024];

    private final Host host = new Host();
    /**
     * Action tails of cache broadcasts in arrival order; for example, an action ending in
     * broadcast.DOWNLOADED is stored as DOWNLOADED.
     */
    private final List<String> events = new ArrayList<>();
    private LocalServer server;
    private String url;

    @Before
    public void serveASong() throws IOException {
        // The array is static and shared by all tests, so it is refilled before each one.
        Arrays.fill(SONG, (byte) 7);
        server = new LocalServer();
        url = server.url("/song.mp3");
        final IntentFilter filter = new IntentFilter();
        // One filter holds every cache action the suite checks for, so a single receiver sees them
        // all.
        for (String name : new String[] {"DOWNLOADED", "DOWNLOADING", "DELETED", "ERROR", "LOADED", "SAVED", "CANCELLED"}) {
            filter.addAction("com.Talrivia.jennie.solo.offline.AudioCache.broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {
                events.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
            }
        }, filter);
    }

    @After
    public void tearDown() {
        // The server is closed before the host is shut down.
        server.close();
        host.shutdown();
    }

    private AudioCacheService cache() {
        return host.service(AudioCacheService.class);
    }

    private AudioScreen openWithTheSong() throws IOException {
        // Row 0 is the song streamed from the server and row 1 is a bundled asset whose cache key
        // is its file name, so tests reach the song by index 0 and the asset by index 1.
        AudioScreen.savePlaylist(host, AudioScreen.track(url, "Song", AudioItem.TrackType.STREAM),
                AudioScreen.track("track_1.wav", "Asset", AudioItem.TrackType.ASSET));
        return new AudioScreen(host);
    }

    @Test
    public void aDownloadedTrackIsStoredAndThenPlayedFromItsFile() throws IOException {
        server.serve("/song.mp3", 200, "audio/mpeg", SONG, null);
        final AudioScreen screen = openWithTheSong();

        // DOWNLOAD stores the file and also plays it: the player is then on the song, not
        // streaming, and the item is PLAYING.
        screen.contextItem(DOWNLOAD, 0);

        final File file = new File(cache().getFilePath(url));
        assertArrayEquals(SONG, Files.readAllBytes(file.toPath()));
        assertTrue(cache().isCached(url));
        assertTrue(events.contains("DOWNLOADED"));
        final AudioService player = screen.service();
        assertTrue(player.isPlaying());
        assertEquals(url, player.getCurrentItem().uri);
        assertFalse(player.isStreaming());
        assertEquals(CacheItem.CacheState.PLAYING, cache().getItem(url).state);
    }

    @Test
    public void aQueuedDownloadWaitsItsTurnAndDoesNotPlay() throws IOException {
        server.serve("/song.mp3", 200, "audio/mpeg", SONG, null);
        final AudioScreen screen = openWithTheSong();
        final RoboMenuItem queue = new RoboMenuItem(0);
        queue.setGroupId(QUEUE);

        // QUEUE only marks the item QUEUED; the transfer happens during host.run, and afterwards
        // the item is DOWNLOADED but nothing plays.
        screen.activity.onContextItemSelected(queue);
        assertEquals(CacheItem.CacheState.QUEUED, cache().getItem(url).state);
        host.run();

        assertEquals(CacheItem.CacheState.DOWNLOADED, cache().getItem(url).state);
        assertTrue(cache().isCached(url));
        assertFalse(screen.service().isPlaying());
    }

    @Test
    public void aRunningDownloadIsCancelled() throws Exception {
        // The gate keeps LocalServer from sending the second half of the body until it is counted
        // down.
        final CountDownLatch gate = new CountDownLatch(1);
        server.serve("/song.mp3", 200, "audio/mpeg", SONG, gate);
        final AudioScreen screen = openWithTheSong();
        final RoboMenuItem queue = new RoboMenuItem(0);
        queue.setGroupId(QUEUE);
        screen.activity.onContextItemSelected(queue);
        final FileDownloader downloader = host.service(FileDownloader.class);
        // The queued download's start intent is handed to the downloader by hand with start id 1,
        // so the cancel can arrive while the transfer is still open.
        downloader.onStartCommand(shadowOf(host.app).getNextStartedService(), 0, 1);
        // Polls every 10 ms, at most 1000 times (about 10 s), until the server has seen the
        // request. The gate then holds the second half back, so the download is mid-transfer when
        // it is cancelled.
        for (int wait = 0; wait < 1000 && server.hits("/song.mp3") == 0; wait++) {
            Thread.sleep(10);
        }

        screen.activity.onContextItemSelected(cancelItem());
        // The cancel item leads to a second started intent, delivered here with start id 2.
        downloader.onStartCommand(shadowOf(host.app).getNextStartedService(), 0, 2);
        // Opening the gate lets the server finish the body, so the downloader thread is not left
        // waiting forever.
        gate.countDown();
        // The downloader's looper is read from its private field and idled, so work posted there
        // runs before the assertions.
        shadowOf((android.os.Looper) ReflectionHelpers.getField(downloader, "mServiceLooper")).idle();
        host.run();

        assertEquals(CacheItem.CacheState.CANCELLED, cache().getItem(url).state);
        assertFalse(cache().isCached(url));
        assertFalse(new File(cache().getFilePath(url)).exists());
    }

    private static RoboMenuItem cancelItem() {
        final RoboMenuItem cancel = new RoboMenuItem(0);
        cancel.setGroupId(CANCEL);
        return cancel;
    }

    @Test
    public void theDownloadedCopyIsDeleted() throws IOException {
        server.serve("/song.mp3", 200, "audio/mpeg", SONG, null);
        final AudioScreen screen = openWithTheSong();
        // This path leaves the file on disk by the time contextItem returns, as the next assertion
        // requires.
        screen.contextItem(QUEUE, 0);
        final File file = new File(cache().getFilePath(url));
        assertTrue(file.exists());

        screen.contextItem(DELETE, 0);

        assertFalse(file.exists());
        assertFalse(cache().isCached(url));
        // Deleting the copy puts the item back to READY, not NONE.
        assertEquals(CacheItem.CacheState.READY, cache().getItem(url).state);
        assertTrue(events.contains("DELETED"));
    }

    @Test
    public void reopeningTheScreenClearsTheFlagOfACopyThatIsGone() throws IOException {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        server.serve("/song.mp3", 200, "audio/mpeg", SONG, null);
        final AudioScreen screen = openWithTheSong();
        screen.contextItem(QUEUE, 0);
        screen.close();
        assertTrue(cache().isCached(url));

        // Reopening the screen while the file still exists keeps the cached flag.
        new AudioScreen(host);
        assertTrue(cache().isCached(url));

        // The file is removed behind the cache's back; the next opening of the screen must notice
        // this and clear the flag.
        assertTrue(new File(cache().getFilePath(url)).delete());
        new AudioScreen(host);
        assertFalse(cache().isCached(url));
    }

    @Test
    public void theStoredPositionIsResetFromTheContextMenu() throws IOException {
        final AudioScreen screen = openWithTheSong();
        // Row 1 is the asset. It plays for 30000 ms and pause stores that position, with 200 ms of
        // slack.
        screen.tapRow(1);
        host.advance(30000);
        screen.click(R.id.pause);
        assertEquals(30000, cache().getItem("track_1.wav").position, 200);

        // RESET on row 1 zeroes both the stored position and the player's own position.
        screen.contextItem(RESET, 1);

        assertEquals(0, cache().getItem("track_1.wav").position);
        assertEquals(0, screen.service().getCurrentPosition(), 200);
    }

    @Test
    public void thePlayerStreamsRecordsItsStatesAndResumesWhereItStopped() throws IOException {
        final AudioScreen screen = openWithTheSong();
        final AudioService player = screen.service();

        // Traces the states STREAMING, then PAUSED, then STOPPED. The stop keeps the 20000 ms
        // position, and tapping the row again resumes from it.
        screen.tapRow(0);
        assertTrue(player.isStreaming());
        assertEquals(CacheItem.CacheState.STREAMING, cache().getItem(url).state);
        host.advance(20000);
        screen.click(R.id.pause);
        assertEquals(CacheItem.CacheState.PAUSED, cache().getItem(url).state);
        screen.menu(R.id.stop);
        assertEquals(CacheItem.CacheState.STOPPED, cache().getItem(url).state);
        assertEquals(20000, cache().getItem(url).position, 200);

        screen.tapRow(0);
        assertEquals(20000, player.getCurrentPosition(), 200);
    }

    @Test
    public void theCacheIsSavedAndReadBackWhenTheServiceStartsAgain() throws IOException {
        server.serve("/song.mp3", 200, "audio/mpeg", SONG, null);
        openWithTheSong().contextItem(QUEUE, 0);
        final String path = cache().getFilePath(url);

        // Restarting the service writes audio_cache.dat.
        host.restart(AudioCacheService.class);
        assertTrue(host.app.getFileStreamPath("audio_cache.dat").exists());
        // Clearing the static cacheMaps drops the in-memory maps, so the next screen can only get
        // the entry back by reading the file; the equal path shows the file path was restored.
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
        new AudioScreen(host);

        assertTrue(cache().isCached(url));
        assertEquals(path, cache().getFilePath(url));
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache().getItem(url).state);
    }

    @Test
    public void anOlderScreenCacheIsMergedOnceAndDeleted() throws IOException {
        // Builds a map with no delete listener and one progress entry, written under the older
        // screen's file name.
        final AudioCacheMap old = new AudioCacheMap(null);
        old.setProgress("http://127.0.0.1/old.mp3", 42000);
        old.writeFile(host.app, "Audio480602_cache.dat");

        // Opening the screen merges that file: position 42000 appears in the cache and the old
        // file is deleted.
        final AudioScreen screen = new AudioScreen(host);
        assertEquals(42000, cache().getItem("http://127.0.0.1/old.mp3").position);
        assertFalse(host.app.getFileStreamPath("Audio480602_cache.dat").exists());

        screen.close();
        // Clearing the started list means the next check sees only what the second opening
        // started. That opening finds the name marked not found and does not start
        // AudioCacheLoader again.
        host.started.clear();
        new AudioScreen(host);
        assertTrue(AudioCacheService.isMarkedNotFound(host.app, "Audio480602_cache.dat"));
        assertFalse(host.started.contains(AudioCacheLoader.class.getName()));
    }

    @Test
    public void aMergeKeepsDownloadedCopiesAndLetsTheNewerStateWin() throws IOException {
        final File mine = File.createTempFile("mine", ".mp3");
        final List<String> deleted = new ArrayList<>();
        // The listener records key, path and success for each file the merge deletes.
        final AudioCacheMap loaded = new AudioCacheMap((key, path, success) -> deleted.add(key + " " + path + " " + success));
        loaded.setFilePath("a", mine.getPath());
        loaded.setCached("a", true);
        loaded.setProgress("a", 5000);
        loaded.setCached("b", true);
        loaded.setFilePath("b", "/b.mp3");
        final AudioCacheMap active = new AudioCacheMap(null);
        active.setStatus("a", CacheItem.CacheState.PAUSED);
        active.setProgress("a", 7000);
        active.setFilePath("b", "/other-b.mp3");
        active.setCached("b", true);
        active.setStatus("c", CacheItem.CacheState.QUEUED);

        // After the merge, "a" keeps the loaded copy's path and cached flag but takes active's
        // PAUSED state and 7000 position. "b" takes active's path, so the loaded /b.mp3 is deleted
        // and reported. "c", which exists only in active, is added.
        loaded.merge(active);

        assertTrue(loaded.isCached("a"));
        assertEquals(mine.getPath(), loaded.getFilePath("a"));
        assertEquals(CacheItem.CacheState.PAUSED, loaded.getState("a"));
        assertEquals(7000, loaded.getItem("a").position);
        assertEquals("/other-b.mp3", loaded.getFilePath("b"));
        // Only b's old file is reported; a's downloaded copy is kept, not deleted.
        assertEquals(Arrays.asList("b /b.mp3 true"), deleted);
        assertEquals(CacheItem.CacheState.QUEUED, loaded.getState("c"));
        assertTrue(mine.delete());
    }

    @Test
    public void theMapReportsChangesOnlyAndAnswersEmptyForUnknownKeys() {
        final AudioCacheMap map = new AudioCacheMap(null);
        final List<String> changes = new ArrayList<>();
        // Records each call of the status listener as "key status".
        map.statusListener = (key, status) -> changes.add(key + " " + status);

        map.setStatus("a", CacheItem.CacheState.QUEUED);
        map.setStatus("a", CacheItem.CacheState.QUEUED);
        map.setProgress("a", 10);
        map.setStatus("a", CacheItem.CacheState.DOWNLOADING);

        // One entry per setStatus call and none for setProgress. Unknown keys answer false, an
        // empty path and NONE.
        assertEquals(Arrays.asList("a QUEUED", "a QUEUED", "a DOWNLOADING"), changes);
        assertFalse(map.hasEntry("b"));
        assertEquals("", map.getFilePath("b"));
        assertEquals(CacheItem.CacheState.NONE, map.getState("b"));
    }

    @Test
    public void eachUriCountsOnceAmongActiveDownloads() throws IOException {
        server.serve("/song.mp3", 200, "audio/mpeg", SONG, null);
        openWithTheSong();

        // Two requests for the same url count once in the private activeDownloads counter.
        assertTrue(cache().downloadFile(url));
        assertTrue(cache().downloadFile(url));
        assertEquals(1, (int) ReflectionHelpers.getField(cache(), "activeDownloads"));
        host.run();

        assertEquals(0, (int) ReflectionHelpers.getField(cache(), "activeDownloads"));
        assertTrue(cache().isCached(url));
        // Asking to download a url that is already cached returns true without raising the
        // counter, and foreground is stopped.
        assertTrue(cache().download(url, false, false, null));
        assertEquals(0, (int) ReflectionHelpers.getField(cache(), "activeDownloads"));
        assertTrue(shadowOf(cache()).isForegroundStopped());
        assertTrue(events.contains("DOWNLOADED"));
    }

    @Test
    public void withoutANetworkNothingIsDownloaded() throws IOException {
        openWithTheSong();
        // Null active network info means no network, so downloadFile refuses: the server sees no
        // hit, the state stays NONE and no foreground notification is posted.
        shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

        assertFalse(cache().downloadFile(url));
        host.run();

        assertEquals(0, server.hits("/song.mp3"));
        assertEquals(CacheItem.CacheState.NONE, cache().getItem(url).state);
        assertNull(shadowOf(cache()).getLastForegroundNotification());
    }

    @Test
    public void anHtmlAnswerIsRefused() throws IOException {
        // The server answers 200 with a text/html body, and the cache marks the item ERROR and
        // broadcasts it.
        server.serve("/song.mp3", 200, "text/html; charset=utf-8", "<html>login</html>");
        openWithTheSong().contextItem(QUEUE, 0);

        assertEquals(CacheItem.CacheState.ERROR, cache().getItem(url).state);
        assertFalse(cache().isCached(url));
        assertTrue(events.contains("ERROR"));
    }

    @Test
    public void anotherCacheFileIsLoadedAndCanBeLoadedAgain() throws IOException {
        final AudioCacheMap other = new AudioCacheMap(null);
        other.setProgress("http://127.0.0.1/other.mp3", 9000);
        other.writeFile(host.app, "other.dat");
        // LOAD_CACHE names the file to read in the FILENAME extra.
        final Intent load = new Intent("com.Talrivia.jennie.solo.offline.AudioCache.action.LOAD_CACHE", null, host.app,
                AudioCacheService.class).putExtra("com.Talrivia.jennie.solo.offline.extra.FILENAME", "other.dat");
        host.app.startService(load);
        host.run();

        // The load yields exactly one event, LOADED, and the file's map is then reachable by name
        // through getCache.
        assertEquals(Arrays.asList("LOADED"), events);
        assertEquals(9000, AudioCacheService.getCache("other.dat").getItem("http://127.0.0.1/other.mp3").position);
        // The second load of the same file starts AudioCacheLoader again, so loading the same file
        // twice is not blocked.
        host.started.clear();
        host.app.startService(load);
        host.run();
        assertTrue(host.started.contains(AudioCacheLoader.class.getName()));
    }

    @Test
    public void aChangeMadeWhileTheCacheIsBeingSavedIsSavedNextTime() throws IOException {
        openWithTheSong();
        // The QUEUED state is saved first; host.start delivers that save request while the change
        // below is made.
        cache().setStatus(url, CacheItem.CacheState.QUEUED);
        cache().saveFile("audio_cache.dat");
        host.start(shadowOf(host.app).getNextStartedService());
        // The clock moves on 1000 ms between the start of the save and the change to PAUSED.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis() + 1000);
        cache().setStatus(url, CacheItem.CacheState.PAUSED);
        host.run();

        // ONLY_IF_CHANGED asks for a write only if something changed since the last save; the file
        // read back shows PAUSED.
        host.app.startService(new Intent("com.Talrivia.jennie.solo.offline.AudioCache.action.SAVE_CACHE", null, host.app,
                AudioCacheService.class).putExtra("com.Talrivia.jennie.solo.offline.extra.ONLY_IF_CHANGED", true));
        host.run();

        assertEquals(CacheItem.CacheState.PAUSED, AudioCacheMap.readFile(host.app, "audio_cache.dat").getState(url));
    }

    @Test
    public void aMissingCacheFileIsReportedAsAnError() {
        // Loads a file that was never written, with currentFileName set by hand; the only
        // broadcast must be ERROR.
        cache().loadFile("nothing.dat");
        cache().currentFileName = "nothing.dat";
        host.run();

        assertEquals(Arrays.asList("ERROR"), events);
    }
}
