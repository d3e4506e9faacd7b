/*
 * Runs playlist load, expand and save requests on the IntentService worker thread, one intent at a
 * time, and reports each outcome through app-local broadcasts. Every step records a PlaylistStatus
 * both in the instance and in private SharedPreferences, so the static isLoading, isSaving and
 * isExpanding helpers can check progress from any component without a reference to the service. A
 * load reads a file through a PlaylistLoader and publishes the result as the static current
 * playlist. An expand takes that current playlist, appends tracks from four string-array resources
 * and replaces it, and a save writes the current playlist to a file. Cancel intents are
 * intercepted in onStartCommand on the main thread, so they take effect while a queued or running
 * job is still in progress.
 */
package com.Dorvofen.Allaithpro;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1618972930_b81b204d00_PlaylistManager
extends IntentService
{
	/**
	 * Written on the worker thread and read from onStartCommand and onDestroy on the main thread,
	 * hence volatile; a save also stores its writer here, which is why onDestroy checks for SAVING
	 * before cancelling it.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Static, so the playlist outlives each service instance (an IntentService stops itself when
	 * its queue empties) and is shared with the static accessors; a load or expand replaces it,
	 * and a save reads it.
	 */
	private static Playlist currentPlaylist;
	/**
	 * In-memory copy of the last status passed to setStatus; the broadcasts read it to report why
	 * a step ended.
	 */
	private volatile PlaylistStatus status;
	private LocalBroadcastManager broadcaster;
	/**
	 * Set only by a cancel intent and never reset in this instance, so once set, every later load
	 * or expand handled by the same instance ends as cancelled.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Builds a load intent with a max age of 0, which makes loadPlaylist skip its staleness test
	 * and accept a saved file of any age.
	 */
	static Intent createLoadIntent(final Context ctxt, final String filename) {
	    final Intent intentToLaunch =
	        new Intent(ACTION_LOAD, null, ctxt, Audioplayer_1618972930_b81b204d00_PlaylistManager.class);
	    intentToLaunch.putExtra(EXTRA_FILENAME, filename);
	    intentToLaunch.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
	    return intentToLaunch;
	}
	
	/**
	 * Falls back to UNKNOWN when nothing has been stored yet; the stored string must be a
	 * PlaylistStatus constant name, as saveStatus writes it, or valueOf throws
	 * IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(final ContextWrapper ctxtWrp) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs =
		    ctxtWrp.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if ((null != prefs) && prefs.contains(KEY_STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	/**
	 * Lets receivers build filters for the broadcast actions, which all start with this prefix.
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	/**
	 * The name given to super names the worker thread; status starts as UNKNOWN in memory only and
	 * is not written to preferences until setStatus runs.
	 */
	public Audioplayer_1618972930_b81b204d00_PlaylistManager()
	{
	    super(Audioplayer_1618972930_b81b204d00_PlaylistManager.class.getSimpleName());
	    status = PlaylistStatus.UNKNOWN;
	}
	
	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * These helpers read the persisted status, not the instance field, so they reflect the last
	 * status written by any instance.
	 */
	static boolean isExpanding(final ContextWrapper ctxtWrp) {
        return (readStatus(ctxtWrp) == PlaylistStatus.EXPANDING);
    }
	
	/**
	 * EXPANDING counts as loading and also as saving (see isSaving), so while an expand runs both
	 * report true.
	 */
	static boolean isLoading(final ContextWrapper ctxtWrp) {
        final PlaylistStatus status = readStatus(ctxtWrp);
        return ((status == PlaylistStatus.LOADING)
                || (status == PlaylistStatus.EXPANDING));
    }
	
	static boolean isSaving(final ContextWrapper ctxtWrp) {
        final PlaylistStatus status = readStatus(ctxtWrp);
        return ((status == PlaylistStatus.SAVING)
                || (status == PlaylistStatus.EXPANDING));
    }
	
	/**
	 * Receivers tell the kind of failure from the status extra, which carries the status set just
	 * before the call; filename and playlist id are added only when known, so a receiver must
	 * allow either to be missing.
	 */
	private void broadcastError(
			final String filename,
			final String playlistId) {
		// Send status information to interested receivers
		final Intent intent = new Intent();
		intent.setAction(ACTION_PREFIX + "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, this.status.name());
		if (null != filename) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (null != playlistId) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
        this.broadcaster.sendBroadcast(intent);
	}
	
	private void broadcastPlaylistSaved(final String filename) {
		// Send status information to interested receivers
        final Intent intent = new Intent();
        intent.setAction(ACTION_PREFIX
                + "broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
	}
	/**
	 * Must precede every broadcast that reports this.status, because the broadcasts read the field
	 * rather than taking a status argument.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		saveStatus(KEY_STATUS, this.status);
	}
	/**
	 * commit() writes synchronously on the calling thread, so the status is in preferences before
	 * any broadcast that follows it goes out.
	 */
	private void saveStatus(final String key, final PlaylistStatus value) {
        final SharedPreferences prefs =
            getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (null != prefs) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (null != editor) {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }
	/**
	 * Rejects a null playlist or a null or empty filename with ERROR_SAVING and an error
	 * broadcast. Otherwise it wraps the playlist in a new PlaylistLoader, kept in the shared
	 * loader field, and writes it, ending in SAVED plus PLAYLIST_SAVED, or in ERROR_SAVING plus an
	 * error broadcast on IOException.
	 */
	private void savePlaylist(final Playlist playlist, String filename) {
		if ((null == playlist) || (null == filename) || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		} else {
			setStatus(PlaylistStatus.SAVING);
		}
		
		loader = new Playlist.PlaylistLoader(playlist);
		if ((null == loader) || (null == playlist)) {
			return;
		}

		try {
			// save the given playlist
			loader.writeFile(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		} catch (final IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * Returns the playlist only when the file was read without cancellation or failure and is
	 * fresh enough; otherwise it returns null and leaves the reason in the status. A cancelled
	 * read sets no status here, so the status stays LOADING until onHandleIntent marks it
	 * CANCELLED_LOADING.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (null == loader) {
            return playlist;
        }
        
        try {
            // try to load saved playlist
            final long now = System.currentTimeMillis();
            loader.readFile(this, filename);
            if (loader.isCancelled() || loader.hasFailed()) {
                // cancelled or failed while reading: nothing is returned
                if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return playlist;
            }
            // Example: maxAgeMillis 86400000 (24 hours) and a file stamped 90000000 ms before now
            // give age 90000000 > 86400000, so STALE and null. A timestamp later than now gives a
            // negative age and is also STALE. maxAgeMillis 0 skips both tests, and the playlist is
            // always taken.
            final long age = now - loader.timestamp;
            if ((maxAgeMillis > 0)
                && ((age < 0) || (age > maxAgeMillis))) {
                setStatus(PlaylistStatus.STALE);
            } else {
                playlist = loader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService is told before the PLAYLIST_LOADED broadcast, which onHandleIntent
                // sends afterwards.
                AudioService.onPlaylistLoaded(playlist);
            }
        } catch (final FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (final IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }
	
	@Override
    public void onCreate() {
        super.onCreate();
        // Local broadcasts are delivered only within this app's process.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }
	
	@Override
    public int onStartCommand(
        final Intent intent,
        final int flags,
        final int startId) {
        if (null != intent) {
            final String action = intent.getAction();
            // onStartCommand runs on the main thread while onHandleIntent may be busy with an
            // earlier intent, so a cancel is handled here at once instead of waiting in the queue.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (null != loader) {
                	loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (null != expander) {
                	expander.cancel();
                }
                this.stopSelf();
            }
        }
        // The cancel intent is still queued by super; onHandleIntent later passes over it.
        return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (null != intent) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is written before the filename check, so an invalid request briefly
				// passes through LOADING before ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// When the extra is absent, the default is 86400000 ms, which is 24 hours; intents
				// from createLoadIntent carry 0 and so skip the age test.
				final long maxAgeMillisecs = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS,
						86400000L);
				if ((null == filename) || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
				// Cancellation is checked after loading, so a cancel overrides any result, even a
				// fresh playlist that was already passed to AudioService.
				if (cancelled
		        	|| ((null != loader) && loader.isCancelled())
		        	|| ((null != expander) && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
		        	return;
				}
				// The NOT_LOADED broadcast carries the status left by loadPlaylist, which lets
				// receivers tell STALE, NOT_FOUND and ERROR_LOADING apart.
				if (null == playlist) {
					// Send status information to interested receivers
					final Intent intentUnable = new Intent();
					intentUnable.setAction(ACTION_PREFIX
							 + "broadcast.PLAYLIST_NOT_LOADED");
					intentUnable.addCategory(Intent.CATEGORY_DEFAULT);
					intentUnable.putExtra(EXTRA_STATUS, this.status.name());
					intentUnable.putExtra(EXTRA_FILENAME, filename);
					this.broadcaster.sendBroadcast(intentUnable);
				} else {
					if (null != playlist) {
						// Send status information to interested receivers
						final Intent intentLoaded = new Intent();
						intentLoaded.setAction(ACTION_PREFIX
								 + "broadcast.PLAYLIST_LOADED");
						intentLoaded.addCategory(Intent.CATEGORY_DEFAULT);
						// The current playlist is replaced before the broadcast goes out, so
						// receivers that call getCurrentPlaylist see the new one.
						setCurrentPlaylist(playlist);
						intentLoaded.putExtra(EXTRA_FILENAME, filename);
						intentLoaded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						this.broadcaster.sendBroadcast(intentLoaded);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expanding works on whatever the last load or expand stored; with no current
				// playlist it fails at once with ERROR_EXPANDING.
				final Playlist playlist = getCurrentPlaylist();
				if (null == playlist) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				final String playlistId = playlist.id;
				// Missing resource-id extras default to 0, which getStringArray rejects with
				// Resources.NotFoundException, so callers must pass all four ids.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descrsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes the empty-string test, so with the flag set savePlaylist
				// is still called and ends in ERROR_SAVING; an empty filename turns saving off.
				final boolean saveAfterExpanding =
					!"".equals(filename)
					&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
							false);
				Playlist expandedPlaylist = null;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				} else if (null != playlist) {
					final Resources r = this.getResources();
					if (null != r) {
						// The expander is seeded with the current playlist's id and title and its
						// metadata fields are copied over; addTracks takes the four arrays, and
						// build yields the new playlist.
						expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
						if (null != expander) {
							final String[] files = r.getStringArray(filesResId);
							final String[] titles = r.getStringArray(titlesResId);
							final String[] descrs = r.getStringArray(descrsResId);
							final String[] types = r.getStringArray(typesResId);
							expander.description = playlist.description;
							expander.category = playlist.category;
							expander.artist = playlist.artist;
							expander.lastModified = playlist.lastModified;
							expandedPlaylist = expander.addTracks(
									files,
									titles,
									descrs,
									types)
									.build();
						}
					}
				}
				// The expander may have been cancelled from the main thread during addTracks; this
				// check comes before any result is published.
				if (null != expander) {
					// if being cancelled
					if (expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
				}
				
				// As on load, AudioService hears of the expanded playlist and the current playlist
				// is replaced before the broadcast goes out.
				if (null != expandedPlaylist) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(expandedPlaylist);
					if (null != expandedPlaylist) {
						// Send status information to interested receivers
						final Intent intentExpanded = new Intent();
						intentExpanded.setAction(ACTION_PREFIX
								 + "broadcast.PLAYLIST_EXPANDED");
						intentExpanded.addCategory(Intent.CATEGORY_DEFAULT);
						setCurrentPlaylist(expandedPlaylist);
						intentExpanded.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						this.broadcaster.sendBroadcast(intentExpanded);
					}
					// Saving runs on the same worker thread after the EXPANDED broadcast, so the
					// status moves on to SAVING and then to SAVED or ERROR_SAVING.
					if (saveAfterExpanding) {
						savePlaylist(expandedPlaylist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// SAVING is set here and again inside savePlaylist, which may replace it with
				// ERROR_SAVING when no playlist is current or the filename is missing.
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(getCurrentPlaylist(), filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// handled in onStartCommand()
			}
		}
	}

    @Override
	public void onDestroy() {
    	// The loader is marked cancelled only when it is pending or running and no save is in
    	// progress; a running expander is always cancelled.
    	if (status != PlaylistStatus.SAVING) { // a running save is not interrupted
	    	if (null != loader) {
		        if (loader.isPending() || loader.isRunning()) {
		        	loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		        }
	    	}
    	}
		if (null != expander) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
        super.onDestroy();
	}
    
    /**
     * Extra keys for the intents this service receives and the broadcasts it sends.
     */
    static final String EXTRA_MAX_AGE_MILLISECS = "com.Dorvofen.Allaithpro.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.Dorvofen.Allaithpro.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.Dorvofen.Allaithpro.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.Dorvofen.Allaithpro.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.Dorvofen.Allaithpro.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_FILES_RES_ID = "com.Dorvofen.Allaithpro.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_FILENAME = "com.Dorvofen.Allaithpro.PlaylistManager.extra.FILENAME";
    static final String EXTRA_PLAYLIST_ID = "com.Dorvofen.Allaithpro.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_STATUS = "com.Dorvofen.Allaithpro.PlaylistManager.extra.STATUS";
    /**
     * Shared prefix of the incoming actions and of the broadcast actions, which append
     * broadcast.ERROR, broadcast.PLAYLIST_LOADED, broadcast.PLAYLIST_NOT_LOADED,
     * broadcast.PLAYLIST_EXPANDED or broadcast.PLAYLIST_SAVED.
     */
    static final String ACTION_PREFIX = "com.Dorvofen.Allaithpro.Audioplayer_1618972930_b81b204d00.PlaylistManager.";
    static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
    /**
     * Preferences file and key that hold the persisted status read by readStatus.
     */
    static final String PREFS_NAME = "com.Dorvofen.Allaithpro.Audioplayer_1618972930_b81b204d00.PlaylistManager";
    static final String KEY_STATUS = "STATUS";
}
