/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread and
 * reports each outcome to in-process receivers through LocalBroadcastManager. Each job moves a
 * PlaylistStatus through setStatus, which also writes it to private SharedPreferences so the
 * static getStatus helpers can read progress from any component. A loaded or expanded playlist
 * becomes the static currentPlaylist, which a later expand or save job reads. Cancellation arrives
 * through onStartCommand on the main thread, which sets a flag and cancels the volatile loader and
 * expander that the worker thread checks after its blocking calls.
 */
package com.raltaZo;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1590773650_b38915ed9f_PlaylistManager extends IntentService
{
	/**
	 * Actions and broadcasts are built on this prefix, while extras use the different
	 * EXTRA_PREFIX, so senders and receivers must use these constants rather than rebuild the
	 * strings.
	 */
	private static final String ACTION_PREFIX = "com.raltaZo.Audioplayer_1590773650_b38915ed9f.PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    
    private static final String PREFS_NAME = "com.raltaZo.Audioplayer_1590773650_b38915ed9f.PlaylistManager";

    private static final String PREFS_STATUS = "STATUS";

    private static final String EXTRA_PREFIX = "com.raltaZo.PlaylistManager.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    /**
     * Written on the worker thread and read or cancelled from onStartCommand and onDestroy on the
     * main thread, hence volatile; loadPlaylist and savePlaylist each replace it, so it refers to
     * the latest file job.
     */
    private volatile Playlist.PlaylistFile playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    
    /**
     * In-memory copy of the last status; setStatus keeps it equal to the persisted value.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by ACTION_CANCEL and checked by load and expand jobs.
     */
    private volatile boolean cancelled;
    
    /**
     * Static so it outlives the service instance; holds the result of the last successful load or
     * expand and is the input to ACTION_EXPAND and ACTION_SAVE.
     */
    private static Playlist currentPlaylist;

	private LocalBroadcastManager broadcastManager;
    
    public Audioplayer_1590773650_b38915ed9f_PlaylistManager()
    {
        // Names the worker thread.
        super("Audioplayer_1590773650_b38915ed9f_PlaylistManager");
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
   		currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // onHandleIntent runs only after onCreate, so the broadcast helpers can rely on this being
        // set.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A save in progress is not cancelled here; only a loader outside the SAVING status and a
        // pending or running expander are.
        if(status != PlaylistStatus.SAVING)
        {
            if(playlistLoader != null)
            {
                if(playlistLoader.isLoading() || playlistLoader.isSaving())
                {
                    playlistLoader.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
                }
            }
        }
        if(playlistExpander != null)
        {
            if(playlistExpander.isPending() || playlistExpander.isRunning())
            {
                playlistExpander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // onStartCommand runs on the main thread even while onHandleIntent is busy, so
        // cancellation takes effect here at once; the intent is still passed to super and queued,
        // where onHandleIntent ignores it.
        if(intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action))
            {
                cancelled = true;
                if(playlistLoader != null)
                {
                    playlistLoader.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
                }
                if(playlistExpander != null)
                {
                    playlistExpander.cancel();
                }
                // Stopping the service runs onDestroy, which repeats the cancellation for any
                // running loader or expander.
                stopSelf();
            }
        }
        
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
                setStatus(PlaylistStatus.LOADING);
                
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day, 24 * 60 * 60 * 1000 = 86,400,000 ms; createLoadIntent
                // passes 0 instead, which loadPlaylist treats as no age limit.
                long maxAgeMillisecs =
                        intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
                
                // A missing or empty filename fails before any file access; the error broadcast
                // carries ERROR_LOADING and a filename extra only if the name is non-null.
                if(filename == null || "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                // Checked after the blocking load so a cancel that arrived meanwhile wins over any
                // result, even a successful one.
                if ( cancelled ||
                     (playlistLoader != null && playlistLoader.isCancelled()) ||
                     (playlistExpander != null && playlistExpander.isCancelled()) )
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // Success stores the playlist as currentPlaylist before broadcasting, so receivers
                // of PLAYLIST_LOADED can fetch it with getCurrentPlaylist; status stays FRESH from
                // loadPlaylist.
                if (playlist != null)
                {
                    if(playlist != null)
                    {
                        final Intent resultIntent = new Intent();
                        resultIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        resultIntent.putExtra(EXTRA_FILENAME, filename);
                        resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(resultIntent);
                    }
                    return;
                }
                else
                {
                    // Reached for a stale, missing or failed file; the status extra set by
                    // loadPlaylist (STALE, NOT_FOUND or ERROR_LOADING) tells receivers which.
                    final Intent resultIntent = new Intent();
                    resultIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    resultIntent.putExtra(EXTRA_STATUS, status.name());
                    resultIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(resultIntent);
                    return;
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                
                Playlist result = null;
                // Each ID names a string-array resource; a missing extra gives 0, which
                // getStringArray rejects with Resources.NotFoundException, so callers must supply
                // all four.
                final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                // Expansion builds on the playlist from an earlier load; without one the job fails
                // with ERROR_EXPANDING and neither filename nor ID in the broadcast.
                Playlist oldPlaylist = currentPlaylist;
                if(oldPlaylist == null)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = oldPlaylist.id;
                
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean save = false;
                // Saving needs the flag and a filename other than the empty string; a null
                // filename still sets save, and savePlaylist then rejects it with ERROR_SAVING.
                if(!"".equals(filename) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false))
                {
                    save = true;
                }

                if(cancelled)
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, oldPlaylist.id);
                    return;
                }
                else if(oldPlaylist != null)
                {
                    Resources res = getResources();
                    if (res != null)
                    {
                        // The expander takes the old playlist's ID and title and below copies its
                        // description, artwork, author and category, so only the track list comes
                        // from the resources.
                        playlistExpander =
                                new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.title);
                        if (playlistExpander != null)
                        {
                            String[] files = res.getStringArray(filesId);
                            String[] titles = res.getStringArray(titlesId);
                            String[] descriptions = res.getStringArray(descriptionsId);
                            String[] trackTypes = res.getStringArray(trackTypesId);

                            playlistExpander.description = oldPlaylist.description;
                            playlistExpander.artwork = oldPlaylist.artwork;
                            playlistExpander.author = oldPlaylist.author;
                            playlistExpander.category = oldPlaylist.category;
                            result = playlistExpander.addTracks(files, titles, descriptions,
                                                        trackTypes).build();
                        }
                    }
                }
                // A cancel during addTracks or build is detected here, after the blocking work,
                // and reports the old playlist ID.
                if ( (playlistExpander != null) && playlistExpander.isCancelled() )
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if(result != null)
                {
                    // AudioService is told before the broadcast and before any save.
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(result);
                    if(result != null)
                    {
                        final Intent resultIntent = new Intent();
                        resultIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replacing currentPlaylist makes a later ACTION_SAVE or ACTION_EXPAND
                        // work on the expanded playlist.
                        currentPlaylist = result;
                        resultIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
                        broadcastManager.sendBroadcast(resultIntent);
                    }

                    // The save runs in this same job after the broadcast, so status moves from
                    // EXPANDED to SAVING and then SAVED or ERROR_SAVING, with a second broadcast.
                    if(save)
                    {
                        savePlaylist(result, filename);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }

                return;
            }
            else if (ACTION_SAVE.equals(action))
            {
                setStatus(PlaylistStatus.SAVING);
                
                // Saves whatever currentPlaylist holds when the job runs, not when the intent was
                // sent; a null playlist or filename ends in ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
                return;
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Loads through a new PlaylistFile kept in playlistLoader so onStartCommand can cancel it, and
     * accepts the file only if its timestamp is recent enough. Returns null for stale, missing,
     * failed or cancelled loads with the reason in status; a cancelled load that did not fail sets
     * no new status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
    {
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistFile();
        if (playlistLoader != null)
        {
            try
            {
                // Taken before load so age is measured from when loading began.
                long curTime = System.currentTimeMillis();
                
                playlistLoader.load(this, filename);
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed())
                {
                    // Example: maxAge 86,400,000 and a timestamp 3,600,000 ms before curTime gives
                    // age 3,600,000, so FRESH; a timestamp after curTime gives a negative age and
                    // is STALE unless maxAge is 0 or less, which accepts any age.
                    long age = curTime - playlistLoader.timestamp;
                    if ( (maxAgeMillisecs <= 0) ||
                         ( (age >= 0) && (age <= maxAgeMillisecs) ) )
                    {
                        playlist = playlistLoader.toPlaylist(this);
                        
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears of the playlist here, before onHandleIntent sends
                        // PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
                else if (playlistLoader.hasFailed())
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e)
            {
                // This catch must stay before the IOException one, since FileNotFoundException is
                // its subclass.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
            	e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        
        return playlist;
    }

    /**
     * Writes through a new PlaylistFile held in playlistLoader and broadcasts PLAYLIST_SAVED on
     * success, or ERROR with ERROR_SAVING on rejected input or an IOException.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if(playlist == null || filename == null || "".equals(filename))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        
        // Setting SAVING first makes onDestroy leave this loader uncancelled.
        setStatus(PlaylistStatus.SAVING);
        playlistLoader = new Playlist.PlaylistFile(playlist);
        if (playlistLoader != null)
        {
            try
            {
                playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                return;
            }
            catch (IOException e)
            {
            	e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
        return;
    }
    
    /**
     * Every status change goes through here so the field and the stored preference stay equal.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        saveStatus(PREFS_STATUS, status);
    }

    private void saveStatus(String key, PlaylistStatus status)
    {
        final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null)
        {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(key, status.name());
                // commit writes synchronously, unlike apply, so a getStatus call made right after
                // sees the new value.
                editor.commit();
            }
        }
    }
    
    /**
     * Reads the persisted value, so it reflects the last job even after the service instance is
     * gone, and gives UNKNOWN before any job has run; the stored name must match a PlaylistStatus
     * constant or valueOf throws.
     */
    static PlaylistStatus getStatus(ContextWrapper ctx)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        
        final SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null)
        {
            if (prefs.contains(PREFS_STATUS))
            {
                status = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS,
                                                                PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper ctx)
    {
        return (getStatus(ctx) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper ctx)
    {
        PlaylistStatus status = getStatus(ctx);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper ctx)
    {
        PlaylistStatus status = getStatus(ctx);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * A max age of 0 makes the load accept the file however old it is.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                                   Audioplayer_1590773650_b38915ed9f_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    private void broadcastSaved(String filename)
    {
        final Intent resultIntent = new Intent();
        resultIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(resultIntent);
    }
    
    /**
     * Always carries the current status name so receivers can tell which step failed; filename and
     * playlist ID are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId)
    {
        final Intent resultIntent = new Intent();
        resultIntent.setAction(BROADCAST_ERROR);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra(EXTRA_STATUS, status.name());
        if(filename != null)
        {
            resultIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if(playlistId != null)
        {
            resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(resultIntent);
    }
    
    public static String getActionPrefix()
    {
        return ACTION_PREFIX;
    }
}
