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

/**
 * An IntentService subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audioplayer_1618972932_0ac111562b_PlaylistManager extends IntentService {

  /**
   * Preferences file shared by readStatus and putStatus. The status is stored there so other
   * components can query it through the static is... methods without a running service instance.
   */
  private static final String PREFERENCES_NAME_BASE = "com.Dorvofen.Allaithpro.Audioplayer_1618972932_0ac111562b.PlaylistManager";

  /**
   * Set from onStartCommand on the main thread and read by onHandleIntent on the worker thread, so
   * it must be volatile to be seen. Nothing resets it, so every later intent this instance handles
   * sees it as true.
   */
  private volatile boolean cancelled;

  /**
   * The playlist currently loaded or being expanded.
   */
  private static Playlist currentPlaylist;

  /**
   * The PlaylistLoader loading or saving a playlist, if any.
   */
  private volatile Playlist.PlaylistLoader loader;

  /**
   * If a playlist is being built from lists of file names, the PlaylistExpander
   * taking care of that operation.
   */
  private volatile Playlist.PlaylistExpander expander;

  /**
   * Current status.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  /**
   * Sends app-local broadcasts.
   */
  private LocalBroadcastManager broadcastManager;

  private static final String ACTION_LOAD = "com.Dorvofen.Allaithpro.Audioplayer_1618972932_0ac111562b.PlaylistManager.action.LOAD";
  private static final String ACTION_EXPAND = "com.Dorvofen.Allaithpro.Audioplayer_1618972932_0ac111562b.PlaylistManager.action.EXPAND";
  private static final String ACTION_SAVE = "com.Dorvofen.Allaithpro.Audioplayer_1618972932_0ac111562b.PlaylistManager.action.SAVE";
  private static final String ACTION_CANCEL = "com.Dorvofen.Allaithpro.Audioplayer_1618972932_0ac111562b.PlaylistManager.action.CANCEL";

  private static final String EXTRA_FILENAME = "com.Dorvofen.Allaithpro.PlaylistManager.extra.FILENAME";
  private static final String EXTRA_PLAYLIST_ID = "com.Dorvofen.Allaithpro.PlaylistManager.extra.PLAYLIST_ID";
  private static final String EXTRA_FILES_RES_ID = "com.Dorvofen.Allaithpro.PlaylistManager.extra.FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID = "com.Dorvofen.Allaithpro.PlaylistManager.extra.TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.Dorvofen.Allaithpro.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID = "com.Dorvofen.Allaithpro.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.Dorvofen.Allaithpro.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  private static final String EXTRA_MAX_AGE_MILLISECS = "com.Dorvofen.Allaithpro.PlaylistManager.extra.MAX_AGE_MILLISECS";
  private static final String EXTRA_STATUS = "com.Dorvofen.Allaithpro.PlaylistManager.extra.STATUS";

  private static final String BROADCAST_ERROR = "com.Dorvofen.Allaithpro.Audioplayer_1618972932_0ac111562b.PlaylistManager.broadcast.ERROR";
  private static final String BROADCAST_PLAYLIST_LOADED = "com.Dorvofen.Allaithpro.Audioplayer_1618972932_0ac111562b.PlaylistManager.broadcast.PLAYLIST_LOADED";
  private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.Dorvofen.Allaithpro.Audioplayer_1618972932_0ac111562b.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  private static final String BROADCAST_PLAYLIST_EXPANDED = "com.Dorvofen.Allaithpro.Audioplayer_1618972932_0ac111562b.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  private static final String BROADCAST_PLAYLIST_SAVED = "com.Dorvofen.Allaithpro.Audioplayer_1618972932_0ac111562b.PlaylistManager.broadcast.PLAYLIST_SAVED";

  private static final String KEY_STATUS = "STATUS";

  /**
   * 24 * 60 * 60 * 1000 = 86,400,000. This is the default maximum age when a LOAD intent carries
   * no EXTRA_MAX_AGE_MILLISECS.
   */
  private static final long MILLISECONDS_PER_DAY = 86400000; // 24 * 60 * 60 * 1000

  public Audioplayer_1618972932_0ac111562b_PlaylistManager() {
    super(Audioplayer_1618972932_0ac111562b_PlaylistManager.class.getSimpleName());
  }

  /**
   * Helper method for creating PlaylistManager LOAD action Intents with the
   * correct data and extras.
   *
   * @param aContext  the Application Context.
   * @param aFilename the playlist file name to load.
   * @return an appropriate Intent.
   */
  static Intent createLoadIntent(Context aContext, String aFilename) {
    Intent intent = new Intent(ACTION_LOAD, null, aContext, Audioplayer_1618972932_0ac111562b_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, aFilename);
    // A value of 0 disables the age cutoff in loadPlaylist, so loads started through this helper
    // never come back STALE.
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }

  /**
   * Load the playlist specified by aFilename.
   *
   * @param aFilename      the name of the playlist file to load.
   * @param aMaxAgeMilliSecs the maximum age (ttl) of the playlist in milliseconds.
   *                       If the playlist is older it is not read.
   * @return the loaded playlist, or null if it was not loaded.
   */
  private Playlist loadPlaylist(String aFilename, long aMaxAgeMilliSecs) {
    Playlist newPlaylist = null;
    // Create a loader to handle the (potentially lengthy) operation of loading the playlist.
    this.loader = new Playlist.PlaylistLoader();
    // Read the playlist only if it is newer than the maximum age specified or if
    // there is no cutoff age.
    if (this.loader != null) {
      try {
        // The time is taken before loading, so the age is measured from when this call began.
        long now = System.currentTimeMillis();
        this.loader.readFile(this, aFilename);

        if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
          long loadedAt = this.loader.timestamp;
          // The age is negative if loadedAt lies after now. That only passes when the cutoff is
          // disabled. Example: a 86,400,000 ms limit with a playlist loaded 90,000,000 ms ago
          // gives STALE.
          long age = now - loadedAt;
          if ((aMaxAgeMilliSecs <= 0L) || ((age >= 0L) && (age <= aMaxAgeMilliSecs))) {
            // The loaded playlist is still current.
            newPlaylist = this.loader.getPlaylist(this);
            this.setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(newPlaylist);
          } else {
            // The loaded playlist is stale (too old).
            this.setStatus(PlaylistStatus.STALE);
          }
        } else if (this.loader.hasFailed()) {
          this.setStatus(PlaylistStatus.ERROR_LOADING);
        }
      } catch (FileNotFoundException e) {
        // A missing file gets its own NOT_FOUND status, separate from other I/O errors. In both
        // cases the method returns null.
        this.setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException e) {
        e.printStackTrace();
        this.setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return newPlaylist;
  }


  /**
   * Returns UNKNOWN when no status has been stored yet. valueOf throws IllegalArgumentException if
   * the stored string is not the name of a PlaylistStatus constant.
   */
  static PlaylistStatus readStatus(ContextWrapper aContext) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;

    SharedPreferences sp = aContext.getSharedPreferences(Audioplayer_1618972932_0ac111562b_PlaylistManager.PREFERENCES_NAME_BASE, MODE_PRIVATE);
    if (sp != null) {
      if (sp.contains(KEY_STATUS)) {
        status = PlaylistStatus.valueOf(sp.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
      }
    }

    return status;
  }

  public static String getPreferencesName() {
    // This appends a dot, so the result is not the exact file name that readStatus and putStatus
    // open.
    return PREFERENCES_NAME_BASE + ".";
  }

  /**
   * Set the current playlist.
   *
   * @param aPlaylist the newly loaded playlist.
   */
  static void setCurrentPlaylist(Playlist aPlaylist) {
    Audioplayer_1618972932_0ac111562b_PlaylistManager.currentPlaylist = aPlaylist;
  }

  /**
   * A null playlist or a null or empty filename ends in ERROR_SAVING plus an error broadcast. The
   * error path is also taken when the save throws IOException.
   */
  private void savePlaylist(Playlist aPlaylist, String aFilename) {
    // Save to a file that has the specified file name.
    if ((aPlaylist != null) && (aFilename != null) && !"".equals(aFilename)) {
      this.setStatus(PlaylistStatus.SAVING);
      // Create a loader to handle the save operation.
      this.loader = new Playlist.PlaylistLoader(aPlaylist);

      if (this.loader == null) {
        return;
      }

      try {
        this.loader.writeFile(this, aFilename);
        this.setStatus(PlaylistStatus.SAVED);
        this.broadcastPlaylistSaved(aFilename);
        // Returning here skips the error status and error broadcast below, so only failures reach
        // them.
        return;
      } catch (IOException e) {
        e.printStackTrace();
      }
    }


    this.setStatus(PlaylistStatus.ERROR_SAVING);
    this.broadcastError(aFilename, null);
  }

  /**
   * The field feeds the EXTRA_STATUS of broadcasts. The preference copy is what the static queries
   * read.
   */
  private void setStatus(PlaylistStatus aStatus) {
    this.status = aStatus;
    this.putStatus(KEY_STATUS, aStatus);
  }

  private void broadcastPlaylistSaved(String aFilename) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_PLAYLIST_SAVED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_FILENAME, aFilename);
    this.broadcastManager.sendBroadcast(intent);
  }

  private void putStatus(String aKey, PlaylistStatus aSetting) {
    SharedPreferences sp = getSharedPreferences(Audioplayer_1618972932_0ac111562b_PlaylistManager.PREFERENCES_NAME_BASE, MODE_PRIVATE);
    if (sp != null) {
      SharedPreferences.Editor spe = sp.edit();
      if (spe != null) {
        spe.putString(aKey, aSetting.name());
        // commit writes synchronously on this worker thread, so the status is stored before any
        // broadcast that follows.
        spe.commit();
      }
    }
  }

  private void broadcastError(String aFilename, String aPlaylistId) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    // Reports the last status set, so callers must call setStatus before broadcastError.
    intent.putExtra(EXTRA_STATUS, status.name());

    if (aFilename != null) {
      intent.putExtra(EXTRA_FILENAME, aFilename);
    }
    if (aPlaylistId != null) {
      intent.putExtra(EXTRA_PLAYLIST_ID, aPlaylistId);
    }
    this.broadcastManager.sendBroadcast(intent);
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  /**
   * Checks whether the currently active playlist is being expanded.
   *
   * @param aContext the Context needed for attempting to read the current status from
   *                 SharedPreferences.
   * @return true if the playlist is being expanded.
   */
  static boolean isExpanding(ContextWrapper aContext) {
    PlaylistStatus settingStatus = readStatus(aContext);
    return settingStatus == PlaylistStatus.EXPANDING;
  }

  /**
   * Checks whether the currently active playlist is being loaded or expanded.
   *
   * @param aContext the Context needed for attempting to read the current status from
   *                 SharedPreferences.
   * @return true if the playlist is being loaded or expanded.
   */
  static boolean isLoadingOrExpanding(ContextWrapper aContext) {
    PlaylistStatus settingStatus = readStatus(aContext);
    return (settingStatus == PlaylistStatus.LOADING) ||
        (settingStatus == PlaylistStatus.EXPANDING);
  }

  /**
   * Checks whether the currently active playlist is being saved or expanded.
   *
   * @param aContext the Context needed for attempting to read the current status from
   *                 SharedPreferences.
   * @return true if the playlist is being saved or expanded.
   */
  static boolean isSavingOrExpanding(ContextWrapper aContext) {
    PlaylistStatus settingStatus = readStatus(aContext);
    return (settingStatus == PlaylistStatus.SAVING) ||
        (settingStatus == PlaylistStatus.EXPANDING);
  }

  @Override
  public void onCreate() {
    super.onCreate();

    // Get a reference to the app-local LocalBroadcastManager singleton.
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // A loader is not marked cancelled while the status is SAVING, so a save in progress is left
    // to finish.
    if ((this.status != PlaylistStatus.SAVING) &&
        (this.loader != null) &&
        (this.loader.isRunning() || this.loader.isPending())) {
      this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }

    if ((this.expander != null) &&
        (this.expander.isRunning() || this.expander.isPending())) {
      this.expander.cancel();
    }

    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent anIntent) {
    // IntentService delivers intents one at a time on its worker thread.
    if (anIntent != null) {
      final String action = anIntent.getAction();

      if (ACTION_LOAD.equals(action)) {
        this.setStatus(PlaylistStatus.LOADING);
        String filename = anIntent.getStringExtra(EXTRA_FILENAME);
        // When the extra is missing, the maximum age defaults to one day.
        long maxLoadAge = anIntent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MILLISECONDS_PER_DAY);

        if ((filename != null) && !"".equals(filename)) {
          Playlist playlist = loadPlaylist(filename, maxLoadAge);
          // Any of these conditions reports CANCELLED_LOADING, even if a playlist was read, and
          // the playlist is then not made current.
          if (this.cancelled ||
              ((this.loader != null) && this.loader.isCancelled()) ||
              ((this.expander != null) && this.expander.isCancelled())) {
            this.setStatus(PlaylistStatus.CANCELLED_LOADING);
            this.broadcastError(filename, null);

          } else {
            if (playlist != null) {
              // Broadcast that a playlist was successfully loaded.
              if (playlist != null) {
                Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_LOADED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                // The static field outlives this service instance and is what getCurrentPlaylist
                // and later EXPAND and SAVE intents use.
                currentPlaylist = playlist;
                intent.putExtra(EXTRA_FILENAME, filename);
                intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                this.broadcastManager.sendBroadcast(intent);
              }
            } else {
              // Broadcast that loading of the playlist failed.
              Intent intent = new Intent();
              intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
              intent.addCategory(Intent.CATEGORY_DEFAULT);
              // Carries the status loadPlaylist left, such as STALE or NOT_FOUND, so receivers can
              // tell why nothing was loaded.
              intent.putExtra(EXTRA_STATUS, status.name());
              intent.putExtra(EXTRA_FILENAME, filename);
              this.broadcastManager.sendBroadcast(intent);
            }
          }
        } else {
          this.setStatus(PlaylistStatus.ERROR_LOADING);
          this.broadcastError(filename, null);
        } // endif(filename != null)
      } else if (ACTION_EXPAND.equals(action)) {
        this.setStatus(PlaylistStatus.EXPANDING);
        // Snapshot of the static field, so the whole expansion works on one playlist.
        Playlist sourcePlaylist = currentPlaylist;
        String sourcePlaylistId = null;
        Playlist expandedPlaylist = null;

        if (sourcePlaylist != null) {
          sourcePlaylistId = sourcePlaylist.id;
        } else {
          // ERROR - A playlist needs to be loaded/set before it can be expanded.
          this.setStatus(PlaylistStatus.ERROR_EXPANDING);
          this.broadcastError(null, null);
          return;
        }

        // Get passed in parameters.
        int filesResourceId = anIntent.getIntExtra(EXTRA_FILES_RES_ID, 0);
        int titlesResourceId = anIntent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
        int descriptionsResourceId = anIntent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
        int trackTypesResourceId = anIntent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

        String filename = anIntent.getStringExtra(EXTRA_FILENAME);
        // A null filename passes this test. If saving is requested, savePlaylist rejects it with
        // ERROR_SAVING.
        boolean saveExpandedPlaylist = !("".equals(filename)) &&
            anIntent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

        if (this.cancelled) {
          this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          this.broadcastError(null, sourcePlaylistId);
          return;
        } else if (sourcePlaylist != null) {
          Resources appResources = this.getResources();
          if (appResources != null) {
            this.expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
            if (this.expander != null) {

              String[] filenames = appResources.getStringArray(filesResourceId);
              String[] titles = appResources.getStringArray(titlesResourceId);
              String[] descriptions = appResources.getStringArray(descriptionsResourceId);
              String[] trackTypes = appResources.getStringArray(trackTypesResourceId);

              // Set playlist headers on expanded Playlist to have the same values as the source playlist.
              this.expander.title = sourcePlaylist.title;
              this.expander.description = sourcePlaylist.description;
              this.expander.artist = sourcePlaylist.artist;
              this.expander.lastModified = sourcePlaylist.lastModified;

              expandedPlaylist = this.expander.addTracks(filenames, titles, descriptions, trackTypes).build();
            }
          }
        }

        if ((this.expander != null) && this.expander.isCancelled()) {
          this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          this.broadcastError(null, sourcePlaylistId);

        } else {
          if (expandedPlaylist == null) {
            this.setStatus(PlaylistStatus.ERROR_EXPANDING);
            this.broadcastError(null, sourcePlaylistId);
          } else {
            this.setStatus(PlaylistStatus.EXPANDED);
            AudioService.onPlaylistExpanded(expandedPlaylist);
            // Broadcast that the playlist build succeeded.
            if (expandedPlaylist != null) {
              Intent intent = new Intent();
              intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
              intent.addCategory(Intent.CATEGORY_DEFAULT);
              // From here on the expanded playlist is current, so a later SAVE writes the expanded
              // version.
              currentPlaylist = expandedPlaylist;
              intent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
              this.broadcastManager.sendBroadcast(intent);
            }

            // Should the playlist be saved?
            if (saveExpandedPlaylist) {
              // Runs after the EXPANDED broadcast, so the stored status moves on to SAVED or
              // ERROR_SAVING.
              this.savePlaylist(expandedPlaylist, filename);
            }
          } // endif (expandedPlaylist == null
        }
      } else if (ACTION_SAVE.equals(action)) {
        // savePlaylist sets SAVING again only when its arguments are valid.
        this.setStatus(PlaylistStatus.SAVING);
        Playlist playlistToSave = currentPlaylist;
        String fileName = anIntent.getStringExtra(EXTRA_FILENAME);

        this.savePlaylist(playlistToSave, fileName);
      } else if (ACTION_CANCEL.equals(action)) {
        // Cancellation is handled in onStartCommand.
      }
    }
  }

  /**
   * Runs on the main thread before the intent is queued. A CANCEL therefore takes effect while a
   * long load or expand is still running on the worker thread.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_CANCEL.equals(action)) {
        this.cancelled = true;
        if (this.loader != null) {
          this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (this.expander != null) {
          this.expander.cancel();
        }
        // super still queues the CANCEL intent, and onHandleIntent treats it as a no-op.
        this.stopSelf();
      }
    }
    return super.onStartCommand(intent, flags, startId);
  }

}
