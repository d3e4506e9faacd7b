/*
 * When created, the screen registers its local receiver, binds AudioCacheService and asks the
 * playlist manager to load PLAYLIST_FILE_NAME. NOT_LOADED starts an expand from string-array
 * resources. LOADED and EXPANDED redraw the list from the manager's loaded playlist. A cache ERROR
 * with a message shows it as a toast. Downloads and deletions go out as startService intents,
 * while the cached-state checks and cancels go through the bound service. Track info comes from a
 * Fetcher thread and returns through the static helpers, which read and write this activity's
 * package-private fields.
 */
package com.Dorvofen.Allaithpro;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import java.io.File;
import java.util.Collections;
import java.util.List;

/**
 * The player screen: the tracks of its playlist. A tap plays a track; a long press offers to
 * download it, cancel or delete its download, or show its track info.
 */
public class Audioplayer_1618972933_733bd1ffd2 extends Activity {
	static final String PLAYLIST_FILE_NAME = "Audioplayer_1618972933_733bd1ffd2.playlist";
	static final String CACHE_FILE_NAME = "Audioplayer_1618972933_733bd1ffd2.cache";
	private static final String AUDIO_CACHE_PREFIX = "com.Dorvofen.Allaithpro.AudioCache.";
	private static final String EXTRA_FROM_URI = "com.Dorvofen.Allaithpro.extra.FROM_URI";
	static final int DIALOG_TRACK_INFO = 2;
	/**
	 * Ids passed to showDialog. onCreateDialog builds each dialog once, and the framework reuses
	 * it on later calls.
	 */
	static final int DIALOG_FETCHING = 3;

	// The track info that its dialog shows, and the message of the last failed fetch
	String name = "";
	String artist = "";
	String album = "";
	String year = "";
	String lyrics = "";
	String url = "";
	boolean hasTrackInfo;
	String errorMessage;

	/**
	 * showPlaylist fills this list and the adapter from the same tracks, so a row position is
	 * always an index into it. It stays empty until a playlist is shown.
	 */
	private List<AudioItem> tracks = Collections.emptyList();
	private ArrayAdapter<String> adapter;
	private AlertDialog infoDialog;
	/**
	 * Null until the binding connects and again after it drops. play and onTrackAction check it:
	 * without it, a tap plays from the URL and a cancel does nothing.
	 */
	private AudioCacheService cacheService;

	private final ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		@SuppressWarnings("unchecked")
		public void onServiceConnected(ComponentName componentName, IBinder binder)
		{
			cacheService = ((ServiceBinder<AudioCacheService>) binder).getService();
			cacheService.switchToFile(CACHE_FILE_NAME);
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName)
		{
			cacheService = null;
		}
	};

	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (Audioplayer_1618972933_733bd1ffd2_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED.equals(action))
			{
				expandPlaylist();
			}
			else if ((AUDIO_CACHE_PREFIX + "broadcast.ERROR").equals(action))
			{
				String message = intent.getStringExtra("com.Dorvofen.Allaithpro.extra.ERROR_MESSAGE");
				// A missing or empty message shows no toast.
				if (message != null && message.length() > 0)
				{
					Toast.makeText(Audioplayer_1618972933_733bd1ffd2.this, message, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				// LOADED and EXPANDED both land here. The manager's playlist may be null, and
				// showPlaylist then shows no rows.
				showPlaylist(Audioplayer_1618972933_733bd1ffd2_PlaylistManager.getLoadedPlaylist());
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
		ListView list = new ListView(this);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				play(tracks.get(position));
			}
		});
		list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
			{
				final AudioItem track = tracks.get(position);
				new AlertDialog.Builder(Audioplayer_1618972933_733bd1ffd2.this).setTitle(track.name).setItems(R.array.track_actions, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// which is the index of the chosen entry in R.array.track_actions.
						// onTrackAction maps indexes 0 to 3 to download, cancel, delete and info.
						onTrackAction(track, which);
					}
				}).show();
				// Returning true consumes the long press, so no tap follows it.
				return true;
			}
		});
		setContentView(list);

		IntentFilter filter = new IntentFilter(Audioplayer_1618972933_733bd1ffd2_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
		filter.addAction(Audioplayer_1618972933_733bd1ffd2_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
		filter.addAction(Audioplayer_1618972933_733bd1ffd2_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
		filter.addAction(AUDIO_CACHE_PREFIX + "broadcast.ERROR");
		// A filter matches only when it lists every category of the intent, and broadcasts from
		// this app's services add CATEGORY_DEFAULT.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);
		bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		// The load request goes out only after the receiver is registered, so its reply broadcast
		// cannot be missed.
		startService(Audioplayer_1618972933_733bd1ffd2_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE_NAME));
	}

	@Override
	protected void onDestroy()
	{
		LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
		unbindService(cacheConnection);
		super.onDestroy();
	}

	/**
	 * With no saved playlist, builds it from the app's resources and saves it for the next start
	 */
	private void expandPlaylist()
	{
		// A new Playlist, built from this class's simple name and the app name, is set as loaded
		// before the expand request goes out.
		Audioplayer_1618972933_733bd1ffd2_PlaylistManager.setLoadedPlaylist(new Playlist(getClass().getSimpleName(), getString(R.string.app_name)));
		Intent intent = new Intent(Audioplayer_1618972933_733bd1ffd2_PlaylistManager.ACTION_EXPAND, null, this, Audioplayer_1618972933_733bd1ffd2_PlaylistManager.class);
		intent.putExtra(Audioplayer_1618972933_733bd1ffd2_PlaylistManager.EXTRA_FILES_RES_ID, R.array.playlist_files);
		intent.putExtra(Audioplayer_1618972933_733bd1ffd2_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.playlist_titles);
		intent.putExtra(Audioplayer_1618972933_733bd1ffd2_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.playlist_descriptions);
		intent.putExtra(Audioplayer_1618972933_733bd1ffd2_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.playlist_track_types);
		intent.putExtra(Audioplayer_1618972933_733bd1ffd2_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILE_NAME);
		intent.putExtra(Audioplayer_1618972933_733bd1ffd2_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
		startService(intent);
	}

	private void showPlaylist(Playlist playlist)
	{
		// A null playlist clears the rows instead of leaving the old ones shown.
		tracks = (playlist != null ? playlist.tracks : Collections.<AudioItem>emptyList());
		adapter.clear();
		for (AudioItem track : tracks)
		{
			adapter.add(track.name);
		}
	}

	/**
	 * Plays the track through AudioService, from its cached file when it has one
	 */
	private void play(AudioItem track)
	{
		Intent intent = new Intent(AudioService.ACTION_PLAY, null, this, AudioService.class);
		intent.putExtra(AudioService.EXTRA_URL, track.url);
		// The cache is keyed by track URL, the same value that onTrackAction sends as FROM_URI for
		// downloads and deletions.
		if (cacheService != null && cacheService.isItemCached(track.url))
		{
			intent.putExtra(AudioService.EXTRA_FILE_PATH, cacheService.getItemPath(track.url));
		}
		startService(intent);
	}

	/**
	 * @param action the index of the chosen entry of R.array.track_actions
	 */
	private void onTrackAction(AudioItem track, int action)
	{
		if (action == 0)
		{
			// Downloads and deletions go through startService, so they work even while the binding
			// is not connected.
			startService(new Intent(AUDIO_CACHE_PREFIX + "action.DOWNLOAD", null, this, AudioCacheService.class).putExtra(EXTRA_FROM_URI, track.url));
		}
		else if (action == 1 && cacheService != null)
		{
			cacheService.cancelDownload(track.url);
		}
		else if (action == 2)
		{
			startService(new Intent(AUDIO_CACHE_PREFIX + "action.DELETE", null, this, AudioCacheService.class).putExtra(EXTRA_FROM_URI, track.url));
		}
		else if (action == 3)
		{
			showDialog(DIALOG_FETCHING);
			// Every fetch writes to the same track_info file in the cache directory, so each fetch
			// overwrites the previous one.
			new Fetcher(track.url, new File(getCacheDir(), "track_info"), new Audioplayer_1618972933_733bd1ffd2_FetchListener(this, track)).start();
		}
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		if (id == DIALOG_FETCHING)
		{
			ProgressDialog dialog = new ProgressDialog(this);
			dialog.setMessage(getString(R.string.getting_track_info));
			return dialog;
		}
		if (id == DIALOG_TRACK_INFO)
		{
			// The message is set to an empty string at creation, because an AlertDialog built
			// without a message has no message view for later setMessage calls to change.
			infoDialog = new AlertDialog.Builder(this).setTitle(R.string.track_info).setMessage("").setPositiveButton(android.R.string.ok, null).create();
			// Fills the message from the current fields right away, since the fields may have been
			// set before the dialog existed.
			updateDisplay(this);
			return infoDialog;
		}
		return super.onCreateDialog(id);
	}

	/**
	 * Runs on the fetch thread: shows, on the UI thread, the fetched file's track info, or what
	 * there is of it, or that none could be got
	 */
	static void handleFetchComplete(final Audioplayer_1618972933_733bd1ffd2 activity, AudioItem audioItem, FetchResult fetchResult)
	{
		// A null path means the Fetcher fetched nothing.
		if (fetchResult.path == null)
		{
			activity.runOnUiThread(new Audioplayer_1618972933_733bd1ffd2_ShowTrackInfoError(activity));
			return;
		}
		// TrackInfo.read runs here on the fetch thread, so the file is parsed off the UI thread. A
		// null result is shown as blank info for the track.
		final TrackInfo trackInfo = TrackInfo.read(fetchResult.path);
		if (trackInfo == null)
		{
			activity.runOnUiThread(new Audioplayer_1618972933_733bd1ffd2_ShowBlankTrackInfo(activity, audioItem));
			return;
		}
		final TrackInfoListener listener = new Audioplayer_1618972933_733bd1ffd2_TrackInfoListener(activity, audioItem);
		// Only the listener call is posted to the UI thread, where it may touch the dialog.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run()
			{
				listener.onTrackInfoLoaded(trackInfo);
			}
		});
	}

	/**
	 * errorMessage is left unchanged.
	 */
	static void clearPreviousState(Audioplayer_1618972933_733bd1ffd2 activity)
	{
		activity.name = "";
		activity.artist = "";
		activity.album = "";
		activity.year = "";
		activity.lyrics = "";
		activity.url = "";
		activity.hasTrackInfo = false;
	}

	static void updateDisplay(Audioplayer_1618972933_733bd1ffd2 activity)
	{
		// Before the info dialog exists there is nothing to update, and onCreateDialog fills the
		// message when it builds the dialog.
		if (activity.infoDialog != null)
		{
			activity.infoDialog.setMessage(activity.getString(R.string.track_info_text, activity.name, activity.artist, activity.album, activity.year, activity.url));
		}
	}

	static void stopPlayback(Audioplayer_1618972933_733bd1ffd2 activity)
	{
		// AudioService handles STOP by releasing its player only; the service itself keeps
		// running.
		activity.startService(new Intent(AudioService.ACTION_STOP, null, activity, AudioService.class));
	}
}
