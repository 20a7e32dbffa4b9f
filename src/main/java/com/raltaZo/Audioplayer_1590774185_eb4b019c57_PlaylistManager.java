/*
 * Runs load, expand and save requests one at a time on the IntentService worker thread, while a
 * cancel request is caught in onStartCommand on the main thread and only sets flags that the
 * running request checks afterwards. Loading reads a file, checks its age and makes it the static
 * current playlist. Expanding builds a fuller playlist from that current one plus four
 * string-array resources, and can then save it. Saving writes the current playlist. Each step's
 * status is kept in a field and in shared preferences, so static helpers can read it without the
 * service, and every outcome is sent as a local broadcast.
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

/**
 *	PlaylistManager saves/loads/expands the Playlist on a background thread.
 *
 *	A local broadcast is sent when the Playlist is loaded, expanded or saved, and on errors.
 */
public class Audioplayer_1590774185_eb4b019c57_PlaylistManager extends IntentService {

	/*
	 *	Current playlist, set after loading or expanding.
	 */
	private static Playlist currentPlaylist = null;

	/*
	 *	Current status of this service.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/*
	 *	Used to load and save the playlist file.
	 */
	private volatile Playlist.PlaylistFile playlistStore;

	/*
	 * 	Used to expand the current playlist from resources.
	 */
	private volatile Playlist.PlaylistExpander playlistExpander;
	
	/*
	 *	Whether we have been cancelled.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Set in onCreate; every broadcast method uses it, so none of them may run before onCreate.
	 */
	private LocalBroadcastManager broadcastManager;
	
	public Audioplayer_1590774185_eb4b019c57_PlaylistManager() {
		// The name passed to IntentService names its worker thread.
		super("Audioplayer_1590774185_eb4b019c57_PlaylistManager");
	}

	/*package*/ static void setCurrentPlaylist(Playlist playlist){
		// Static, so the playlist outlives the service instance; EXPAND and SAVE both read it as
		// their input.
		Audioplayer_1590774185_eb4b019c57_PlaylistManager.currentPlaylist = playlist;
	}

	/*package*/ static Playlist getCurrentPlaylist(){
		return currentPlaylist;
	}

    @Override
    public void onCreate(){
		super.onCreate();
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Cancels any running load or expansion (saving is left to finish).
     */
    @Override
    public void onDestroy(){
        // A save in progress is left to finish; otherwise a load or save still in progress is
        // marked CANCELLED through its state field.
        if(this.status != PlaylistStatus.SAVING){
        	if(this.playlistStore!=null && (this.playlistStore.isLoading() || this.playlistStore.isSaving())){
	            this.playlistStore.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
        	}
		}
        if(this.playlistExpander!=null){
        	// A running or finished expander is cancelled, so the isCancelled check in the EXPAND
        	// branch then reports CANCELLED_EXPANDING.
        	if(this.playlistExpander.isRunning() || this.playlistExpander.isFinished()){
        		playlistExpander.cancel();
        	}
        }
        super.onDestroy();
    }

	/*
	 * 	Handles the cancel action right away, before queued intents are processed.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId){
    	// Runs on the main thread before the intent is queued, so a CANCEL reaches an intent
    	// already running in onHandleIntent; the volatile fields make these writes visible to the
    	// worker thread.
    	if(intent!=null){
    		if(Audioplayer_1590774185_eb4b019c57_PlaylistManager.action.CANCEL.equals(intent.getAction())){
    			this.cancelled = true;
	        	if(this.playlistStore!=null){
	        		this.playlistStore.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
				}
	        	if(this.playlistExpander!=null){
	        		this.playlistExpander.cancel();
	        	}
	            stopSelf();
	    	}
	    }
	    // Every intent, CANCEL included, is still handed to IntentService to be queued.
	    return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent){
		if(intent != null){
			final String action = intent.getAction();
			
			if(Audioplayer_1590774185_eb4b019c57_PlaylistManager.action.LOAD.equals(action)){
				this.setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(Audioplayer_1590774185_eb4b019c57_PlaylistManager.extra.FILENAME);
				// Without the extra the limit is one day; createLoadIntent passes 0, which turns
				// the age check off.
				final long maxAge = intent.getLongExtra(Audioplayer_1590774185_eb4b019c57_PlaylistManager.extra.MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				// A null filename gives an ERROR_LOADING broadcast with no FILENAME extra.
				if(filename==null || "".equals(filename)){
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(filename, null);
					return;
				}
				Playlist loaded = this.loadPlaylist(filename, maxAge);
				// Any of the three cancel flags, including one left on an expander from an earlier
				// EXPAND, turns the result into CANCELLED_LOADING, even when loadPlaylist already
				// returned a playlist and notified AudioService.
				if(this.cancelled || (this.playlistStore!=null && this.playlistStore.isCancelled()) || (this.playlistExpander!=null && this.playlistExpander.isCancelled())){
					this.setStatus(PlaylistStatus.CANCELLED_LOADING);
					this.broadcastError(filename, null);
					return;
				}
				if(null != loaded){
					if(null != loaded)
						this.broadcastLoaded(filename, loaded);
					return;
				}
				// Reached for STALE, NOT_FOUND and ERROR_LOADING; the broadcast carries whichever
				// of these status names is set.
				this.broadcastNotLoaded(filename, null);
				return;
			}
			else if(Audioplayer_1590774185_eb4b019c57_PlaylistManager.action.EXPAND.equals(action)){
				this.setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				// Expansion works on the static current playlist, so one must have been loaded or
				// expanded first; otherwise the branch ends with ERROR_EXPANDING at the bottom.
				final Playlist wip = this.currentPlaylist;
				if(wip!=null){
					String playlistId = null;
					int filesResId = 0;
					int titlesResId = 0;
					int descsResId = 0;
					int trackTypesResId = 0;
					String filename = null;
					boolean save = false;
					playlistId = wip.id;
					// Each of the four ids, defaulting to 0 when absent, is passed straight to
					// getStringArray.
					filesResId = intent.getIntExtra(Audioplayer_1590774185_eb4b019c57_PlaylistManager.extra.FILES_RES_ID, 0);
					titlesResId = intent.getIntExtra(Audioplayer_1590774185_eb4b019c57_PlaylistManager.extra.TITLES_RES_ID, 0);
					descsResId = intent.getIntExtra(Audioplayer_1590774185_eb4b019c57_PlaylistManager.extra.DESCRIPTIONS_RES_ID, 0);
					trackTypesResId = intent.getIntExtra(Audioplayer_1590774185_eb4b019c57_PlaylistManager.extra.TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(Audioplayer_1590774185_eb4b019c57_PlaylistManager.extra.FILENAME);
					// A non-empty filename lets the save flag be read; a null one also passes this
					// test, and savePlaylist then rejects it with ERROR_SAVING.
					if(!"".equals(filename))
						save = intent.getBooleanExtra(Audioplayer_1590774185_eb4b019c57_PlaylistManager.extra.SAVE_AFTER_EXPANDING, false);
					// A CANCEL that arrived before this point stops the expansion before any
					// resource is read.
					if(this.cancelled){
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, wip.id);
						return;
					}
					else if(wip != null){
						final Resources resources = this.getResources();
						if(resources != null){
							// A new expander replaces any earlier one and takes the folder, path,
							// extension and title of the current playlist.
							this.playlistExpander = new Playlist.PlaylistExpander(wip.id, wip.title);
							if(this.playlistExpander != null){
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descs = resources.getStringArray(descsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);
								this.playlistExpander.folder = wip.folder;
								this.playlistExpander.path = wip.path;
								this.playlistExpander.extension = wip.extension;
								this.playlistExpander.title = wip.title;
								// The four arrays are passed in this order; a null result from
								// build leads to ERROR_EXPANDING.
								playlist = this.playlistExpander.addTracks(files, titles, descs, trackTypes).build();
							}
						}
					}
					// Catches a cancel that onStartCommand or onDestroy made while tracks were
					// being added or built.
					if(this.playlistExpander!=null && this.playlistExpander.isCancelled()){
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, playlistId);
						return;
					}
					if(playlist != null){
						this.setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told first; broadcastExpanded then makes the expanded
						// playlist current, so a later SAVE writes it.
						AudioService.onPlaylistExpanded(playlist);
						if(null != playlist)
							this.broadcastExpanded(playlist);
						// Saving runs after the broadcast, moving the status from EXPANDED to
						// SAVING and then SAVED or ERROR_SAVING.
						if(save)
							this.savePlaylist(playlist, filename);
					}else{
						this.setStatus(PlaylistStatus.ERROR_EXPANDING);
						this.broadcastError(null, playlistId);
						return;
					}
					return;
				}
				this.setStatus(PlaylistStatus.ERROR_EXPANDING);
				this.broadcastError(null, null);
				return;
			}
			else if(Audioplayer_1590774185_eb4b019c57_PlaylistManager.action.SAVE.equals(action)){
				this.setStatus(PlaylistStatus.SAVING);
				// Writes whatever playlist is current; a null playlist or filename ends in
				// ERROR_SAVING.
				this.savePlaylist(this.currentPlaylist, intent.getStringExtra(Audioplayer_1590774185_eb4b019c57_PlaylistManager.extra.FILENAME));
				return;
			}

			else if(Audioplayer_1590774185_eb4b019c57_PlaylistManager.action.CANCEL.equals(action)){
				// CANCEL was already handled in onStartCommand, so its queued copy does nothing
				// here.
				return;
			}
		}
	}

	/**
	 * @return the loaded playlist, or null if it was not loaded.
	 */
	private Playlist loadPlaylist(String inputName, long marginMillisecs){
		// A new store per load is kept in the field so the cancel paths can reach it.
		this.playlistStore = new Playlist.PlaylistFile();
		Playlist loaded = null;
		if(null != this.playlistStore){
			try{
				// The time is taken before loading, so reading time is not counted into the file's
				// age.
				long now = System.currentTimeMillis();
				this.playlistStore.load(this, inputName);
				// A cancelled store leaves the status at LOADING and returns null; a store neither
				// cancelled nor failed goes on to the age check.
				if(!this.playlistStore.isCancelled() && !this.playlistStore.hasFailed()){
					long deltaMillisecs = now - this.playlistStore.timestamp;
					// With now at 10,000 and timestamp at 3,000, the delta is 7,000. A margin
					// of 5,000 makes the file STALE, and a margin of 0 loads it.
					if(marginMillisecs > 0 && (deltaMillisecs < 0 || deltaMillisecs > marginMillisecs)){ // File time could be in the future.
						this.setStatus(PlaylistStatus.STALE);
					}else{
						// FRESH is set only once toPlaylist has built the playlist, and
						// AudioService hears of it before onHandleIntent broadcasts it.
						loaded = this.playlistStore.toPlaylist(this);
						this.setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(loaded);
					}
				}else if(this.playlistStore.hasFailed()){
					this.setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}catch(FileNotFoundException e){
				// FileNotFoundException is caught before its parent IOException, so a missing file
				// reports NOT_FOUND instead of ERROR_LOADING.
				this.setStatus(PlaylistStatus.NOT_FOUND);
			}catch(IOException e){
				e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return loaded;
	}

	private void savePlaylist(Playlist playlist, String filename){
		// A null playlist or a null or empty filename skips straight to ERROR_SAVING.
		if(playlist != null && filename!=null && !"".equals(filename)){
			this.setStatus(PlaylistStatus.SAVING);
			// The new store replaces the load store, so a CANCEL now targets the save; onDestroy
			// leaves it alone while the status is SAVING.
			this.playlistStore = new Playlist.PlaylistFile(playlist);
			if(null == this.playlistStore) return;
			try{
				this.playlistStore.save(this, filename);
				this.setStatus(PlaylistStatus.SAVED);
				this.broadcastSaved(filename);
				// Success returns here; an IOException falls through to the ERROR_SAVING tail.
				return;
			}catch(IOException e){
				e.printStackTrace();
			}
		}
		this.setStatus(PlaylistStatus.ERROR_SAVING);
		this.broadcastError(filename, null);
	}

	/**
	 *	Sets the status and stores it in the shared preferences.
	 */
	private void setStatus(PlaylistStatus status){
		this.status = status;
		// The status is also written to preferences, so getStatus can read it from any component,
		// even after the service stops.
		this.putStatusPref("STATUS", status);
	}

	private void putStatusPref(String key, PlaylistStatus value){
		// This preferences name must match the one getStatus reads.
		final SharedPreferences preferences = this.getSharedPreferences("com.raltaZo.Audioplayer_1590774185_eb4b019c57.PlaylistManager", Context.MODE_PRIVATE);
		if(null != preferences){
			final SharedPreferences.Editor editor = preferences.edit();
			if(null != editor){
				// Stored by enum name; getStatus turns it back with valueOf, which throws
				// IllegalArgumentException for a name no longer in PlaylistStatus. commit writes
				// synchronously, before the next step runs.
				editor.putString(key, value.name());
				editor.commit();
			}
		}
	}

	/**
	 *	Reads the last stored status from the shared preferences.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper){
		// UNKNOWN is returned when no status has ever been stored.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences preferences = contextWrapper.getSharedPreferences("com.raltaZo.Audioplayer_1590774185_eb4b019c57.PlaylistManager", Context.MODE_PRIVATE);
		if(null != preferences){
			if(preferences.contains("STATUS"))
				status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static boolean isExpanding(ContextWrapper contextWrapper){
		// Like the two helpers below, this reads the stored status, not the field, so it answers
		// without a running service and returns the last stored value.
		return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper){
		final PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper){
		final PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	public static String getActionPrefix(){
		return "com.raltaZo.Audioplayer_1590774185_eb4b019c57.PlaylistManager.";
	}

	/**
	 *	Creates an intent that loads the given playlist file regardless of its age.
	 */
	static Intent createLoadIntent(Context context, String inputName){
		// Explicit intent aimed at this service, carrying the LOAD action.
		Intent intent = new Intent(action.LOAD, null, context, Audioplayer_1590774185_eb4b019c57_PlaylistManager.class);
		intent.putExtra(Audioplayer_1590774185_eb4b019c57_PlaylistManager.extra.FILENAME, inputName);
		// A limit of 0 makes loadPlaylist skip the age check, so a file of any age is loaded.
		intent.putExtra(Audioplayer_1590774185_eb4b019c57_PlaylistManager.extra.MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	private void broadcastSaved(String filename){
		Intent intent = new Intent();
		intent.setAction(broadcast.PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(extra.FILENAME, filename);
		this.broadcastManager.sendBroadcast(intent);
	}

	private void broadcastError(String filename, String playlistId){
		Intent intent = new Intent();
		intent.setAction(broadcast.ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status name tells the receiver which step failed, for example CANCELLED_LOADING
		// against ERROR_LOADING.
		intent.putExtra(extra.STATUS, this.status.name());
		if(null != filename) intent.putExtra(extra.FILENAME, filename);
		if(null != playlistId) intent.putExtra(extra.PLAYLIST_ID, playlistId);
		this.broadcastManager.sendBroadcast(intent);
	}

	/**
	 *	Makes the expanded playlist current and announces it.
	 */
	private void broadcastExpanded(Playlist playlist){
		Intent intent = new Intent();
		intent.setAction(broadcast.PLAYLIST_EXPANDED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The playlist is made current before sending, so a receiver calling getCurrentPlaylist
		// sees the new one.
		setCurrentPlaylist(playlist);
		intent.putExtra(extra.PLAYLIST_ID, playlist.id);
		this.broadcastManager.sendBroadcast(intent);
	}

	/**
	 *	Makes the loaded playlist current and announces it.
	 */
	private void broadcastLoaded(String filename, Playlist playlist){
		Intent intent = new Intent();
		intent.setAction(broadcast.PLAYLIST_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Set before sending, as in broadcastExpanded.
		setCurrentPlaylist(playlist);
		intent.putExtra(extra.FILENAME, filename);
		intent.putExtra(extra.PLAYLIST_ID, playlist.id);
		this.broadcastManager.sendBroadcast(intent);
	}

	private void broadcastNotLoaded(String filename, String playlistId){
		Intent intent = new Intent();
		intent.setAction(broadcast.PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Here the status name tells STALE, NOT_FOUND and ERROR_LOADING apart.
		intent.putExtra(extra.STATUS, this.status.name());
		if(null != filename) intent.putExtra(extra.FILENAME, filename);
		if(null != playlistId) intent.putExtra(extra.PLAYLIST_ID, playlistId);
		this.broadcastManager.sendBroadcast(intent);
	}

	/**
	 *	Intent actions handled by this service.
	 */
	/*package*/ static final class action{
		public static final String LOAD =			"com.raltaZo.Audioplayer_1590774185_eb4b019c57.PlaylistManager.action.LOAD";
		public static final String EXPAND =			"com.raltaZo.Audioplayer_1590774185_eb4b019c57.PlaylistManager.action.EXPAND";
		public static final String SAVE =			"com.raltaZo.Audioplayer_1590774185_eb4b019c57.PlaylistManager.action.SAVE";
		public static final String CANCEL =			"com.raltaZo.Audioplayer_1590774185_eb4b019c57.PlaylistManager.action.CANCEL";
	}

	/**
	 *	Intent extras.
	 */
	/*package*/ static final class extra{
		/**
		 * Extra keys use a shorter prefix than the action and broadcast strings.
		 */
		public static final String STATUS =						"com.raltaZo.PlaylistManager.extra.STATUS";
		public static final String MAX_AGE_MILLISECS =			"com.raltaZo.PlaylistManager.extra.MAX_AGE_MILLISECS";
		public static final String TRACK_TYPES_RES_ID =			"com.raltaZo.PlaylistManager.extra.TRACK_TYPES_RES_ID";
		public static final String FILES_RES_ID =				"com.raltaZo.PlaylistManager.extra.FILES_RES_ID";
		public static final String TITLES_RES_ID =				"com.raltaZo.PlaylistManager.extra.TITLES_RES_ID";
		public static final String DESCRIPTIONS_RES_ID =		"com.raltaZo.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
		public static final String FILENAME =					"com.raltaZo.PlaylistManager.extra.FILENAME";
		public static final String PLAYLIST_ID =				"com.raltaZo.PlaylistManager.extra.PLAYLIST_ID";
		public static final String SAVE_AFTER_EXPANDING =		"com.raltaZo.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	}

	/**
	 *	Local broadcast actions sent by this service.
	 */
	/*package*/ static final class broadcast{
		public static final String PLAYLIST_LOADED =		"com.raltaZo.Audioplayer_1590774185_eb4b019c57.PlaylistManager.broadcast.PLAYLIST_LOADED";	//	extras: .FILENAME, .PLAYLIST_ID.
		public static final String PLAYLIST_EXPANDED =		"com.raltaZo.Audioplayer_1590774185_eb4b019c57.PlaylistManager.broadcast.PLAYLIST_EXPANDED";	//	extras: .PLAYLIST_ID.
		public static final String PLAYLIST_SAVED =			"com.raltaZo.Audioplayer_1590774185_eb4b019c57.PlaylistManager.broadcast.PLAYLIST_SAVED";	//	extras: .FILENAME.
		public static final String PLAYLIST_NOT_LOADED =	"com.raltaZo.Audioplayer_1590774185_eb4b019c57.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";	//	extras: .STATUS, .FILENAME.
		public static final String ERROR =					"com.raltaZo.Audioplayer_1590774185_eb4b019c57.PlaylistManager.broadcast.ERROR";	//	extras: .STATUS, .FILENAME, .PLAYLIST_ID.
	}
}
