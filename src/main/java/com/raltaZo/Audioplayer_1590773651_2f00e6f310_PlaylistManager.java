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

/**
 * An {@link android.app.IntentService} subclass for handling asynchronous
 * requests to load, expand and save playlists.
 *
 * <p>
 * This service can process the following actions:
 * <ul>
 * <li>{@link #ACTION_LOAD}</li>
 * <li>{@link #ACTION_EXPAND}</li>
 * <li>{@link #ACTION_SAVE}</li>
 * <li>{@link #ACTION_CANCEL}</li>
 * </ul>
 * </p>
 * 
 * <p>
 * Use {@link #createLoadIntent(Context, String)} to create a properly
 * configured intent for starting the load action.
 * </p>
 * 
 * <p>
 * This service broadcasts the following actions:
 * <ul>
 * <li>{@link #BROADCAST_PLAYLIST_LOADED}</li>
 * <li>{@link #BROADCAST_PLAYLIST_NOT_LOADED}</li>
 * <li>{@link #BROADCAST_PLAYLIST_EXPANDED}</li>
 * <li>{@link #BROADCAST_PLAYLIST_SAVED}</li>
 * <li>{@link #BROADCAST_PLAYLIST_ERROR}</li>
 * </ul>
 * </p>
 * 
 * <p><strong>Status:</strong></p>
 * <p>
 * If the service fails to load or expand a playlist, or if loading or expansion
 * is cancelled, an error condition, or reason for cancellation, will be stored
 * to preferences.
 * </p>
 * <p>
 * When saving a playlist fails, a playlist-saving error condition will be
 * stored to preferences.
 * </p>
 * <p>
 * In addition, the status-quo will always be stored to preferences, regardless
 * of whether the service's current activity is successful or not. These status
 * values can be retrieved by calling
 * {@link #getStatus(ContextWrapper)} with your activity or service.
 * </p>
 */
public class Audioplayer_1590773651_2f00e6f310_PlaylistManager extends IntentService
{
	/**
	 * Returns the prefix for this class' actions and broadcasts.
	 * 
	 * @return The prefix for this class' actions and broadcasts.
	 */
	public static String getActionPrefix()
	{
		// Every action and broadcast name below is this prefix plus a suffix, so changing it
		// changes every string that senders and receivers must match.
		return "com.raltaZo.Audioplayer_1590773651_2f00e6f310.PlaylistManager.";
	}

	/*
	 * Actions, broadcasts and other identifiers used to send actions to the
	 * service, send broadcasts from the service and handle broadcasts in
	 * activities or services.
	 */
	private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
	private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";

	/**
	 * Broadcast names are public so receivers can build matching filters. The error broadcast ends
	 * in "broadcast.ERROR", not "broadcast.PLAYLIST_ERROR".
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_ERROR = getActionPrefix() + "broadcast.ERROR";

	/**
	 * Extra keys use a shorter prefix than actions and broadcasts, so always use these constants
	 * rather than building keys from getActionPrefix().
	 */
	public static final String EXTRA_FILENAME = "com.raltaZo.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.raltaZo.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_FILES_RES_ID = "com.raltaZo.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.raltaZo.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.raltaZo.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.raltaZo.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.raltaZo.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_STATUS = "com.raltaZo.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.raltaZo.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * Status is kept in its own private preferences file, so getStatus can read it from any
	 * activity or service whether or not this service is running.
	 */
	private static final String STATUS_PREFERENCE_FILE = "com.raltaZo.Audioplayer_1590773651_2f00e6f310.PlaylistManager";
	private static final String STATUS_PREFERENCE = "STATUS";

	/*
	 * The PlaylistManager acts as the manager for one currently loaded playlist
	 * at a time.
	 */
	private static Playlist loadedPlaylist = null;

	/*
	 * Volatile members to store our current process in, so we can cancel it if
	 * requested from a different thread than the worker thread.
	 */
	private volatile Playlist.PlaylistFile playlistFile;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Only ACTION_CANCEL sets this and nothing clears it, so it stays true for the rest of this
	 * instance's life.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private LocalBroadcastManager broadcastManager;

	public Audioplayer_1590773651_2f00e6f310_PlaylistManager()
	{
		super("Audioplayer_1590773651_2f00e6f310_PlaylistManager");
	}

	/**
	 * The loaded playlist is static, so it outlives service instances. The worker thread replaces
	 * it only after a successful load or expansion.
	 */
	static void setLoadedPlaylist(Playlist playlist)
	{
		Audioplayer_1590773651_2f00e6f310_PlaylistManager.loadedPlaylist = playlist;
	}

	static Playlist getLoadedPlaylist()
	{
		return loadedPlaylist;
	}

	/**
	 * Prepare the service for it's entire lifetime. This should setup anything
	 * we need to reference on a regular basis.
	 */
	@Override
	public void onCreate()
	{
		super.onCreate();
		// onCreate runs before any intent reaches onHandleIntent, so broadcastManager is always
		// set when the broadcast helpers run.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		/*
		 * Cancel any running file operation (unless saving) or expansion.
		 */
		if (status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.isLoading() || playlistFile.isSaving()))
		{
			// Marking the state is how a file operation is cancelled. The worker sees it through
			// isCancelled(). A save in progress is never marked here.
			playlistFile.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
		}
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
		{
			playlistExpander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * Configure the service based on start arguments <code>intent</code>,
	 * <code>flags</code> and <code>startId</code>. The start arguments may
	 * contain broadcasted action(s) addressed to this service.
	 * 
	 * @param intent
	 *            Intent supplied to startService(Intent).
	 * @param flags
	 *            Additional data about the request. This is either 0 or a
	 *            combination of START_FLAG_REDELIVERY and START_FLAG_RETRY.
	 * @param startId
	 *            A unique integer representing this specific request to start.
	 *            Use with stopSelfResult(int).
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// onStartCommand runs on the main thread before the intent is queued, so a cancel takes
		// effect while an earlier intent is still being handled on the worker thread.
		if ( (intent != null) && ACTION_CANCEL.equals(intent.getAction()))
		{
			cancelled = true;

			if (playlistFile != null)
			{
				playlistFile.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
			}
			if (playlistExpander != null)
			{
				playlistExpander.cancel();
			}

			stopSelf();
		}

		// The cancel intent is still queued. onHandleIntent treats ACTION_CANCEL as a no-op.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Act upon the broadcasted action(s) in <code>intent</code>. Entry-point
	 * for this service's asynchronous worker thread.
	 * 
	 * <p>
	 * The following actions can be processed:
	 * <code>ACTION_LOAD, ACTION_EXPAND, ACTION_SAVE and ACTION_CANCEL</code>
	 * </p>
	 * 
	 * @param intent
	 *            An intent that may contain a broadcasted action. The service
	 *            acts upon any matching action contained in the intent.
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		/*
		 * Processing is checked for cancellation at check-points on the
		 * worker thread.
		 * 
		 * Declare Playlist loadedPlaylist to temporarily hold any loadedPlaylist at.
		 */
		Playlist loadedPlaylist = null;
		// The local loadedPlaylist above shadows the static field. The static field is reached
		// through the class name.
		Playlist expandedPlaylist = null;

		String filename = null;
		int filesResId = 0;
		int titlesResId = 0;
		int descriptionsResId = 0;
		int trackTypesResId = 0;
		boolean saveAfterExpanding = false;

		if (intent != null)
		{
			String action = intent.getAction();

			if (ACTION_LOAD.equals(action))
			{
				/*
				 * Determine the max. age of the PlaylistFile, in milliseconds.
				 */
				setStatus(PlaylistStatus.LOADING);

				filename = intent.getStringExtra(EXTRA_FILENAME);
				// 1000 * 60 * 60 * 24 = 86,400,000, which fits in an int before widening. This
				// default applies only when the extra is absent. createLoadIntent always sends 0L,
				// which disables the age check.
				final long MILLISECS_IN_A_DAY = 1000 * 60 * 60 * 24;
				long ms = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MILLISECS_IN_A_DAY);

				/*
				 * Check that we have a valid filename, then load the Playlist
				 * and broadcast the result.
				 */
				if ( (filename == null) || "".equals(filename))
				{
					// A null filename is passed on as null, so the error broadcast then carries no
					// filename extra.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					loadedPlaylist = loadPlaylist(filename, ms);

					/*
					 * Check for cancelling.
					 * When cancelling is detected, don't broadcast a result,
					 * but broadcast the cancellation as an error.
					 */
					if (cancelled || ( (playlistFile != null) && playlistFile.isCancelled()) || ( (playlistExpander != null) && playlistExpander.isCancelled()))
					{
						// Cancellation overrides a successful read: nothing is stored or broadcast
						// as loaded. AudioService.onPlaylistLoaded has already been called inside
						// loadPlaylist by this point.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}

					if (loadedPlaylist != null)
					{
						/* Broadcast the Playlist and store it. */
						Intent broadcastIntent = null;

						if (loadedPlaylist != null)
						{
							broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The static field is set only after a successful, uncancelled load.
							// The broadcast carries only the id, so receivers fetch the playlist
							// through getLoadedPlaylist.
							Audioplayer_1590773651_2f00e6f310_PlaylistManager.loadedPlaylist = loadedPlaylist;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
					else
					{
						/* Broadcast the current status as an error. */
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status is whatever loadPlaylist left: STALE, NOT_FOUND or
						// ERROR_LOADING.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);

						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);

				/* Prepare the return Intents. */
				Intent messageIntent = null;

				/*
				 * Fetch the string arrays from the arguments and ensure they
				 * are valid.
				 */
				loadedPlaylist = Audioplayer_1590773651_2f00e6f310_PlaylistManager.loadedPlaylist;
				String loadedPlaylistId = null;

				if (loadedPlaylist != null)
				{
					loadedPlaylistId = loadedPlaylist.id;
					Resources resources = getResources();
					filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename disables saving here. A null filename passes this test,
					// and savePlaylist then rejects it with ERROR_SAVING.
					saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) && !"".equals(filename);

					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, loadedPlaylist.id);
						return;
					}
					else if ( (loadedPlaylist != null) && (resources != null))
					{
						// Kept in the field so onStartCommand and onDestroy can cancel the
						// expansion from another thread.
						playlistExpander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.title);

						if (playlistExpander != null)
						{
							// A missing resource extra gives id 0, and getStringArray throws
							// Resources.NotFoundException for an id that does not exist.
							final String[] files = resources.getStringArray(filesResId);
							final String[] titles = resources.getStringArray(titlesResId);
							final String[] descriptions = resources.getStringArray(descriptionsResId);
							final String[] types = resources.getStringArray(trackTypesResId);

							/*
							 * Setup the PlaylistExpander with defaults for
							 * settings not supplied by the expander.
							 */
							playlistExpander.description = loadedPlaylist.description;
							playlistExpander.artwork = loadedPlaylist.artwork;
							playlistExpander.author = loadedPlaylist.author;
							playlistExpander.category = loadedPlaylist.category;

							expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, types).build();
						}
					}
				}
				else
				{
					/* There is no loaded playlist to expand. */
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				/*
				 * Check for cancelling.
				 * When cancelling is detected, don't broadcast a result, but
				 * broadcast the cancellation as an error.
				 */
				if ( (playlistExpander != null) && playlistExpander.isCancelled())
				{
					// Cancellation is checked after expand returns, so a cancelled expansion never
					// replaces the loaded playlist.
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, loadedPlaylistId);
					return;
				}

				if (expandedPlaylist != null)
				{
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(expandedPlaylist);

					/* Broadcast the Playlist and store it. */
					if (expandedPlaylist != null)
					{
						messageIntent = new Intent();
						messageIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The expanded playlist replaces the loaded one. Receivers get only its
						// id.
						Audioplayer_1590773651_2f00e6f310_PlaylistManager.loadedPlaylist = expandedPlaylist;
						messageIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

						broadcastManager.sendBroadcast(messageIntent);
					}

					if (saveAfterExpanding)
					{
						// The save runs on the same worker thread after the EXPANDED broadcast, so
						// the stored status ends as SAVED or ERROR_SAVING, not EXPANDED.
						savePlaylist(expandedPlaylist, filename);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, loadedPlaylistId);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);

				// Saves whatever playlist is currently stored statically. A null playlist or a
				// missing filename ends in ERROR_SAVING.
				savePlaylist(Audioplayer_1590773651_2f00e6f310_PlaylistManager.loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action))
			{
				/* Cancelling is handled in onStartCommand. */
				;
			}
		}
	}

	/**
	 * Load playlist <code>filename</code> from internal storage if it is
	 * present, and not older than <code>maxAge</code> milliseconds.
	 * The status of the current action is stored in preferences.
	 * <p>
	 * This method runs on the asynchronous worker thread and may be cancelled
	 * from a different thread at any time.
	 * </p>
	 * 
	 * @param filename
	 *            The file name that is to be loaded.
	 * @param maxAge
	 *            The maximum age in milliseconds optionally allowed for a
	 *            playlist. If <code>maxAge</code> is 0 or less, no maximum age
	 *            will be enforced.
	 * @return The Playlist loaded from internal storage, or <code>null</code>
	 *         if it could not be loaded or is stale.
	 */
	private Playlist loadPlaylist(String filename, long maxAge)
	{
		// Published to the field before reading, so a cancel from another thread can mark it while
		// read is running.
		playlistFile = new Playlist.PlaylistFile();

		Playlist tmpPlaylist = null;

		try
		{
			if (playlistFile != null)
			{
				// The time is taken before the read, so time spent reading does not count toward
				// the file's age.
				long now = System.currentTimeMillis();
				playlistFile.load(this, filename);

				if (!playlistFile.isCancelled() && !playlistFile.hasFailed())
				{
					long diff = now - playlistFile.timestamp;

					// A negative diff means a timestamp in the future and is treated as stale.
					// Example: maxAge 86,400,000 with a file written 25 hours ago gives diff
					// 90,000,000, which is STALE. maxAge 0 or less skips the check.
					if ( (maxAge > 0) && ( (diff < 0) || (diff > maxAge)))
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						tmpPlaylist = playlistFile.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(tmpPlaylist);
					}
				}
				else if (playlistFile.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
		}
		catch (FileNotFoundException e)
		{
			// FileNotFoundException is a subclass of IOException, so this catch must stay first or
			// the code will not compile.
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		// Null means stale, not found, I/O error, cancelled, or failed. The status tells them
		// apart.
		return tmpPlaylist;
	}

	/**
	 * Save <code>playlist</code> to <code>filename</code> in internal storage.
	 * <p>
	 * This method runs on the asynchronous worker thread.
	 * </p>
	 * 
	 * @param playlist
	 *            The playlist that is to be saved.
	 * @param filename
	 *            The file name to save the playlist to.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		/*
		 * Check to make sure we should actually save this playlist. Bail out if
		 * we shouldn't or can't.
		 */
		if ( (playlist == null) || (filename == null) || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);

			return;
		}

		// This sets SAVING again when called after an expansion, so isSavingOrExpanding sees the
		// save.
		setStatus(PlaylistStatus.SAVING);

		/*
		 * Initialise internal storage, and save the playlist.
		 * Bail with a playlist-saving error if we got an I/O error.
		 * Send a SAVED broadcast and return if we successfully saved the
		 * playlist.
		 */
		playlistFile = new Playlist.PlaylistFile(playlist);

		if (playlistFile == null)
		{
			return;
		}

		try
		{
			// The field now holds this save's file, so ACTION_CANCEL can mark it. onDestroy skips
			// it while status is SAVING.
			playlistFile.save(this, filename);

			setStatus(PlaylistStatus.SAVED);
			broadcastSaved(filename);
		}
		catch (IOException e)
		{
			e.printStackTrace();

			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Set <code>status</code> to the private <code>status</code> field and in
	 * preferences.
	 * 
	 * @param status
	 *            The new value for the STATUS preference.
	 */
	private void setStatus(PlaylistStatus status)
	{
		// Broadcasts read the in-memory field. getStatus reads the preferences copy, so both must
		// be set together.
		this.status = status;
		saveStatus(STATUS_PREFERENCE, status);
	}

	/**
	 * Stores <code>toStore</code> in preferences under the specified
	 * <code>key</code>.
	 * 
	 * @param key
	 *            The preference key to save the value with.
	 * @param toStore
	 *            The value to be saved in preferences.
	 */
	private void saveStatus(String key, PlaylistStatus toStore)
	{
		SharedPreferences settings = this.getSharedPreferences(STATUS_PREFERENCE_FILE, Context.MODE_PRIVATE);

		if (settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();

			if (editor != null)
			{
				editor.putString(key, toStore.name());
				// commit() writes synchronously on the worker thread, so getStatus sees the value
				// as soon as setStatus returns.
				editor.commit();
			}
		}
	}

	/**
	 * Retrieve the current playlist status as saved in preferences. For service
	 * use.
	 * 
	 * @param contextWrapper
	 *            The ContextWrapper (Activity or Service) that is saving or
	 *            loading preferences.
	 * @return The current playlist status.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences settings = contextWrapper.getSharedPreferences(STATUS_PREFERENCE_FILE, Context.MODE_PRIVATE);

		if ( (settings != null) && settings.contains(STATUS_PREFERENCE))
		{
			// valueOf throws IllegalArgumentException if the stored name is no longer a
			// PlaylistStatus constant, for example after one is renamed.
			status = PlaylistStatus.valueOf(settings.getString(STATUS_PREFERENCE, PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	/**
	 * Return a Boolean value indicating whether we're currently expanding or
	 * not. For service use.
	 * 
	 * @param contextWrapper
	 *            The ContextWrapper (Activity or Service) that is saving or
	 *            loading preferences.
	 * @return True if we're current expanding a playlist, otherwise False.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		// This reflects the last stored status, which persists across service instances.
		return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}

	/**
	 * Return a Boolean value indicating whether we're currently loading or
	 * expanding a playlist. For service use.
	 * 
	 * @param contextWrapper
	 *            The ContextWrapper (Activity or Service) that is saving or
	 *            loading preferences.
	 * @return True if we're current loading or expanding a playlist, otherwise
	 *         False.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = getStatus(contextWrapper);

		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Return a Boolean value indicating whether we're currently saving or
	 * expanding a playlist. For service use.
	 * 
	 * @param contextWrapper
	 *            The ContextWrapper (Activity or Service) that is saving or
	 *            loading preferences.
	 * @return True if we're current saving or expanding a playlist, otherwise
	 *         False.
	 */
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = getStatus(contextWrapper);

		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Create a playlist load {@link android.content.Intent} to be sent
	 * to PlaylistManager. This will load the file specified by
	 * <code>filename</code> without a maximum age.
	 * 
	 * @param context
	 *            The launching context that will send the returned intent.
	 * @param filename
	 *            Name of the file to load the playlist from.
	 * @return An Intent pre-configured with the requested action and settings,
	 *         as well as an explicit component to restrict it to
	 *         PlaylistManager.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		// The explicit component restricts delivery to this service.
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1590773651_2f00e6f310_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// 0L disables the age check, overriding the one-day default in onHandleIntent.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return intent;
	}

	/**
	 * Broadcast a status indicating that playlist <code>filename</code> was
	 * saved to internal storage.
	 * 
	 * @param filename
	 *            The file name of the saved playlist file.
	 */
	private void broadcastSaved(String filename)
	{
		Intent bcastIntent = new Intent();
		bcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		bcastIntent.putExtra(EXTRA_FILENAME, filename);

		broadcastManager.sendBroadcast(bcastIntent);
	}

	/**
	 * Broadcast error information, carrying the current status, for
	 * <code>filename</code> and/or <code>playlistId</code>.
	 * 
	 * @param filename
	 *            The name of the playlist file being actively loaded or saved.
	 *            May be null.
	 * @param playlistId
	 *            The ID of the playlist that is in the process of being
	 *            expanded. May be null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent bcastIntent = new Intent();
		bcastIntent.setAction(BROADCAST_PLAYLIST_ERROR);
		bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// This carries the instance status, so callers must call setStatus before broadcastError.
		bcastIntent.putExtra(EXTRA_STATUS, status.name());

		// Null values are left out, so receivers get null from getStringExtra.
		if (filename != null)
		{
			bcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null)
		{
			bcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		broadcastManager.sendBroadcast(bcastIntent);
	}
}
