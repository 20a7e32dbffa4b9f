package com.raltaZo;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} that loads, expands and saves playlists on its worker thread
 * and reports the outcome of each action through local broadcasts.
 */
public class AudioplayerPlaylistManager extends IntentService {

	// Action prefix
	/** The prefix of the PlaylistManager's Intent actions and broadcasts */
	private static final String ACTION_PREFIX = "com.raltaZo.Audioplayer_1590773651_eafc6a8b0a.PlaylistManager.";

	/** Name of the SharedPreferences file that holds the status */
	private static final String PREFS_NAME = "com.raltaZo.Audioplayer_1590773651_eafc6a8b0a.PlaylistManager";

	// Actions
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND" ;
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE" ;
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL" ;

	// Extras PlaylistManager.extra.xxx
	private static final String EXTRA_PREFIX = "com.raltaZo.PlaylistManager.extra.";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS" ;
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME" ;
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID" ;
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID" ;
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID" ;
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID" ;
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING" ;
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS" ;
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID" ;

	// Broadcasts
	private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	private static final String BROADCAST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED" ;
	private static final String BROADCAST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED" ;
	private static final String BROADCAST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED" ;
	private static final String BROADCAST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED" ;
	private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR" ;

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and read or cancel
	 * these while onHandleIntent writes them on the worker thread.
	 */
	private volatile Playlist.PlaylistFile loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcaster;

	/**
	 * Hands the playlist from one action to the next: set by a successful load or expansion, then
	 * read by expand and save.
	 */
	static private Playlist sharedPlaylist;
	static void setSharedPlaylist(Playlist playlist) {
		sharedPlaylist = playlist;
	}
	static Playlist getSharedPlaylist() {
		return sharedPlaylist;
	}

	public AudioplayerPlaylistManager() {
		super("Audioplayer_1590773651_eafc6a8b0a_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	/**
	 *  Cancels a load that is still running (unless a save was the last action)
	 *  and an expansion that is still running.
	 */
	@Override
	public void onDestroy() {
		// A running save is not cancelled here, so the file can be finished even as the service is
		// being destroyed.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isLoading() || loader.isSaving())) {
				loader.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Handles the cancel action at once, cancelling the current work and stopping the service.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread, so a cancel can stop a load or expansion that
		// onHandleIntent is still running.
		if (intent != null) {
			final String action = intent.getAction() ;
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Stopping the service leads to onDestroy, which cancels a pending or running
				// expansion a second time.
				stopSelf();
			}
		}
		// Passing every intent to super queues it for onHandleIntent, including CANCEL, which does
		// nothing there.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Runs the load, expand or save action named by the intent on the worker thread
	 * and broadcasts the result; the status is also stored in the SharedPreferences.
	 *
	 * @param intent the Intent carrying the action and its extras
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction() ;

			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day when the extra is absent; createLoadIntent always passes 0,
				// which turns the age check off.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				Playlist playlist = null;
				// A null or empty filename never reaches the loader and reports ERROR_LOADING.
				if ((filename == null) || ("".equals(filename))) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					playlist = loadPlaylist(filename, maxAgeMillis);
					// Checked after the load returns because a cancel from the main thread can
					// land while loading.
					if (cancelled || (loader != null && loader.isCancelled()) ||
							(expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							// Broadcast a success message back to the client
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before broadcasting so receivers can read the new playlist
							// through getSharedPlaylist.
							sharedPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(broadcastIntent);
						}
					} else {
						// Broadcast a load failure message back to the client
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Holds whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcaster.sendBroadcast(broadcastIntent);
					}
				}

			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				// Read once so the whole expansion uses one playlist even if the shared field is
				// replaced meanwhile.
				final Playlist originalPlaylist = sharedPlaylist;
				if (originalPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					final String playlistId = originalPlaylist.id;
					// Each id defaults to 0, and getStringArray(0) throws
					// Resources.NotFoundException, so callers must pass all four ids.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypeResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns saving off; a null one with the flag set ends in
					// ERROR_SAVING from savePlaylist.
					final boolean saveAfterwards = ("".equals(filename)) ? false :
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalPlaylist.id);
						return;
					} else if (originalPlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.title);
							if (expander != null) {
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] typesArray = resources.getStringArray(trackTypeResId);
								expander.description = originalPlaylist.description;
								expander.author = originalPlaylist.author;
								expander.version = originalPlaylist.version;
								expander.created = originalPlaylist.created;
								// Expansion runs synchronously on the worker thread;
								// expander.cancel() from onStartCommand or onDestroy can interrupt
								// it.
								playlist = expander.addTracks(files, titles, descriptions, typesArray)
										.build();
							}
						}
					}
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null) {
							// Broadcast a success message back to the client
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the shared one before the broadcast
							// and before the optional save.
							sharedPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(broadcastIntent);
						}
						if (saveAfterwards) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}

			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever playlist is shared at this moment; a null playlist ends in
				// ERROR_SAVING.
				savePlaylist(sharedPlaylist, filename);

			} else if (ACTION_CANCEL.equals(action)) {
				// See onStartCommand method for how this is handled
			}
		}
	}

	/**
	 * Attempts to load the playlist file.
	 *
	 * @param filenameOrFilepath the filename or filepath of the playlist file
	 * @param maxAgeMillis the maximum age of the file, or 0 for no limit
	 * @return A Playlist object if it was found and was fresh enough, otherwise, null
	 */
	private Playlist loadPlaylist(String filenameOrFilepath, long maxAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistFile();
		try {
			if (loader != null) {
				// Example: maxAgeMillis 86400000 (one day) and a file stamped two days ago give
				// age 172800000, so STALE. A future timestamp (negative age) is also stale. A
				// limit of 0 or less skips the check.
				long now = System.currentTimeMillis();
				loader.load(this, filenameOrFilepath);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long age = now - loader.timestamp;
					if ((maxAgeMillis > 0) && ((age < 0) || (age > maxAgeMillis))) {
						setStatus(PlaylistStatus.STALE);
					} else {
						// Only a fresh file is turned into a Playlist; a stale one yields null.
						playlist = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	/**
	 * Saves the playlist and broadcasts whether it was successful or not.
	 *
	 * @param playlist the playlist to be saved
	 * @param filenameOrFilepath the filename or filepath to be used to save the playlist file
	 */
	private void savePlaylist(Playlist playlist, String filenameOrFilepath) {
		if (playlist != null && filenameOrFilepath != null && !"".equals(filenameOrFilepath)) {
			setStatus(PlaylistStatus.SAVING);
			// Assigned to loader so that a cancel from onStartCommand also reaches a save in
			// progress.
			loader = new Playlist.PlaylistFile(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filenameOrFilepath);
				setStatus(PlaylistStatus.SAVED);
				// Returning here skips the error status and broadcast below, which every other
				// path reaches.
				broadcastSaved(filenameOrFilepath);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filenameOrFilepath, null);
	}

	/**
	 * Records the specified status and stores it in the PlaylistManager's SharedPreferences object.
	 *
	 * @param newStatus the status that was specified
	 */
	private void setStatus(PlaylistStatus newStatus) {
		this.status = newStatus;
		// commit() writes synchronously, so getStatus sees the new value as soon as this returns.
		saveStatusToPrefs("STATUS", status) ;
	}

	/**
	 * Saves the specified status in the PlaylistManager's SharedPreferences object.
	 *
	 * @param key the SharedPreferences object's key for the status
	 * @param status the status to be stored by its name
	 */
	private void saveStatusToPrefs(String key, PlaylistStatus status) {
		final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE) ;
		if (prefs != null) {
			final SharedPreferences.Editor edit = prefs.edit() ;
			if (edit != null) {
				edit.putString(key, status.name()) ;
				edit.commit() ;
			}
		}
	}

	/**
	 * Retrieves the PlaylistManager's saved status.
	 *
	 * @param host the context whose SharedPreferences hold the status
	 * @return the saved PlaylistStatus, or PlaylistStatus.UNKNOWN if none was saved
	 */
	static PlaylistStatus getStatus(final ContextWrapper host) {
		PlaylistStatus value = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = host.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if ((prefs != null) && (prefs.contains("STATUS"))) {
			// valueOf throws IllegalArgumentException if the stored name matches no constant, so
			// renaming a PlaylistStatus constant breaks statuses already saved.
			value = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return value;
	}

	/** Convenience function for whether it is expanding. */
	static boolean isExpanding(final ContextWrapper host) {
		return (getStatus(host) == PlaylistStatus.EXPANDING);
	}

	/** Convenience function for whether it is loading or expanding. */
	static boolean isLoadingOrExpanding(final ContextWrapper host) {
		PlaylistStatus status = getStatus(host);
		return ((status == PlaylistStatus.LOADING) ||
				(status == PlaylistStatus.EXPANDING));
	}

	/** Convenience function for whether it is saving or expanding. */
	static boolean isSavingOrExpanding(final ContextWrapper host) {
		PlaylistStatus status = getStatus(host);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	/**
	 * Creates an Intent that when called, will start the LOAD action.
	 *
	 * @param context the context for creating the Intent
	 * @param playlistFile the filepath of the playlist file
	 * @return a properly initialized LOAD Intent
	 */
	static Intent createLoadIntent(final Context context, final String playlistFile) {
		final Intent intent = new Intent(ACTION_LOAD, null, context,
					AudioplayerPlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, playlistFile);
		// 0 turns the age check off, so the file loads however old it is.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Broadcasts that the playlist was saved.
	 *
	 * @param filenameOrFilepath the filename or filepath the playlist was saved to
	 */
	private void broadcastSaved(String filenameOrFilepath) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filenameOrFilepath);
		broadcaster.sendBroadcast(intent);
	}

	private void broadcastError(String filenameOrFilepath, String playlistId) {
		// Broadcast an error message back to the client
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the status set just before, which tells receivers which step failed or was
		// cancelled.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filenameOrFilepath != null) {
			intent.putExtra(EXTRA_FILENAME, filenameOrFilepath);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}

	/**
	 * Returns the prefix of the PlaylistManager's actions and broadcasts.
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	} // end of getActionPrefix method
}
