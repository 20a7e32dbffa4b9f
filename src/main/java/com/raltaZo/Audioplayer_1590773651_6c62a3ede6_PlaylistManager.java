/*
 * Loads, expands and saves playlists on the IntentService worker thread, driven by intents whose
 * actions share ACTION_BASE. Load, expand and save requests each set a status that is kept in a
 * field and committed to private SharedPreferences, so other components can read progress through
 * the static getStatus helpers without binding. Results go out as local broadcasts. A playlist
 * that is loaded or expanded is stored in the static currentPlaylist, which expand and save
 * requests then read, so a load or setCurrentPlaylist must come first. Cancel intents are caught
 * in onStartCommand on the main thread and set flags that the worker checks after loading or
 * expanding.
 */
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

public class Audioplayer_1590773651_6c62a3ede6_PlaylistManager extends IntentService {
	private static final String ACTION_BASE = "com.raltaZo.Audioplayer_1590773651_6c62a3ede6.PlaylistManager.";
	private static final String ACTION_LOAD = ACTION_BASE + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_BASE + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_BASE + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_BASE + "action.CANCEL";

	private static final String BROADCAST_BASE = ACTION_BASE + "broadcast.";
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_BASE + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_BASE + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_BASE + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_BASE + "PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = BROADCAST_BASE + "ERROR";

	private static final String EXTRA_BASE = "com.raltaZo.PlaylistManager.extra.";
	private static final String EXTRA_FILENAME = EXTRA_BASE + "FILENAME";
	private static final String EXTRA_FILES_RES_ID = EXTRA_BASE + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_BASE + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASE + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_BASE + "MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE + "SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = EXTRA_BASE + "STATUS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_BASE + "PLAYLIST_ID";

	private static final String PREFS_NAME = "com.raltaZo.Audioplayer_1590773651_6c62a3ede6.PlaylistManager";
	private static final String PREF_KEY_STATUS = "STATUS";

	public static String getActionPrefix() {
		return ACTION_BASE;
	}

	/**
	 * Static, so it outlives any one service instance. broadcastLoaded and broadcastExpanded set
	 * it, and expand and save requests read it.
	 */
	private static Playlist currentPlaylist;

	/**
	 * @param currentPlaylist the currentPlaylist to set
	 */
	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audioplayer_1590773651_6c62a3ede6_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	/**
	 * @return the currentPlaylist
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	private LocalBroadcastManager broadcaster;
	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile PlaylistStatus status;
	/**
	 * Replaced by each loadPlaylist and savePlaylist call, so it always refers to the latest file
	 * operation, which cancel and onDestroy mark CANCELLED.
	 */
	private volatile Playlist.PlaylistFile loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a cancel intent and checked by load and expand handling; save requests do not
	 * check it.
	 */
	private volatile boolean cancelled;

	public Audioplayer_1590773651_6c62a3ede6_PlaylistManager() {
		super("Audioplayer_1590773651_6c62a3ede6_PlaylistManager");
		status = PlaylistStatus.UNKNOWN;
		loader = null;
		expander = null;
		cancelled = false;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While the status is SAVING, the loader is left alone so a save in progress is not marked
		// cancelled, but a running expander is still cancelled.
		if (status != PlaylistStatus.SAVING) {
			if ((loader != null) && (loader.isLoading() || loader.isSaving())) { 
				loader.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
			}
		}

		if ((expander != null) && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread before the intent is queued, so a cancel can reach a job
		// the worker is still running.
		if ((intent != null) &&
				ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;

			if (loader != null) {
				loader.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
			}

			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		// Passing to super queues the intent, including a cancel, for onHandleIntent, which
		// ignores ACTION_CANCEL.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// With no extra, the default is one day. createLoadIntent passes 0, which turns off
				// the age check.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						DateUtils.DAY_IN_MILLIS);
				// A null or empty filename gives ERROR_LOADING and an error broadcast. For null,
				// broadcastError leaves out the filename extra.
				if ((filename != null) && (!"".equals(filename))) {
					Playlist playlist = loadPlaylist(filename, maxAge);
					// Cancellation is checked before the result, so a cancelled load reports
					// CANCELLED_LOADING even if a playlist came back.
					if (cancelled || ((loader != null) && loader.isCancelled()) || 
							((expander != null) && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						broadcastLoaded(filename, playlist);
					} else {
						// The broadcast carries the status loadPlaylist left behind, such as
						// STALE, NOT_FOUND or ERROR_LOADING.
						broadcastNotLoaded(filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = getCurrentPlaylist();
				if (playlist != null) {
					// The id is captured up front so every error broadcast below can name the
					// source playlist.
					String id = playlist.id;
					// A missing extra gives 0, which is not a valid resource id, so callers must
					// supply all four array ids.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this check, because "".equals(null) is false.
					// savePlaylist then rejects it and reports ERROR_SAVING.
					final boolean resave = (!"".equals(filename)) ?
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) : false;
					Playlist newPlaylist = null;
					// Checked before any work starts, so no expander is created and the status
					// stays CANCELLED_EXPANDING.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// Stored in the field so that a cancel or onDestroy on the main thread
							// can stop it while tracks are being built.
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (expander != null) {
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descsResId);
								final String[] types = resources.getStringArray(typesResId);
								// The source playlist's metadata is copied onto the expander, so
								// the built playlist keeps its description, artwork, author and
								// category.
								expander.description = playlist.description;
								expander.artwork = playlist.artwork;
								expander.author = playlist.author;
								expander.category = playlist.category;
								newPlaylist = expander.addTracks(files,
										titles, descriptions, types).build();
							}
						}
					}
					// A cancel during the build wins over any playlist that was produced.
					if ((expander != null) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
					} else if (newPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told first. broadcastExpanded then replaces
						// currentPlaylist, so a later save request writes the expanded playlist.
						AudioService.onPlaylistExpanded(newPlaylist);
						broadcastExpanded(newPlaylist);
						if (resave) {
							savePlaylist(newPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, id);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// The playlist saved is whatever currentPlaylist holds. If it is null,
				// savePlaylist reports ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = getCurrentPlaylist();
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// do nothing
			}
		}
	}

	/**
	 * Load a playlist from a file.
	 * @param filename the name of the file
	 * @param maxAge the maximum age of acceptable file content (milliseconds)
	 * @return the loaded playlist, or null otherwise
	 */
	private Playlist loadPlaylist(String filename,
			long maxAge)
	{
		Playlist playlist = null;
		// Assigned to the field before loading so that a cancel from the main thread can mark this
		// load's file.
		loader = new Playlist.PlaylistFile();
		if (loader != null) {
			try {
				// The time is taken before the read, so the time spent reading does not add to the
				// age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				// If the read was cancelled, the status stays LOADING; if it hit an error without
				// throwing, it is ERROR_LOADING. Null is returned either way.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long diff = now - loader.timestamp;
					// A negative diff (timestamp in the future) also counts as stale. Example:
					// maxAge 86400000 with timestamp 25 h ago gives diff 90000000, so STALE and
					// null. A maxAge of 0 or less accepts any age.
					if ((maxAge > 0) && ((diff < 0) || (diff > maxAge))) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is notified here. The loaded broadcast is sent later, by
						// onHandleIntent.
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// A missing file is reported as NOT_FOUND, kept apart from other read errors.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Save a playlist to a file.
	 * @param playlist the playlist to save
	 * @param filename the filename to save to
	 */
	private void savePlaylist(Playlist playlist,
			String filename)
	{
		// Every path that does not reach a successful save ends in ERROR_SAVING with an error
		// broadcast: a null playlist, a null or empty filename, or an IOException.
		boolean saved = false;
		if ((playlist != null) && (filename != null) &&
				(!"".equals(filename))) {
			setStatus(PlaylistStatus.SAVING);
			// The loader now wraps the playlist being written, so a cancel intent marks this
			// save's file.
			loader = new Playlist.PlaylistFile(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					saved = true;
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		if (!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// Only the latest status is kept, under one fixed key.
		persistStatus(PREF_KEY_STATUS, this.status);
	}

	private void persistStatus(String key,
			PlaylistStatus status)
	{
		SharedPreferences sharedPref = getSharedPreferences(
				PREFS_NAME, Context.MODE_PRIVATE);
		if (sharedPref != null) {
			SharedPreferences.Editor editor = sharedPref.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so getStatus called from another component sees the
				// new value as soon as setStatus returns.
				editor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN if no status has ever been written.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPref = context.getSharedPreferences(
				PREFS_NAME, Context.MODE_PRIVATE);
		if ((sharedPref != null) && (sharedPref.contains(PREF_KEY_STATUS))) {
			result = PlaylistStatus.valueOf(sharedPref.getString(PREF_KEY_STATUS,
					PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	/**
	 * These helpers read the persisted status, so they report the last status any instance wrote,
	 * even after the service has stopped.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING) ||
			(status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING) ||
			(status == PlaylistStatus.EXPANDING);
	}

	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null,
				context, Audioplayer_1590773651_6c62a3ede6_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	private void broadcastLoaded(String filename,
			Playlist playlist) 
	{
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// currentPlaylist is set before sending, so receivers that call getCurrentPlaylist see
			// the new playlist.
			setCurrentPlaylist(playlist);
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcaster.sendBroadcast(intent);
		}
	}

	private void broadcastNotLoaded(String filename)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status field is read here, so setStatus must run before this method is called, as it
		// must for broadcastError.
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}

	private void broadcastSaved(String filename)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}

	private void broadcastExpanded(Playlist playlist)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		setCurrentPlaylist(playlist);
		intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcaster.sendBroadcast(intent);
	}

	private void broadcastError(String filename,
			String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		// Filename and playlist id are added only when non-null, so receivers must handle either
		// extra being absent.
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}
}
