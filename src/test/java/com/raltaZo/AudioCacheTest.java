/*
 * Drives AudioCacheService and FileDownloader end to end against an HttpServer on the loopback
 * address, with Host delivering started service intents and idling loopers. The service used here
 * is the one Host created, reached through onBind, so direct calls on it and the intents Host
 * delivers reach the same instance. A local receiver records each cache and downloader broadcast
 * in order, as the action without its package prefix plus any error message. The tests compare
 * that list, the cache's item states and the files on disk with what each scenario should produce.
 */
package com.raltaZo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The audio cache service and FileDownloader, with a server on this machine and the host's part
 * done as Android would.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {

    /**
     * Prefix of the intent extra keys both services read, as in EXTRA + "FROM_URI".
     */
    private static final String EXTRA = "com.raltaZo.extra.";
    /**
     * Body served for audio paths, filled with the byte 7 in setUp so that a saved file can be
     * compared byte for byte.
     */
    private static final byte[] TRACK = new byte[100_000];

    /**
     * Created before setUp runs, so its constructor has already reset LocalBroadcastManager when
     * the receiver below is registered.
     */
    private final Host host = new Host();
    private final List<String> broadcasts = new ArrayList<>();
    /**
     * Counted down by the server once the first 10 bytes of slow.mp3 are flushed, so the test
     * knows that the download is under way.
     */
    private final CountDownLatch requested = new CountDownLatch(1);
    /**
     * Holds the rest of slow.mp3 back until the test counts it down, or for at most 5 seconds.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;
    private String base;
    private Application app;
    private AudioCacheService cache;

    @Before
    @SuppressWarnings("unchecked")
    public void setUp() throws Exception {
        Arrays.fill(TRACK, (byte) 7);
        // Port 0 takes any free port; base below reads the port that was actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // A path ending in page.mp3 gets an HTML body typed text/html. Any other path gets
            // TRACK as audio/mpeg, with status 404 for missing.mp3. For slow.mp3 the server sends
            // the first 10 bytes, waits on release, then sends the rest.
            byte[] body = path.endsWith("page.mp3") ? "<html></html>".getBytes() : TRACK;
            exchange.getResponseHeaders().set("Content-Type", path.endsWith("page.mp3") ? "text/html; charset=utf-8" : "audio/mpeg");
            exchange.sendResponseHeaders(path.endsWith("missing.mp3") ? 404 : 200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                if (path.endsWith("slow.mp3")) {
                    out.write(body, 0, 10);
                    out.flush();
                    requested.countDown();
                    release.await(5, TimeUnit.SECONDS);
                    out.write(body, 10, body.length - 10);
                } else {
                    out.write(body);
                }
            } catch (InterruptedException e) {
                // Restores the interrupt flag that the interrupted wait on release cleared.
                Thread.currentThread().interrupt();
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";

        app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"AudioCache.broadcast.DOWNLOADED", "AudioCache.broadcast.ALREADY_IN_CACHE",
                "AudioCache.broadcast.ERROR", "AudioCache.broadcast.DELETED", "FileDownloader.broadcast.DOWNLOADING",
                "FileDownloader.broadcast.PROGRESS", "FileDownloader.broadcast.DOWNLOADED",
                "FileDownloader.broadcast.CANCELLED", "FileDownloader.broadcast.ERROR"}) {
            filter.addAction("com.raltaZo." + action);
        }
        // A filter matches only if it lists every category the intent carries, so the default
        // category is added here.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // For example, com.raltaZo.AudioCache.broadcast.ERROR with an error message X is
                // recorded as AudioCache.broadcast.ERROR:X.
                String action = intent.getAction().substring("com.raltaZo.".length());
                String message = intent.getStringExtra(EXTRA + "ERROR_MESSAGE");
                broadcasts.add(message == null ? action : action + ":" + message);
            }
        }, filter);

        // A bound client gets the service itself.
        cache = ((ServiceBinder<AudioCacheService>) host.service(AudioCacheService.class)
                .onBind(new Intent(app, AudioCacheService.class))).getService();
    }

    @After
    public void tearDown() {
        // Lets a slow.mp3 handler that is still waiting finish at once, rather than hold its
        // thread for up to 5 seconds after the test.
        release.countDown();
        server.stop(0);
    }

    /**
     * Sends an AudioCache action for one URI, then waits through Host.settle until no service has
     * work left for it.
     */
    private void start(String action, String uri) throws Exception {
        app.startService(new Intent("com.raltaZo.AudioCache.action." + action).setClass(app, AudioCacheService.class)
                .putExtra(EXTRA + "FROM_URI", uri));
        host.settle();
    }

    private String downloaded(String uri) throws Exception {
        start("DOWNLOAD", uri);
        return cache.getFilePath(uri);
    }

    @Test
    public void downloadsIntoTheCache() throws Exception {
        String uri = base + "track.mp3";
        String path = downloaded(uri);

        // The cached file lives in the cache directory under getFileName, and for track.mp3 that
        // name ends in _track.mp3.
        assertEquals(new File(cache.getCacheDirectory(), cache.getFileName(uri)).getPath(), path);
        assertTrue(cache.getFileName(uri).endsWith("_track.mp3"));
        assertArrayEquals(TRACK, Files.readAllBytes(new File(path).toPath()));
        assertEquals(CacheItem.State.DOWNLOADED, cache.getItem(uri).state);
        assertTrue(cache.isCached(uri));
        // Exactly one PROGRESS broadcast is expected for the 100,000-byte track, and the cache's
        // own DOWNLOADED comes after the downloader's.
        assertEquals(Arrays.asList("FileDownloader.broadcast.DOWNLOADING", "FileDownloader.broadcast.PROGRESS",
                "FileDownloader.broadcast.DOWNLOADED", "AudioCache.broadcast.DOWNLOADED"), broadcasts);
        // Once the download has ended, the service is no longer in the foreground.
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void downloadBranches() throws Exception {
        // Already cached and present: no second download.
        String uri = base + "track.mp3";
        downloaded(uri);
        broadcasts.clear();
        // enqueueDownload returns true here although nothing is fetched: the file is present, so
        // only ALREADY_IN_CACHE is sent and the item goes back to READY.
        assertTrue(cache.enqueueDownload(uri));
        host.settle();
        assertEquals(Arrays.asList("AudioCache.broadcast.ALREADY_IN_CACHE"), broadcasts);
        assertEquals(CacheItem.State.READY, cache.getItem(uri).state);
        assertTrue(shadowOf(cache).isForegroundStopped());

        // An HTTP error, and a page where audio was asked for, end in ERROR.
        for (String name : new String[] {"missing.mp3", "page.mp3"}) {
            downloaded(base + name);
            assertEquals(CacheItem.State.ERROR, cache.getItem(base + name).state);
            assertFalse(cache.isCached(base + name));
        }

        // Without a network no download starts.
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, enqueueDownload refuses at once and starts no service. This
        // setting stays for the rest of this test.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertFalse(cache.enqueueDownload(base + "second.mp3"));
        assertNull(shadowOf(app).peekNextStartedService());
        assertTrue(shadowOf(cache).isForegroundStopped());

        // FileDownloader needs a target.
        broadcasts.clear();
        app.startService(new Intent(app, FileDownloader.class).putExtra(EXTRA + "FROM_URI", base + "other.mp3"));
        host.settle();
        // Without TO_PATH the downloader sends a single ERROR carrying the message Invalid
        // parameters.
        assertEquals(Arrays.asList("FileDownloader.broadcast.ERROR:Invalid parameters"), broadcasts);

        // A folder as the target: the file in it is named after the URI.
        File folder = Files.createTempDirectory("downloads").toFile();
        app.startService(new Intent(app, FileDownloader.class).putExtra(EXTRA + "FROM_URI", base + "named.mp3")
                .putExtra(EXTRA + "TO_PATH", folder.getPath()));
        host.settle();
        assertArrayEquals(TRACK, Files.readAllBytes(new File(folder, "named.mp3").toPath()));
    }

    @Test
    public void cancelledDownloadEndsCancelled() throws Exception {
        String uri = base + "slow.mp3";
        assertTrue(cache.enqueueDownload(uri));
        // deliver, not settle, so the test can act while the server is still holding back most of
        // the body.
        host.deliver();
        assertTrue(requested.await(5, TimeUnit.SECONDS));

        // A cancel older than the download doesn't stop it.
        app.startService(new Intent("com.raltaZo.FileDownloader.action.CANCEL", null, app, FileDownloader.class)
                .putExtra(EXTRA + "FROM_URI", uri).putExtra(EXTRA + "TIMESTAMP", 1L));
        // The TIMESTAMP of 1 is one millisecond after the epoch, older than this download.
        host.deliver();
        // Runs anything posted to the main looper, so any broadcast the old cancel would send has
        // arrived before the check.
        ShadowLooper.idleMainLooper();
        assertFalse(broadcasts.contains("FileDownloader.broadcast.CANCELLED"));

        cache.cancelDownload(uri);
        host.deliver();
        // The server may now send the rest, yet the download still has to end cancelled and its
        // partial file has to be removed.
        release.countDown();
        host.settle();
        assertEquals(CacheItem.State.CANCELLED, cache.getItem(uri).state);
        assertTrue(broadcasts.contains("FileDownloader.broadcast.CANCELLED"));
        assertFalse(new File(cache.getFilePath(uri)).exists());
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void deleteRemovesTheFile() throws Exception {
        String uri = base + "track.mp3";
        File file = new File(downloaded(uri));
        start("DELETE", uri);
        // The DELETED broadcast comes from work on a thread of the app's own, so the test polls
        // for it.
        Host.waitFor(() -> broadcasts.contains("AudioCache.broadcast.DELETED"));
        assertFalse(file.exists());
        assertEquals(CacheItem.State.READY, cache.getItem(uri).state);
        assertFalse(cache.isCached(uri));
    }

    @Test
    public void cacheFilesAreSavedLoadedAndUpdated() throws Exception {
        String uri = base + "track.mp3";
        // What the unnamed map holds goes into the first file selected.
        String early = base + "early.mp3";
        // No file is selected yet, so early goes into the unnamed map.
        downloaded(early);
        cache.selectFile("first.cache");
        host.settle();
        assertTrue(cache.isCached(early));
        downloaded(uri);

        // Selecting another file saves the first; loading it brings its items back.
        cache.selectFile("second.cache");
        host.settle();
        assertFalse(cache.isCached(uri));
        // With nothing registered under first.cache, the map findMap gives afterwards is the one
        // that LOAD_CACHE read from the file.
        AudioCacheService.registerMap("first.cache", null);
        app.startService(new Intent("com.raltaZo.AudioCache.action.LOAD_CACHE").setClass(app, AudioCacheService.class)
                .putExtra(EXTRA + "FILENAME", "first.cache"));
        host.settle();
        assertTrue(AudioCacheService.findMap("first.cache").isCached(uri));

        // A download that ends after the service switched files goes into that file's saved map.
        String later = base + "second.mp3";
        cache.selectFile("first.cache");
        host.settle();
        // The download is only queued when the service switches to third.cache; settle runs it
        // after the switch.
        assertTrue(cache.enqueueDownload(later));
        cache.selectFile("third.cache");
        broadcasts.clear();
        host.settle();
        // Read straight from the saved file: the late download landed in first.cache, not in the
        // map now selected.
        AudioCacheMap saved = AudioCacheLoader.readMap(app, "first.cache");
        assertTrue(saved.isCached(later));
        assertEquals(CacheItem.State.DOWNLOADED, saved.getState(later));
        assertFalse(cache.hasEntry(later));
        assertTrue(broadcasts.contains("AudioCache.broadcast.DOWNLOADED"));
        assertTrue(shadowOf(cache).isForegroundStopped());

        // One that fails after the switch gives the foreground up too.
        assertTrue(cache.enqueueDownload(base + "gone/missing.mp3"));
        cache.selectFile("fourth.cache");
        host.settle();
        assertTrue(shadowOf(cache).isForegroundStopped());

        // Merging that file into the current one brings its items, and deletes the file.
        cache.loadAndMerge("first.cache");
        host.settle();
        // The merged file is deleted on a thread of the app's own, so the test polls until it is
        // gone.
        Host.waitFor(() -> !app.getFileStreamPath("first.cache").exists());
        assertFalse(app.getFileStreamPath("first.cache").exists());
        assertTrue(cache.isCached(later));
        assertTrue(cache.isCached(uri));
    }

    @Test
    public void mapPastItsSizeDeletesTheDroppedFile() throws Exception {
        List<String> deleted = new ArrayList<>();
        // Capacity 2. The listener records each dropped URI, with :failed added when its file
        // could not be deleted.
        AudioCacheMap map = new AudioCacheMap(2, (uri, path, success) -> deleted.add(uri + (success ? "" : ":failed")));
        File first = File.createTempFile("first", ".mp3");
        map.setFilePath("a", first.getPath());
        map.setFilePath("b", File.createTempFile("second", ".mp3").getPath());
        // Reading a counts as use, which makes b the least recent. Adding c then drops b, and
        // setFlag on d drops a, giving [b, a].
        map.isCached("a");
        map.setFilePath("c", File.createTempFile("third", ".mp3").getPath());
        assertEquals(Arrays.asList("b"), deleted);
        map.setFlag("d", true);
        assertEquals(Arrays.asList("b", "a"), deleted);
        assertFalse(first.exists());
        assertFalse(map.hasEntry("a"));
        // A URI with no entry reports READY.
        assertEquals(CacheItem.State.READY, map.getState("a"));
    }
}
