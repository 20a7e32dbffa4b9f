/*
 * Loads, expands and saves playlists on the service's worker thread, keeping a progress status in
 * shared preferences and reporting results as local broadcasts. A load reads a playlist file,
 * rejects it when it is older than a maximum age, and publishes it as the static current playlist.
 * An expand builds a new playlist from the current one plus four string-array resources, publishes
 * it and can save it. A save writes the current playlist to a named file. A cancel intent is
 * caught in onStartCommand on the main thread, which marks the active file and expander as
 * cancelled so the worker can test them after each long step.
 */
package com.raltaZo;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

public class Audioplayer_1590773810_64679e2c93_PlaylistManager extends IntentService
{

	private static final String ACTION_PREFIX = "com.raltaZo.Audioplayer_1590773810_64679e2c93.PlaylistManager.";

	private static final String ACTION_LOAD = ACTION_PREFIX +
										 "action.LOAD";

	private static final String ACTION_EXPAND = ACTION_PREFIX +
										 "action.EXPAND";

	private static final String ACTION_SAVE = ACTION_PREFIX +
										 "action.SAVE";

	private static final String ACTION_CANCEL = ACTION_PREFIX +
			 							"action.CANCEL";

	private static final String PREFS_NAME = "com.raltaZo.Audioplayer_1590773810_64679e2c93.PlaylistManager";

	private static final String PREF_STATUS = "STATUS";

	private static final String EXTRA_PREFIX = "com.raltaZo.PlaylistManager.extra.";


	public static final String EXTRA_STATUS = EXTRA_PREFIX +
											  "STATUS";

	public static final String EXTRA_FILENAME = EXTRA_PREFIX +
												"FILENAME";

	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX +
													"FILES_RES_ID";

	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX +
													 "TITLES_RES_ID";

	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX +
														   "DESCRIPTIONS_RES_ID";

	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX +
														  "TRACK_TYPES_RES_ID";

	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX +
															"SAVE_AFTER_EXPANDING";

	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX +
														 "MAX_AGE_MILLISECS";

	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX +
												   "PLAYLIST_ID";

	public static final String BROADCAST_PREFIX = ACTION_PREFIX +
												  "broadcast.";

	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX +
														   "PLAYLIST_LOADED";

	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX +
															   "PLAYLIST_NOT_LOADED";

	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX +
															   "PLAYLIST_EXPANDED";

	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX +
														  "PLAYLIST_SAVED";

	public static final String BROADCAST_ERROR = BROADCAST_PREFIX +
												 "ERROR";


	/**
	 * Static so it outlives each service instance between intents; load and expand set it, and
	 * expand and save read it.
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * Volatile because the worker thread assigns it while onStartCommand and onDestroy read it on
	 * the main thread.
	 */
	private volatile Playlist.PlaylistFile playlist_file = null;

	private volatile Playlist.PlaylistExpander playlist_expander = null;

	private LocalBroadcastManager localBroadcastManager = null;

	/**
	 * Set on the main thread by a cancel intent and read by the worker between steps.
	 */
	private volatile boolean cancelled = false;

	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;


	public Audioplayer_1590773810_64679e2c93_PlaylistManager()
	{
		super("Audioplayer_1590773810_64679e2c93_PlaylistManager");
	}// constructor


	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}// setCurrentPlaylist


	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}// getCurrentPlaylist


	@Override
	public void onCreate()
	{
		super.onCreate();

		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}// onCreate


	@Override
	public void onDestroy()
	{
		// A file is only marked cancelled when the status is not SAVING, so a save under way is
		// left to finish.
		if (status != PlaylistStatus.SAVING) {
			if (playlist_file != null) {
				if (playlist_file.isLoading() || playlist_file.isSaving()) {
					playlist_file.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
				}// if
			}// if
		}// if

		if (playlist_expander != null) {
			if (playlist_expander.isPending() || playlist_expander.isRunning()) {
				playlist_expander.cancel();
			}// if
		}// if

		super.onDestroy();
	}// onDestroy


	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null) {
			final String action = intent.getAction();

			// onStartCommand runs on the main thread before the intent is queued, so a cancel
			// takes effect while the worker is still busy with an earlier intent.
			if (ACTION_CANCEL.equals(action)) {

				cancelled = true;

				if (playlist_file != null) {
					playlist_file.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
				}// if

				if (playlist_expander != null) {
					playlist_expander.cancel();
				}// if

				stopSelf();
			}// if
		}// if

		// The cancel intent is still passed on and queued, which is why onHandleIntent has an
		// empty branch for it.
		return super.onStartCommand(intent, flags, startId);
	}// onStartCommand


	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {

				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);

				// The default of 1000*60*60*24*1 is 86,400,000 ms, one day, and fits in an int;
				// createLoadIntent passes 0, which turns the age check off.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000*60*60*24*1);

				Playlist playlist = null;

				// A null or empty filename skips loading and goes to the ERROR_LOADING branch;
				// with null, broadcastError adds no filename extra.
				if ((filename != null) && (!"".equals(filename))) {
				
					playlist = loadPlaylist(filename, maxAge);

					// Cancellation is checked before the null result, so a cancelled load is
					// reported with CANCELLED_LOADING instead of a PLAYLIST_NOT_LOADED broadcast.
					if (cancelled || 
						((playlist_file != null) && (playlist_file.isCancelled())) ||
						((playlist_expander != null) && (playlist_expander.isCancelled()))) {

						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);

						return;
					}// if

					// loadPlaylist has already set the status: NOT_FOUND, STALE or ERROR_LOADING.
					if (playlist == null) {
						// Tell receivers that the playlist could not be loaded
						Intent bintent = new Intent();
						bintent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						bintent.addCategory(Intent.CATEGORY_DEFAULT);
						bintent.putExtra(EXTRA_STATUS, status.name());
						bintent.putExtra(EXTRA_FILENAME, filename);

						localBroadcastManager.sendBroadcast(bintent);

						return;
					}// if
				}// if
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);

					broadcastError(filename, null);

					return;
				}// else

				if (playlist != null) {
					Intent bintent = new Intent();
					// notify broadcast receivers that the playlist was loaded
					bintent.setAction(BROADCAST_PLAYLIST_LOADED);
					bintent.addCategory(Intent.CATEGORY_DEFAULT);

					// Set the global current playlist
					currentPlaylist = playlist;

					bintent.putExtra(EXTRA_FILENAME, filename);
					// Receivers get the id, not the playlist; they can fetch the object through
					// getCurrentPlaylist.
					bintent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

					localBroadcastManager.sendBroadcast(bintent);

					return;
				}// if

				return;
			} else if (ACTION_EXPAND.equals(action)) {

				setStatus(PlaylistStatus.EXPANDING);

				// Read once so the whole expansion works on one playlist even if the static field
				// is replaced meanwhile.
				final Playlist playlist = currentPlaylist;

				if (playlist != null) {
					Playlist expandedPlaylist = null;

					// A missing id defaults to 0, which is not a valid resource id; getStringArray
					// throws Resources.NotFoundException for it, so callers must supply all four
					// ids.
					int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);

					int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);

					int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);

					int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

					String filename = intent.getStringExtra(EXTRA_FILENAME);

					// "".equals(null) is false, so a null filename passes this test; savePlaylist
					// then rejects it and reports ERROR_SAVING.
					boolean saveAfterExpanding = ((!"".equals(filename)) &&
												   intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, 
																		 false));

					if (cancelled) {

						setStatus(PlaylistStatus.CANCELLED_EXPANDING);

						broadcastError(null, playlist.id);

						return;
					}// if
					else if (playlist != null) {
						final Resources res = getResources();
						
						if (res != null) {
							// Kept in a field so a cancel or onDestroy can reach the expander
							// while addTracks runs.
							playlist_expander = new Playlist.PlaylistExpander(playlist.id, 
																	 playlist.title);
							if (playlist_expander != null) {
								String[] playlistFilenames = res.getStringArray(filesResID);
								String[] playlistTitles = res.getStringArray(titlesResID);
								String[] playlistDescriptions = res.getStringArray(descriptionsResID);
								String[] playlistTrackTypes = res.getStringArray(trackTypesResID);

								playlist_expander.description = playlist.description;
								playlist_expander.author = playlist.author;
								playlist_expander.category = playlist.category;
								playlist_expander.link = playlist.link;

								expandedPlaylist = playlist_expander.addTracks(playlistFilenames,
																		  playlistTitles,
																		  	 playlistDescriptions,
																		  		 playlistTrackTypes).build();
							}// if
						}// if
					}// else if

					// Tested after build because a cancel can mark the expander while tracks are
					// added; any result built is then dropped.
					if ((playlist_expander != null) && playlist_expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}// if

					if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);

						// AudioService is told before the broadcast and before the static playlist
						// is replaced.
						AudioService.onPlaylistExpanded(expandedPlaylist);

						if (expandedPlaylist != null) {
							Intent bintent = new Intent();
							// notify broadcast receivers that the playlist was expanded
							bintent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							bintent.addCategory(Intent.CATEGORY_DEFAULT);

							currentPlaylist = expandedPlaylist;

							bintent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							localBroadcastManager.sendBroadcast(bintent);
						}// if

						// The save runs in the same worker call, so the status goes EXPANDED, then
						// SAVING, then SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}// if
					}// if
					else {

						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlist.id);

						return;
					}// else
					
				}// if
				else {
					// No current playlist exists, so the error broadcast carries neither a
					// filename nor an id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}// else
			} else if (ACTION_SAVE.equals(action)) {

				setStatus(PlaylistStatus.SAVING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				
				// Saves whatever the static playlist holds; a null playlist or a null or empty
				// filename ends in ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);

			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand()
			}// else if
		}// if
	}// onHandleIntent


	private Playlist loadPlaylist(final String filename, long maxAge)
	{
		// Each load uses a new file object, stored so a cancel arriving during load() can mark it.
		playlist_file = new Playlist.PlaylistFile();
		Playlist playlist = null;

		if (playlist_file != null) {
			try {
				// The time is taken before loading, so the time load() takes does not count toward
				// the file's age.
				final long time = System.currentTimeMillis();

				playlist_file.load(this, filename);
				// if loading was cancelled or failed, skip everything else below, and
				// return a null playlist
				if (playlist_file.isCancelled() || playlist_file.hasFailed()) {
					// A cancelled load that did not fail returns null without setting a status;
					// onHandleIntent detects it through isCancelled.
					if (playlist_file.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}// if
					return playlist;
				}// if

				// With maxAge 86,400,000 and a timestamp 90,000,000 ms before time, age is
				// 90,000,000, above the limit, so the file is STALE.
				final long age = time - playlist_file.timestamp;

				// A negative age means the timestamp lies after the read time and is also treated
				// as stale; maxAge of 0 or less skips the check.
				if ((maxAge > 0) && ((age < 0) || (age > maxAge))) {
					// The playlist file has expired
					setStatus(PlaylistStatus.STALE);
					return playlist;
				}// if

				playlist = playlist_file.toPlaylist(this);

				setStatus(PlaylistStatus.FRESH);

				AudioService.onPlaylistLoaded(playlist);

			} catch (java.io.FileNotFoundException fnfe) {
				
				// This catch must stay before the IOException one, since FileNotFoundException is
				// a subclass and would otherwise never be reached.
				setStatus(PlaylistStatus.NOT_FOUND);

			} catch (java.io.IOException ioe) {

				ioe.printStackTrace();

				setStatus(PlaylistStatus.ERROR_LOADING);
			}// catch
		}// if

		return playlist;
		
	}// loadPlaylist


	private void savePlaylist(final Playlist playlist, final String filename)
	{
		if ((playlist != null) && 
			(filename != null) &&
			(!"".equals(filename))) {

			// Set here as well because the expand path calls this method directly without passing
			// through the SAVING step in onHandleIntent.
			setStatus(PlaylistStatus.SAVING);

			// Replaces the loading file object, so a later cancel or onDestroy targets the save.
			playlist_file = new Playlist.PlaylistFile(playlist);
			if (playlist_file != null) {
				try {
					playlist_file.save(this, filename);

					setStatus(PlaylistStatus.SAVED);

					broadcastSaved(filename);

					return;
				} catch (java.io.IOException ioe) {
					ioe.printStackTrace();
				}// catch
			}// if
		}// if

		// An error occurred with the parameters passed, or saving
		// failed, so broadcast that failure.
		setStatus(PlaylistStatus.ERROR_SAVING);

		broadcastError(filename, null);
	}// savePlaylist


	// Keeps the status in this service and in shared preferences
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		storeStatus(PREF_STATUS, status);
	}// setStatus


	private void storeStatus(final String key, 
							 PlaylistStatus value)
	{
		// commit() writes synchronously, so a getStatus call right after setStatus returns the new
		// value.
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString(key, value.name());
				ed.commit();
			}// if
		}// if
	}// storeStatus


	static PlaylistStatus getStatus(android.content.ContextWrapper context)
	{
		// The status is read from shared preferences, so it is available
		// without this service running.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

		// A missing key leaves the result at UNKNOWN.
		if ((prefs != null) && prefs.contains(PREF_STATUS)) {
			final String name = prefs.getString(PREF_STATUS, 
												PlaylistStatus.UNKNOWN.name());
			// valueOf throws IllegalArgumentException for a name that matches no constant; stored
			// names come from name(), so they match while the enum keeps those constants.
			status = PlaylistStatus.valueOf(name);
		}// if

		return status;
	}// getStatus


	static boolean isExpanding(android.content.ContextWrapper context)
	{
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}// isExpanding


	static boolean isLoadingOrExpanding(android.content.ContextWrapper context)
	{
		final PlaylistStatus status = getStatus(context);
		return ((status == PlaylistStatus.LOADING) ||
				(status == PlaylistStatus.EXPANDING));
	}// isLoadingOrExpanding


	static boolean isSavingOrExpanding(android.content.ContextWrapper context)
	{
		final PlaylistStatus status = getStatus(context);
		return ((status == PlaylistStatus.SAVING) ||
				(status == PlaylistStatus.EXPANDING));
	}// isSavingOrExpanding


	static Intent createLoadIntent(Context context, String filename)
	{
		// The explicit class makes this intent start this service whatever the action string.
		final Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1590773810_64679e2c93_PlaylistManager.class);
		// Add the filename and request that it be loaded
		intent.putExtra(EXTRA_FILENAME, filename);
		// no maximum age
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return intent;
	}// createLoadIntent


	// Broadcast successful saving
	private void broadcastSaved(String filename)
	{
		Intent bintent = new Intent();

		bintent.setAction(BROADCAST_PLAYLIST_SAVED);
		bintent.addCategory(Intent.CATEGORY_DEFAULT);

		bintent.putExtra(EXTRA_FILENAME, filename);

		localBroadcastManager.sendBroadcast(bintent);
	}// broadcastSaved


	// Broadcast error
	private void broadcastError(final String filename, final String playlistID)
	{
		Intent bintent = new Intent();

		bintent.setAction(BROADCAST_ERROR);
		bintent.addCategory(Intent.CATEGORY_DEFAULT);

		// The status at the time of the call, so each caller sets its status before broadcasting
		// the error.
		bintent.putExtra(EXTRA_STATUS, status.name());
		
		if (filename != null) {
			bintent.putExtra(EXTRA_FILENAME, filename);
		}// if

		if (playlistID != null) {
			bintent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		}// if

		localBroadcastManager.sendBroadcast(bintent);
	}// broadcastError


	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}// getActionPrefix
	
}// Audioplayer_1590773810_64679e2c93_PlaylistManager
