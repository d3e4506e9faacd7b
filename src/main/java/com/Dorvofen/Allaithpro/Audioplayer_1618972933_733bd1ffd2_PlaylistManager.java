/*
 * Runs playlist loads, expansions and saves on an IntentService worker thread, one queued intent
 * at a time, and reports each outcome as a local broadcast. Every status change goes through
 * setStatus, which keeps it in a volatile field and writes its name to private SharedPreferences,
 * so the static readStatus, isLoading, isExpanding and isSaving report the latest run from any
 * context. A playlist that is broadcast after a load or an expansion is kept in a static field;
 * expand and save requests read that field, so a load or setLoadedPlaylist must come before them.
 * Cancel requests are acted on in onStartCommand, on the main thread, before the worker reaches
 * them.
 */
package com.Dorvofen.Allaithpro;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.Dorvofen.Allaithpro.Playlist.PlaylistExpander;
import com.Dorvofen.Allaithpro.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1618972933_733bd1ffd2_PlaylistManager extends IntentService {
	/*package*/ static final String ACTION_LOAD	 		= "com.Dorvofen.Allaithpro.Audioplayer_1618972933_733bd1ffd2.PlaylistManager.action.LOAD";
	protected static final String ACTION_SAVE	 		= "com.Dorvofen.Allaithpro.Audioplayer_1618972933_733bd1ffd2.PlaylistManager.action.SAVE";
	protected static final String ACTION_EXPAND 		= "com.Dorvofen.Allaithpro.Audioplayer_1618972933_733bd1ffd2.PlaylistManager.action.EXPAND";
	protected static final String ACTION_CANCEL			= "com.Dorvofen.Allaithpro.Audioplayer_1618972933_733bd1ffd2.PlaylistManager.action.CANCEL";
	
	protected static final String BROADCAST_PLAYLIST_LOADED	  	  = "com.Dorvofen.Allaithpro.Audioplayer_1618972933_733bd1ffd2.PlaylistManager.broadcast.PLAYLIST_LOADED";
	protected static final String BROADCAST_PLAYLIST_NOT_LOADED	  = "com.Dorvofen.Allaithpro.Audioplayer_1618972933_733bd1ffd2.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	protected static final String BROADCAST_PLAYLIST_EXPANDED	  = "com.Dorvofen.Allaithpro.Audioplayer_1618972933_733bd1ffd2.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	protected static final String BROADCAST_PLAYLIST_SAVED		  = "com.Dorvofen.Allaithpro.Audioplayer_1618972933_733bd1ffd2.PlaylistManager.broadcast.PLAYLIST_SAVED";
	protected static final String BROADCAST_ERROR		  		  = "com.Dorvofen.Allaithpro.Audioplayer_1618972933_733bd1ffd2.PlaylistManager.broadcast.ERROR";

	/**
	 * Resource ids of the four string arrays read while expanding; an absent extra reads as 0.
	 */
	protected static final String EXTRA_FILES_RES_ID 			= "com.Dorvofen.Allaithpro.PlaylistManager.extra.FILES_RES_ID";
	protected static final String EXTRA_DESCRIPTIONS_RES_ID 	= "com.Dorvofen.Allaithpro.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	protected static final String EXTRA_TITLES_RES_ID 			= "com.Dorvofen.Allaithpro.PlaylistManager.extra.TITLES_RES_ID";
	protected static final String EXTRA_TRACK_TYPES_RES_ID 		= "com.Dorvofen.Allaithpro.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	protected static final String EXTRA_FILENAME 				= "com.Dorvofen.Allaithpro.PlaylistManager.extra.FILENAME";
	protected static final String EXTRA_STATUS 					= "com.Dorvofen.Allaithpro.PlaylistManager.extra.STATUS";
	protected static final String EXTRA_PLAYLIST_ID 			= "com.Dorvofen.Allaithpro.PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * A value of 0 or less turns off the staleness check; when the extra is absent, onHandleIntent
	 * uses one day.
	 */
	protected static final String EXTRA_MAX_AGE_MILLISECS 		= "com.Dorvofen.Allaithpro.PlaylistManager.extra.MAX_AGE_MILLISECS";
	protected static final String EXTRA_SAVE_AFTER_EXPANDING 	= "com.Dorvofen.Allaithpro.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	protected static final String PREFS_NAME 	  		= "com.Dorvofen.Allaithpro.Audioplayer_1618972933_733bd1ffd2.PlaylistManager";
	/**
	 * Holds the name of a PlaylistStatus constant, as written by persistStatus.
	 */
	protected static final String PREF_LATEST_STATUS 	= "STATUS";

	// Package and reference name
	//   (modified reverse domain style)
	protected static final String KEY_PREFIX = "com.Dorvofen.Allaithpro.Audioplayer_1618972933_733bd1ffd2.PlaylistManager.";

 	/**
 	 * Volatile because the worker thread writes it while onDestroy reads it on the main thread;
 	 * the error and not-loaded broadcasts send its name.
 	 */
 	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  	/**
  	 * Only ever set to true, by onStartCommand, so after a cancel every later load or expand
  	 * handled by this instance ends as cancelled.
  	 */
  	private volatile boolean cancelled;

	/**
	 * Kept in a field so onStartCommand and onDestroy can mark the current read or write cancelled
	 * from the main thread.
	 */
	private volatile PlaylistLoader loader;
	
	private volatile PlaylistExpander expander;
	
  	/**
  	 * Set in onCreate, which runs before any intent is handled; every broadcast goes through it.
  	 */
  	private LocalBroadcastManager broadcastManager;

  	/**
  	 * Static, so it is shared across service instances and callers. sendPlaylistByBroadcast and
  	 * setLoadedPlaylist write it; expand and save read it.
  	 */
  	private static Playlist loadedPlaylist = null;
 	
/**
* Names the worker thread after the service.
*/
	public Audioplayer_1618972933_733bd1ffd2_PlaylistManager() {
		super("Audioplayer_1618972933_733bd1ffd2_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check, so a file of any age is accepted.
     */
    static Intent createLoadIntent(Context context, String filename) {
		final Intent loadIntent = new Intent(Audioplayer_1618972933_733bd1ffd2_PlaylistManager.ACTION_LOAD, null,
				context, Audioplayer_1618972933_733bd1ffd2_PlaylistManager.class);
		loadIntent.putExtra(Audioplayer_1618972933_733bd1ffd2_PlaylistManager.EXTRA_FILENAME, filename);
		loadIntent.putExtra(Audioplayer_1618972933_733bd1ffd2_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return loadIntent;
    }
    
    /**
     * Returns null when the read is cancelled, fails or is stale, or when the file is missing;
     * each case except a cancel records its status. Only a successful read sets FRESH and passes
     * the playlist to AudioService.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
    	loader = new PlaylistLoader();
    	
    	if (loader == null) {
    		return null;
    	}
    	
    	Playlist playlist = null;
    			
    	try {
			// Taken before the read, so the age is measured from when the request started.
			final long begin = System.currentTimeMillis();
			
			loader.readFile(this, filename);
				
			// A cancelled read returns null without setting a status. The caller tells this case
			// apart by checking loader.isCancelled().
			if (loader.isCancelled() || loader.hasFailed()) {
				if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return null;
			}
				
			final long savedTimestamp = loader.timestamp;
				
			// how long ago was the Playlist file updated? 
			final long age = begin - savedTimestamp; 
			// With a one-day limit of 86400000 ms, a file saved 90000000 ms before begin gives an
			// age above the limit, so the result is STALE. A timestamp later than begin gives a
			// negative age and is also STALE.
			if ((maxAgeMillisecs > 0)
			&&  (age < 0 || age > maxAgeMillisecs)) {
				setStatus(PlaylistStatus.STALE);
				return null;
			}
			playlist = loader.getPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			AudioService.onPlaylistLoaded(playlist);
    	} catch (FileNotFoundException fileNotFoundEx) {
    		setStatus(PlaylistStatus.NOT_FOUND);
    	} catch (IOException ioex) {
			ioex.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
    	}
    	
    	return playlist;
    }
 
    /**
     * @param context	a Context for finding the SharedPreferences which recorded PlaylistManager's final status
     * @return			returns the final status of PlaylistManager's most recent run, or PlaylistStatus.UNKNOWN
		if status could not be recorded, or discovered, for the most recent run
     */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus finalStatus = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

		if (prefs != null && prefs.contains(PREF_LATEST_STATUS)) {
			String defaultValue = PlaylistStatus.UNKNOWN.name();
			String statusName = prefs.getString(PREF_LATEST_STATUS, defaultValue);
			
			// valueOf throws IllegalArgumentException for a stored name that matches no constant.
			finalStatus = PlaylistStatus.valueOf(statusName);
		}
		
		return finalStatus;
	}
	
	public static String getPrefix() {
		return KEY_PREFIX;
	}
	
	/**
	 * Sets the playlist that later expand and save requests act on, without sending a broadcast.
	 */
	static void setLoadedPlaylist(Playlist playlistVal) {
		loadedPlaylist = playlistVal;
	}

	/**
	 * Checks its input first: a null playlist or a null or empty filename gives ERROR_SAVING and
	 * an error broadcast. A successful write gives SAVED and a saved broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);

		// Stored in the shared field, but onDestroy leaves it running while the status is SAVING.
		loader = new PlaylistLoader(playlist);

		if (loader == null) {
				return;
		} else {
    		try {
				loader.writeFile(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
    		} catch (IOException ioex) {
				ioex.printStackTrace();
    		} 
    	
    	}

		// Reached only when writeFile threw an IOException.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void setStatus(PlaylistStatus playlistStatus) {
		status = playlistStatus;
		// The field is set first; persistStatus then commits synchronously, so readStatus sees the
		// new value once this returns.
		persistStatus(PREF_LATEST_STATUS, playlistStatus);	
	}

	/**
	 * Does nothing for a null playlist. Only the playlist id goes in the intent; receivers get the
	 * playlist itself from getLoadedPlaylist.
	 */
	private void sendPlaylistByBroadcast(String broadcastAction, String filename, Playlist playlist, long maxAgeMillisecs) {
		if (playlist != null) {
			Intent intent = new Intent();
		
			intent.setAction(broadcastAction);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
		
			// the broadcast playlist becomes the one handed out by getLoadedPlaylist()
			loadedPlaylist = playlist;
			if (filename != null)
				intent.putExtra(EXTRA_FILENAME, filename);

			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			
			broadcastManager.sendBroadcast(intent);
		}
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
	
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
	
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistNotLoaded(String filename) {
		Intent intent = new Intent();
	
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
	
		// Sends the status loadPlaylist left, for example STALE or NOT_FOUND, so receivers can
		// tell why nothing was loaded.
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Records the given status in the SharedPreferences under the given key
	 */
	private void persistStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);		
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key,status.name());
				editor.commit();
			}
			
		}
		
	}

	/**
	 * The filename and playlist id are added only when non-null; the status extra is always
	 * present.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
	
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
	
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		// EXPANDING counts here too, as it does in isSaving.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		// An expand request may end by saving, so EXPANDING is counted as saving.
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

    @Override
    public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);	

    }
    
	@Override
    public void onDestroy() {
		// cancel the load/expansion/save, if it is possible to do so cleanly
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = PlaylistLoader.LoaderState.CANCELLED;	
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning()))  {
				expander.cancel();
		}
    	super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
		if (intent != null) {
		    final String action = intent.getAction();
		    if (ACTION_LOAD.equals(action)) {
			    // Set before the filename is checked, so readStatus reports LOADING for the whole
			    // request.
			    setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// defaults to one day
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

					// Cancellation is checked first, so it wins over both a null and a loaded
					// result. The expander check can match an expander left over from an earlier
					// expand in this instance.
					if (cancelled 
					|| 	(loader != null && loader.isCancelled()) 
					||  (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist == null) {
						// loadPlaylist has already recorded why: STALE, NOT_FOUND or
						// ERROR_LOADING.
						broadcastPlaylistNotLoaded(filename);
					} else {
						sendPlaylistByBroadcast(BROADCAST_PLAYLIST_LOADED, filename, playlist, maxAgeMillisecs);
					}
				}
		    } else if (ACTION_EXPAND.equals(action)) {
			    setStatus(PlaylistStatus.EXPANDING);
			
				// Read once into a local, so later writes to the static field do not change the
				// playlist being expanded.
				final Playlist playlist = loadedPlaylist;
				
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					final String playlistId = playlist.id;
				
				    // All four ids must be supplied: an absent one reads as 0, which
				    // getStringArray rejects with Resources.NotFoundException.
				    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Only an empty filename blocks the save here. A null filename with the flag
					// set still reaches savePlaylist, which records ERROR_SAVING.
					final boolean saveAfterExpanding = ("".equals(filename) ? false :
								intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

					Playlist expandedPlaylist = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					} else {
						Resources resources = getResources();
						if (resources != null) {
							// The builder takes the id and title. The lines below copy the other
							// metadata, so the expanded playlist keeps the source's description,
							// category, artist and modification time.
							expander = new PlaylistExpander(playlist.id, playlist.title);
			    		
							if (expander != null) {
								final String[] playlistFiles = 			
											resources.getStringArray(filesResId);  
								final String[] trackTitles = 	
											resources.getStringArray(titlesResId);  
								final String[] trackDescriptions = 	
											resources.getStringArray(descriptionsResId);  
								final String[] trackTypes =
											resources.getStringArray(trackTypesResId);
								expander.description = playlist.description;
								expander.category = playlist.category;
								expander.artist = playlist.artist;
								expander.lastModified = playlist.lastModified;
								expandedPlaylist = expander.addTracks(playlistFiles, trackTitles, trackDescriptions, trackTypes).build();
							}
						}
					}
					// Catches a cancel that arrived while the tracks were being built.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						if (expandedPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							AudioService.onPlaylistExpanded(expandedPlaylist);
					    	// This broadcast replaces loadedPlaylist with the expanded playlist,
					    	// so a later save or expand acts on it. No filename is sent.
					    	sendPlaylistByBroadcast(BROADCAST_PLAYLIST_EXPANDED, null, expandedPlaylist, 0);
							if (saveAfterExpanding) {
								// The status then moves from EXPANDED to SAVING and ends as SAVED
								// or ERROR_SAVING.
								savePlaylist(expandedPlaylist, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				}
		    } else if (ACTION_CANCEL.equals(action)) {
		    	// Nothing to do here - run code in onStartCommand (which is called
		    	// 		before this method) will have set the cancelled flag appropriately
	    	} else if (ACTION_SAVE.equals(action)) {
				// Saves whatever loadedPlaylist holds; if it is null, savePlaylist records
				// ERROR_SAVING.
				final Playlist playlist = loadedPlaylist;
	    		setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
	
		    }
		
		}
    }
    
    
    /**
     * Handles a cancel request at once, before it is queued for the worker thread.
     */
	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	if (intent != null) {	
		    final String action = intent.getAction();
		    // Runs on the main thread while the worker may be inside onHandleIntent, which is why
		    // the flag and the loader and expander fields are volatile.
		    if (ACTION_CANCEL.equals(action)) {
		    	cancelled = true;
		    	if (loader != null) {
		    		// Unlike onDestroy, this marks the loader cancelled even during a save.
		    		loader.state = PlaylistLoader.LoaderState.CANCELLED;	
		    	}
		    	if (expander != null) {
		    		expander.cancel();
		    	}
		    	stopSelf();
		    }
	    }
		// The cancel intent is still passed to super, which queues it like any other and later
		// hands it to the empty cancel branch.
		return (super.onStartCommand(intent, flags, startId));
    }
}
