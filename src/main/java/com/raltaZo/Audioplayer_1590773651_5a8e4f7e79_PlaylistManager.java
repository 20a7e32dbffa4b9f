/*
 * Loads, expands and saves playlists one request at a time on the IntentService worker thread, and
 * reports each outcome through local broadcasts. Callers start it with LOAD, EXPAND or SAVE
 * intents, and onHandleIntent dispatches on the action. The playlist object is not put in any
 * intent: it moves between the service and its callers through the static sharedPlaylist field, so
 * EXPAND and SAVE work only after that field has been set by setSharedPlaylist or a successful
 * load. Broadcasts carry only the filename, the playlist id and the status name. Every status
 * change goes through setStatus, which keeps it in a volatile field and in private shared
 * preferences, where getStatus and the is... helpers read it from other components.
 */
package com.raltaZo;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Service used for loading, saving and expanding playlists asynchronously.
 */
public class Audioplayer_1590773651_5a8e4f7e79_PlaylistManager extends IntentService
{
    /**
     * Shared prefix for the action and broadcast names; getActionPrefix exposes it so receivers
     * can match them.
     */
    private static final String ACTION_BASE = "com.raltaZo.Audioplayer_1590773651_5a8e4f7e79.PlaylistManager.";

    private static final String ACTION_LOAD = ACTION_BASE + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_BASE + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_BASE + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_BASE + "action.CANCEL";

    /**
     * The extras keys use a shorter prefix than the actions. EXTRA_FILENAME and EXTRA_PLAYLIST_ID
     * are used both in request intents and in the broadcasts sent back.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.raltaZo.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.raltaZo.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_FILENAME = "com.raltaZo.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "com.raltaZo.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.raltaZo.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.raltaZo.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.raltaZo.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_STATUS = "com.raltaZo.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.raltaZo.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Broadcasts go only through LocalBroadcastManager, so a receiver must register with the same
     * local manager to get them.
     */
    private static final String BROADCAST_BASE = ACTION_BASE + "broadcast.";

    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_BASE + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_BASE + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_BASE + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_BASE + "PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = BROADCAST_BASE + "ERROR";

    /**
     * Set in onCreate; every broadcast helper depends on it.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Volatile because the worker thread assigns it while onStartCommand and onDestroy read it on
     * the main thread. The same field holds the loader for loads and for saves.
     */
    private volatile Playlist.PlaylistFile loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a CANCEL intent on the main thread and checked by the LOAD and EXPAND branches on the
     * worker thread.
     */
    private volatile boolean cancelled;
    /**
     * Mirrors the last value given to setStatus. broadcastError reads this field, so callers set
     * the status before broadcasting an error.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Name of the private preferences file that holds the status, so it can be read without a
     * reference to the running service.
     */
    private static final String PREFS_NAME = "com.raltaZo.Audioplayer_1590773651_5a8e4f7e79.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    // Used to share playlist between the service, UI components and others
    private static Playlist sharedPlaylist;

    /**
     * IntentService uses this name for its worker thread.
     */
    public Audioplayer_1590773651_5a8e4f7e79_PlaylistManager() { super("Audioplayer_1590773651_5a8e4f7e79_PlaylistManager"); }

    // Store a reference to the playlist in a static variable
    static void setSharedPlaylist(Playlist playlist) {
       sharedPlaylist = playlist;
    }

    // Get a reference to the playlist from a static variable
    static Playlist getSharedPlaylist() {
        return sharedPlaylist;
    }

    @Override public void onCreate() {
        super.onCreate();
        // Get reference to broadcast manager
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    /**
     * A loader is not cancelled while the status is SAVING, so a write in progress can run to the
     * end. An expander that is pending or running is cancelled whatever the status.
     */
    @Override public void onDestroy() {
        if ((status != PlaylistStatus.SAVING) && (loader != null)) {
            // cancel loading if service is stopped
            if (loader.isLoading() || loader.isSaving()) {
                loader.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
            }
        }
        if ((expander != null)) {
            // cancel expanding if service is stopped
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * Runs on the main thread for each start request, so a CANCEL can reach the loader or expander
     * while onHandleIntent is still busy with an earlier intent.
     */
    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // A special extra CANCEL action can be sent to interrupt background processing
        if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction()))) {
            cancelled = true;
            if ((loader != null)) {
                loader.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
            }
            if ((expander != null)) {
                expander.cancel();
            }
            // stop the service now
            stopSelf();
        }
        // The CANCEL intent is also handed to the superclass, so it is queued and later reaches
        // onHandleIntent, where it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // load playlist from file on a background thread
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default maximum age is one day: 24 × 60 × 60 × 1000 = 86,400,000 ms.
                // createLoadIntent always sends 0, which turns off the age check in loadPlaylist.
                final long age = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L*60L*60L*1000L);
                // A null or empty filename skips loading and reports ERROR_LOADING with that
                // filename.
                if ((filename != null) && (!"".equals(filename))) {
                    final Playlist playlist = loadPlaylist(filename, age);
                    // Only report the result if nothing has been cancelled
                    if (!cancelled && ((loader == null) || (!loader.isCancelled())) && ((expander == null) || (!expander.isCancelled()))) {
                        if (playlist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // the playlist itself is shared through a static field instead of an extra
                            sharedPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        else {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Tells receivers why there is no playlist: STALE, NOT_FOUND or
                            // ERROR_LOADING.
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                    else {
                        // loading has been cancelled
                        // Send an error broadcast (with filename)
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
                else {
                    // Send an error broadcast (with filename)
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            // expand playlist on background thread
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // Reads the static field once into a local, so the whole expansion uses one
                // playlist even if another thread replaces sharedPlaylist.
                final Playlist currentPlaylist = sharedPlaylist;
                if (currentPlaylist != null) {
                    final String playlistID = currentPlaylist.id;
                    final Resources resources = getResources();
                    // Each array id defaults to 0 when its extra is absent. The caller must supply
                    // valid ids for all four string arrays, because each is passed straight to
                    // getStringArray.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving after expansion needs the boolean extra set to true and a filename
                    // that is not empty. A null filename passes this test, and savePlaylist then
                    // reports ERROR_SAVING.
                    final boolean saveAfterExpanding = (!"".equals(saveFilename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // The user has cancelled the operation
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        // Send an error broadcast
                        broadcastError(null, currentPlaylist.id);
                        return;
                    }
                    // expand the playlist from the file, title, description and track type resources
                    else if ((currentPlaylist != null) && (resources != null)) {
                        // Kept in the field so onStartCommand and onDestroy can cancel the
                        // expansion from the main thread.
                        expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
                        if (expander != null) {
                            final String[] playlistFiles = resources.getStringArray(filesResId);
                            final String[] playlistTitles = resources.getStringArray(titlesResId);
                            final String[] playlistDescriptions = resources.getStringArray(descriptionsResId);
                            final String[] playlistTrackTypes = resources.getStringArray(trackTypesResId);
                            expander.author = currentPlaylist.author;
                            expander.link = currentPlaylist.link;
                            expander.description = currentPlaylist.description;
                            expander.artwork = currentPlaylist.artwork;
                            playlist = expander.addTracks(playlistFiles, playlistTitles, playlistDescriptions, playlistTrackTypes).build();
                        }
                    }
                    // If the user has cancelled the expand, don't send any further broadcasts
                    if ((expander != null) && (expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        // Send an error broadcast
                        broadcastError(null, playlistID);
                        return;
                    }
                    else if (playlist != null) {
                        // The status becomes EXPANDED, and AudioService is told, before the
                        // broadcast is sent.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // the playlist itself is shared through a static field instead of an extra
                            sharedPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // if appropriate, save expanded playlist to file
                        if (saveAfterExpanding) {
                            // The save runs after the EXPANDED broadcast. It moves the status on
                            // to SAVING and then to SAVED or ERROR_SAVING, and sends its own
                            // broadcast.
                            savePlaylist(playlist, saveFilename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        // Send an error broadcast
                        broadcastError(null, playlistID);
                    }
                }
                else {
                    // There is no shared playlist to expand, so the error broadcast carries
                    // neither a filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    // Send an error broadcast
                    broadcastError(null, null);
                }
            }
            // save playlist to file on a background thread
            else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final Playlist currentPlaylist = sharedPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // savePlaylist itself reports an error when the shared playlist or the filename is
                // null or empty.
                savePlaylist(currentPlaylist, filename);
            }
            // cancel a background operation
            else if (ACTION_CANCEL.equals(action)) {
                // handled by onStartCommand()
            }
        }
    }

    /**
     * Returns a playlist only when the file loads and is fresh enough; the status is then FRESH.
     * Otherwise it returns null and leaves the status at STALE, NOT_FOUND or ERROR_LOADING. After
     * a cancelled load it stays at LOADING. Example: with a maximum age of 86,400,000 ms and a
     * file timestamp 90,000,000 ms before now, age = 90,000,000, which exceeds the maximum, so the
     * result is STALE and null.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
        Playlist rtn = null;
        loader = new Playlist.PlaylistFile();
        if (loader != null) {
            try {
                // The time is taken before the load, so the time spent reading does not count
                // toward the file's age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // Only use the result if loading was neither cancelled nor failed
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Check the age of the playlist file
                    long age = now - loader.timestamp;
                    // A maximum age of 0 or less skips the check. A negative age, meaning a
                    // timestamp later than now, is treated as stale.
                    if (maxAgeMilliseconds > 0 && (age < 0 || age > maxAgeMilliseconds)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // get the loaded playlist and hand it to the audio service
                        rtn = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService receives the playlist here, before the caller sends the
                        // LOADED broadcast.
                        AudioService.onPlaylistLoaded(rtn);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e) {
                // This is caught before IOException because it is a subclass of it, so a missing
                // file reports NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return rtn;
    }

    /**
     * Replaces the loader field with a file object built from the playlist. The status is set to
     * SAVING again because the expand path reaches this method without going through the SAVE
     * branch.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist != null) && (filename != null) && (filename.equals("") == false)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistFile(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Reached when the playlist is null, the filename is null or empty, or the write throws
        // IOException.
        setStatus(PlaylistStatus.ERROR_SAVING);
        // Send an error broadcast (with filename)
        broadcastError(filename, null);
    }

    /**
     * The field is updated first, so a broadcastError that follows reports this status even while
     * the preference write is in progress.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(PREF_STATUS, status);
    }

    private void saveStatus(String propertyId, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(propertyId, value.name());
                // commit writes synchronously, so getStatus in another component sees the new
                // value as soon as setStatus returns. The call runs on the worker thread in every
                // path shown.
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status has been stored yet.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus rtn = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(PREF_STATUS)) {
                // saveStatus stores the enum's name(), so valueOf maps it back to the same
                // constant.
                rtn = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return rtn;
    }

    static boolean isExpanding(ContextWrapper context) {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1590773651_5a8e4f7e79_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A maximum age of 0 means a file loaded through this intent is never treated as stale.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    private void broadcastPlaylistSaved(String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * EXTRA_STATUS is always set from the current status field. The filename and playlist id are
     * added only when they are not null.
     */
    private void broadcastError(String filename, String playlistID) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistID != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        }
        broadcastManager.sendBroadcast(intent);
    }

    public static String getActionPrefix() { return ACTION_BASE; }

}
