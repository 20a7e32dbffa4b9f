/*
 * Runs the same load, expand, save and cancel scenarios against each of seven playlist manager
 * services, one parameter set per service. A parameter set gives the service class, its action
 * prefix, static accessors for the playlist it keeps, and its status. Tests set that playlist
 * directly, start intents built from the prefix and let Host settle them. They then compare the
 * recorded broadcasts, the status and the playlist. Each broadcast is reduced to its action suffix
 * and STATUS extra, such as PLAYLIST_NOT_LOADED:NOT_FOUND.
 */
package com.raltaZo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * The seven playlist services, each through its own intents, handed over as Android would.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistServiceTest {

    /**
     * Prefix of the extra keys the services read, and of the STATUS extra in their broadcasts.
     */
    private static final String EXTRA = "com.raltaZo.PlaylistManager.extra.";
    private static final String FILENAME = "test.playlist";

    /**
     * {0} is the simple class name placed first in each array, so each run is reported under its
     * service.
     */
    @Parameters(name = "{0}")
    public static List<Object[]> services() {
        return Arrays.asList(
                service(Audioplayer_1590773810_64679e2c93_PlaylistManager.class, Audioplayer_1590773810_64679e2c93_PlaylistManager.getActionPrefix(),
                        Audioplayer_1590773810_64679e2c93_PlaylistManager::getCurrentPlaylist, Audioplayer_1590773810_64679e2c93_PlaylistManager::setCurrentPlaylist,
                        Audioplayer_1590773810_64679e2c93_PlaylistManager::getStatus),
                service(Audioplayer_1590773650_b38915ed9f_PlaylistManager.class, Audioplayer_1590773650_b38915ed9f_PlaylistManager.getActionPrefix(),
                        Audioplayer_1590773650_b38915ed9f_PlaylistManager::getCurrentPlaylist, Audioplayer_1590773650_b38915ed9f_PlaylistManager::setCurrentPlaylist,
                        Audioplayer_1590773650_b38915ed9f_PlaylistManager::getStatus),
                service(Audioplayer_1590773651_2f00e6f310_PlaylistManager.class, Audioplayer_1590773651_2f00e6f310_PlaylistManager.getActionPrefix(),
                        Audioplayer_1590773651_2f00e6f310_PlaylistManager::getLoadedPlaylist, Audioplayer_1590773651_2f00e6f310_PlaylistManager::setLoadedPlaylist,
                        Audioplayer_1590773651_2f00e6f310_PlaylistManager::getStatus),
                service(Audioplayer_1590773651_5a8e4f7e79_PlaylistManager.class, Audioplayer_1590773651_5a8e4f7e79_PlaylistManager.getActionPrefix(),
                        Audioplayer_1590773651_5a8e4f7e79_PlaylistManager::getSharedPlaylist, Audioplayer_1590773651_5a8e4f7e79_PlaylistManager::setSharedPlaylist,
                        Audioplayer_1590773651_5a8e4f7e79_PlaylistManager::getStatus),
                service(Audioplayer_1590773651_6c62a3ede6_PlaylistManager.class, Audioplayer_1590773651_6c62a3ede6_PlaylistManager.getActionPrefix(),
                        Audioplayer_1590773651_6c62a3ede6_PlaylistManager::getCurrentPlaylist, Audioplayer_1590773651_6c62a3ede6_PlaylistManager::setCurrentPlaylist,
                        Audioplayer_1590773651_6c62a3ede6_PlaylistManager::getStatus),
                service(Audioplayer_1590774185_eb4b019c57_PlaylistManager.class, Audioplayer_1590774185_eb4b019c57_PlaylistManager.getActionPrefix(),
                        Audioplayer_1590774185_eb4b019c57_PlaylistManager::getCurrentPlaylist, Audioplayer_1590774185_eb4b019c57_PlaylistManager::setCurrentPlaylist,
                        Audioplayer_1590774185_eb4b019c57_PlaylistManager::getStatus),
                service(AudioplayerPlaylistManager.class, AudioplayerPlaylistManager.getActionPrefix(),
                        AudioplayerPlaylistManager::getSharedPlaylist, AudioplayerPlaylistManager::setSharedPlaylist,
                        AudioplayerPlaylistManager::getStatus));
    }

    private static Object[] service(Class<?> type, String prefix, Supplier<Playlist> current, Consumer<Playlist> setCurrent,
                                    Function<ContextWrapper, PlaylistStatus> status) {
        // The element order matches the constructor's parameters; the name serves only to label
        // the run.
        return new Object[] {type.getSimpleName(), type, prefix, current, setCurrent, status};
    }

    private final Class<?> type;
    private final String prefix;
    private final Supplier<Playlist> current;
    private final Consumer<Playlist> setCurrent;
    private final Function<ContextWrapper, PlaylistStatus> status;

    /**
     * A field, so LocalBroadcastManager is reset before setUp registers the receiver.
     */
    private final Host host = new Host();
    private final List<Intent> broadcasts = new ArrayList<>();
    private Application app;

    public PlaylistServiceTest(String name, Class<?> type, String prefix, Supplier<Playlist> current,
                               Consumer<Playlist> setCurrent, Function<ContextWrapper, PlaylistStatus> status) {
        this.type = type;
        this.prefix = prefix;
        this.current = current;
        this.setCurrent = setCurrent;
        this.status = status;
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The playlist is held in a static field, so each test starts by clearing it.
        setCurrent.accept(null);
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(prefix + "broadcast." + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    private Intent intent(String action) {
        // Names the service class explicitly, so the intent reaches that service whatever the
        // action.
        return new Intent(prefix + "action." + action, null, app, type);
    }

    private Intent expand(String filename) {
        // Four array resources give the tracks' paths, titles, descriptions and types, one element
        // per track. SAVE_AFTER_EXPANDING makes a successful expand also write FILENAME.
        return intent("EXPAND").putExtra(EXTRA + "FILES_RES_ID", R.array.audio_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.audio_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.audio_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.audio_track_types)
                .putExtra(EXTRA + "FILENAME", filename)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    /** Runs the intents as the host would; gives the broadcasts they caused, as action:status. */
    private List<String> run(Intent... intents) throws Exception {
        // Cleared first so that only the broadcasts these intents cause are returned.
        broadcasts.clear();
        for (Intent intent : intents) app.startService(intent);
        host.settle();
        List<String> seen = new ArrayList<>();
        for (Intent b : broadcasts) {
            // For example, prefix + broadcast.PLAYLIST_LOADED with no STATUS extra is recorded as
            // PLAYLIST_LOADED.
            String action = b.getAction().substring((prefix + "broadcast.").length());
            String s = b.getStringExtra(EXTRA + "STATUS");
            seen.add(s == null ? action : action + ":" + s);
        }
        return seen;
    }

    private static List<String> titles(Playlist playlist) {
        List<String> titles = new ArrayList<>();
        for (AudioItem item : playlist.tracks) titles.add(item.title);
        return titles;
    }

    /**
     * Expects exactly one broadcast, carrying that status, and the service's status to equal it
     * afterwards.
     */
    private void loadFails(Intent load, PlaylistStatus expected, String broadcast) throws Exception {
        assertEquals(Arrays.asList(broadcast + ":" + expected), run(load));
        assertEquals(expected, status.apply(app));
    }

    @Test
    public void loadsExpandsSavesAndLoadsAgain() throws Exception {
        // createLoadIntent is a static method on each service class, invoked by reflection with
        // the context and the file name.
        Intent load = (Intent) type.getDeclaredMethod("createLoadIntent", Context.class, String.class).invoke(null, app, FILENAME);
        // Before any save the file is absent, so this load ends NOT_FOUND.
        loadFails(load, PlaylistStatus.NOT_FOUND, "PLAYLIST_NOT_LOADED");

        setCurrent.accept(new Playlist("id", "Title"));
        // The expand fills the playlist set above with the resource tracks, then saves it, with
        // one broadcast for each step.
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), run(expand(FILENAME)));
        assertEquals(PlaylistStatus.SAVED, status.apply(app));
        List<String> expected = Arrays.asList("Morning Walk", "Evening Tide", "Live Radio");
        assertEquals(expected, titles(current.get()));
        // Expanding keeps the id of the playlist it filled.
        assertEquals("id", current.get().id);
        // The service also hands this same object to AudioService.playlist.
        assertSame(current.get(), AudioService.playlist);

        // Cleared so that the tracks seen next can only come from the saved file.
        setCurrent.accept(null);
        assertEquals(Arrays.asList("PLAYLIST_LOADED"), run(load));
        // A file that was just saved counts as FRESH.
        assertEquals(PlaylistStatus.FRESH, status.apply(app));
        assertEquals(expected, titles(current.get()));
        // The third track, Live Radio, keeps its type stream through saving and loading.
        assertEquals("stream", current.get().tracks.get(2).type);
        assertSame(current.get(), AudioService.playlist);
    }

    @Test
    public void loadRules() throws Exception {
        // An empty file name gives an ERROR broadcast rather than PLAYLIST_NOT_LOADED.
        loadFails(intent("LOAD").putExtra(EXTRA + "FILENAME", ""), PlaylistStatus.ERROR_LOADING, "ERROR");

        setCurrent.accept(new Playlist("id", "Title"));
        run(expand(FILENAME));
        File file = new File(app.getFilesDir(), FILENAME);
        Intent load = intent("LOAD").putExtra(EXTRA + "FILENAME", FILENAME);
        // One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
        long day = 24 * 60 * 60 * 1000L;
        // A file two days old and one dated a day ahead are both STALE, while one a second old
        // loads.
        file.setLastModified(System.currentTimeMillis() - 2 * day);
        loadFails(load, PlaylistStatus.STALE, "PLAYLIST_NOT_LOADED");
        file.setLastModified(System.currentTimeMillis() + day);
        loadFails(load, PlaylistStatus.STALE, "PLAYLIST_NOT_LOADED");
        file.setLastModified(System.currentTimeMillis() - 1000);
        assertEquals(Arrays.asList("PLAYLIST_LOADED"), run(load));
        // A file that holds no playlist.
        Files.write(file.toPath(), "no playlist".getBytes());
        // Files.write above also set the modification time to now, so the file is not stale and
        // the failure comes from its content.
        loadFails(load, PlaylistStatus.ERROR_LOADING, "PLAYLIST_NOT_LOADED");
    }

    @Test
    public void expandAndSaveNeedAPlaylist() throws Exception {
        // With no playlist set, the expand sends only ERROR with ERROR_EXPANDING, so nothing is
        // saved.
        assertEquals(Arrays.asList("ERROR:ERROR_EXPANDING"), run(expand(FILENAME)));
        assertEquals(Arrays.asList("ERROR:ERROR_SAVING"), run(intent("SAVE").putExtra(EXTRA + "FILENAME", FILENAME)));
        // The status follows the last failure, which is the save's.
        assertEquals(PlaylistStatus.ERROR_SAVING, status.apply(app));
        // Neither intent creates a playlist.
        assertNull(current.get());
    }

    @Test
    public void cancelBeforeExpandLeavesThePlaylist() throws Exception {
        Playlist playlist = new Playlist("id", "Title");
        setCurrent.accept(playlist);
        // CANCEL and EXPAND are both started before settle, and the expand still ends cancelled,
        // with a single ERROR broadcast.
        assertEquals(Arrays.asList("ERROR:CANCELLED_EXPANDING"), run(intent("CANCEL"), expand(FILENAME)));
        assertSame(playlist, current.get());
        // The playlist stays empty and, with the expand cancelled, no save takes place.
        assertEquals(0, playlist.tracks.size());
        assertFalse(new File(app.getFilesDir(), FILENAME).exists());
    }
}
