/*
 * Runs one set of tests against five AudioplayerActivity classes, the base and four subclasses,
 * under Robolectric. Each run is parameterized by whether the screen shows location rather than
 * description, and by a function that reads the field where that screen records a failed location.
 * A loopback HTTP server gives track lookups a real download, but each request blocks on the
 * release latch until the test or teardown lets it go. The requested latch tells the test that a
 * lookup has reached the server, so cancel and release can be ordered around it.
 */
package com.raltaZo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.ProgressDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

/**
 * The five screens, with the host's part done as Android would.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenTest {

    /**
     * The display name is the first array element, the simple class name, so each run is labelled
     * by its screen.
     */
    @Parameters(name = "{0}")
    public static List<Object[]> screens() {
        return Arrays.asList(
                screen(AudioplayerActivity.class, true, s -> s.errorMessage),
                screen(Audioplayer_1590773651_5a8e4f7e79.class, false, s -> ((Audioplayer_1590773651_5a8e4f7e79) s).failedTrackDataFileName),
                screen(Audioplayer_1590773651_6c62a3ede6.class, false, s -> ((Audioplayer_1590773651_6c62a3ede6) s).lastErrorMessage),
                screen(Audioplayer_1590773651_eafc6a8b0a.class, false, s -> ((Audioplayer_1590773651_eafc6a8b0a) s).downloadError),
                screen(Audioplayer_1590773651_2f00e6f310.class, true, s -> ((Audioplayer_1590773651_2f00e6f310) s).trackInfoErrorMessage));
    }

    /**
     * Packs the four constructor arguments in constructor order; the name element only labels the
     * run.
     */
    private static Object[] screen(Class<? extends AudioplayerActivity> type, boolean genreAndLocation,
                                   Function<AudioplayerActivity, String> recordedLocation) {
        return new Object[] {type.getSimpleName(), type, genreAndLocation, recordedLocation};
    }

    private final Class<? extends AudioplayerActivity> type;
    private final boolean genreAndLocation;
    private final Function<AudioplayerActivity, String> recordedLocation;
    private final Host host = new Host();
    /**
     * Counted down by the server handler on its first request, so awaiting it proves a download is
     * in flight.
     */
    private final CountDownLatch requested = new CountDownLatch(1);
    /**
     * Held closed so the handler stalls until a test or teardown counts it down.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;
    private String url;

    public ScreenTest(String name, Class<? extends AudioplayerActivity> type, boolean genreAndLocation,
                      Function<AudioplayerActivity, String> recordedLocation) {
        this.type = type;
        this.genreAndLocation = genreAndLocation;
        this.recordedLocation = recordedLocation;
    }

    @Before
    public void serve() throws Exception {
        // Port 0 lets the system pick a free port, and backlog 0 takes the default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requested.countDown();
            try {
                // The timeout lets a never-released request still answer after five seconds; the
                // await result is ignored.
                release.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // Restores the interrupt flag, then still sends the response.
                Thread.currentThread().interrupt();
            }
            // A zeroed body has no TAG marker, so the lookup takes the untagged branch.
            byte[] body = new byte[1000];
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        // The "/" context catches every path, so the file name in the URL only has to look like a
        // track.
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/untagged.mp3";
    }

    @After
    public void stop() {
        // Releasing first lets any stalled handler finish instead of waiting out its timeout while
        // the server stops.
        release.countDown();
        server.stop(0);
    }

    private AudioplayerActivity start() throws Exception {
        // Host.settle runs before the screen is returned, so assertions see it after pending host
        // work is done.
        AudioplayerActivity screen = Robolectric.buildActivity(type).setup().get();
        host.settle();
        return screen;
    }

    private String fields(String title, String description, String location) {
        return title + "\n" + (genreAndLocation ? location : description);
    }

    /**
     * The lookup runs on a thread named "TrackDataDownloader", so scanning live threads by name
     * shows whether it has ended.
     */
    private static boolean lookupRunning() {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("TrackDataDownloader")) return true;
        }
        return false;
    }

    @Test
    public void listsItsPlaylistAndShowsTrackInfo() throws Exception {
        List<String> titles = Arrays.asList("Morning Walk", "Evening Tide", "Live Radio");
        AudioplayerActivity first = start();
        assertEquals(titles, Host.titles(first));
        Playlist expanded = first.getPlaylist();

        // With the playlist cleared, the second screen must build a new one, which assertNotSame
        // checks against the first's.
        first.setPlaylist(null);
        AudioplayerActivity second = start();
        assertEquals(titles, Host.titles(second));
        assertNotSame(expanded, second.getPlaylist());

        RecyclerView list = (RecyclerView) second.findViewById(R.id.playlist);
        String expected = genreAndLocation ? "Morning Walk\nAnna Keys\nQuiet Hours\n32\ntrack1.mp3"
                : "Morning Walk\nAnna Keys\nQuiet Hours\n2019\nA slow piano piece";
        // Location screens show genre "32" and location "track1.mp3"; the others show year "2019"
        // and the description.
        assertEquals(expected, Host.show(list.getChildAt(0)::performClick, true));
    }

    @Test
    public void trackInfoBranches() throws Exception {
        AudioplayerActivity screen = start();

        // A stream shows its item's fields at once, with no lookup.
        View stream = ((RecyclerView) screen.findViewById(R.id.playlist)).getChildAt(2);
        assertEquals(fields("Live Radio", "The live stream", "http://radio.invalid/live"), Host.show(stream::performClick, false));

        // A track that isn't there ends in the toast, and the listener records its location.
        AudioItem missing = new AudioItem("missing.mp3", "Missing", "Gone", "file");
        // The missing file's lookup fails with this toast, and the screen stores the item's
        // location, "missing.mp3".
        assertEquals("Unable to get track info", Host.show(() -> screen.showTrackInfo(missing), true));
        assertEquals("missing.mp3", recordedLocation.apply(screen));

        // A track without a tag shows its item's fields alone.
        release.countDown();
        // The latch was released just above, so the server answers this request at once.
        AudioItem untagged = new AudioItem(url, "Untagged", "No tag here", "file");
        assertEquals(fields("Untagged", "No tag here", url), Host.show(() -> screen.showTrackInfo(untagged), true));
    }

    @Test
    public void cancelledLookupShowsNothing() throws Exception {
        AudioplayerActivity screen = start();
        screen.showTrackInfo(new AudioItem(url, "Untagged", "No tag here", "file"));
        // Waiting for the request ensures the dialog is cancelled while the download is still
        // running.
        assertTrue(requested.await(5, TimeUnit.SECONDS));
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        progress.cancel();
        // Runs the cancel's main-thread work before the download is allowed to finish.
        ShadowLooper.idleMainLooper();
        release.countDown();
        // The download thread must end before the second idle, or its posted result could arrive
        // after the checks.
        Host.waitFor(() -> !lookupRunning());
        ShadowLooper.idleMainLooper();
        // Neither a result nor an error reaches the user or the recorded location after a cancel.
        assertNull(Host.shown(progress));
        assertNull(recordedLocation.apply(screen));
    }
}
