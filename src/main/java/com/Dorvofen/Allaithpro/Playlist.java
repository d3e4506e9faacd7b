/*
 * Holds a playlist's header fields and its tracks, plus two helpers that produce one.
 * PlaylistLoader writes a playlist to an app-private file as a fixed sequence of DataOutputStream
 * fields and reads the same sequence back, so the write order and the read order must change
 * together. PlaylistExpander builds a playlist by pairing four parallel string arrays index by
 * index. Both helpers report progress through a volatile LoaderState that another thread may set
 * to CANCELLED, and each checks it once per track.
 */
package com.Dorvofen.Allaithpro;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its header and its tracks. PlaylistLoader reads and writes it in the app's private
 * files; PlaylistExpander builds it from lists of file names, titles, descriptions and types.
 */
public class Playlist {
	public final String id;
	public String title;
	public String description;
	public String category;
	public String artist;
	public long lastModified;
	/**
	 * Never reassigned; callers add to and read from this list directly, and both helpers fill it
	 * in track order.
	 */
	public final List<AudioItem> tracks = new ArrayList<>();

	public Playlist(String id, String title)
	{
		this.id = id;
		this.title = title;
	}

	public static class PlaylistLoader {
		public enum LoaderState {
			PENDING, RUNNING, DONE, FAILED, CANCELLED
		}

		/**
		 * Set to CANCELLED from another thread to stop a read in progress
		 */
		public volatile LoaderState state = LoaderState.PENDING;
		/**
		 * When the playlist file was saved
		 */
		public long timestamp;
		/**
		 * Stays null after the no-argument constructor until a read completes. readFile replaces
		 * it only after every track is read, so a failed or cancelled read leaves the earlier
		 * playlist in place.
		 */
		private Playlist playlist;

		public PlaylistLoader()
		{
		}

		public PlaylistLoader(Playlist playlist)
		{
			this.playlist = playlist;
		}

		/**
		 * @throws java.io.FileNotFoundException when there is no such file
		 */
		public void readFile(Context context, String fileName) throws IOException
		{
			state = LoaderState.RUNNING;
			// try-with-resources closes the stream on every path: success, the cancellation
			// return, and failure.
			try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(fileName))))
			{
				// The save time comes first in the file. It is kept in a local and copied to
				// timestamp only after the whole file has been read.
				long savedAt = in.readLong();
				// Java evaluates arguments left to right, so id is read before title, matching
				// writeFile's order.
				Playlist read = new Playlist(readString(in), readString(in));
				read.description = readString(in);
				read.category = readString(in);
				read.artist = readString(in);
				read.lastModified = in.readLong();
				// This is the count writeFile stored. A value of zero or less gives a playlist
				// with no tracks.
				for (int count = in.readInt(); count > 0; count--)
				{
					// Checked before each track, so a cancel takes effect between tracks.
					// Returning here leaves playlist, timestamp and the CANCELLED state untouched.
					if (isCancelled())
					{
						return;
					}
					// Reads the four strings in the order writeFile writes name, url, description
					// and type, and passes them to AudioItem in that order.
					read.tracks.add(new AudioItem(readString(in), readString(in), readString(in), readString(in)));
				}
				timestamp = savedAt;
				playlist = read;
				state = LoaderState.DONE;
			}
			catch (IOException ex)
			{
				// A truncated file ends in an EOFException, which also lands here. The state
				// becomes FAILED and the exception goes back to the caller.
				state = LoaderState.FAILED;
				throw ex;
			}
		}

		/**
		 * Writes the playlist to the app's private file, stamped with the time of saving
		 */
		public void writeFile(Context context, String fileName) throws IOException
		{
			state = LoaderState.RUNNING;
			try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(fileName, Context.MODE_PRIVATE))))
			{
				// This one stamp is both written to the file and kept in timestamp, so after a
				// successful write it equals what readFile would later report.
				timestamp = System.currentTimeMillis();
				out.writeLong(timestamp);
				writeString(out, playlist.id);
				writeString(out, playlist.title);
				writeString(out, playlist.description);
				writeString(out, playlist.category);
				writeString(out, playlist.artist);
				out.writeLong(playlist.lastModified);
				// The count comes before the tracks so readFile knows how many groups of four
				// strings follow.
				out.writeInt(playlist.tracks.size());
				for (AudioItem track : playlist.tracks)
				{
					writeString(out, track.name);
					writeString(out, track.url);
					writeString(out, track.description);
					writeString(out, track.type);
				}
				state = LoaderState.DONE;
			}
			catch (IOException ex)
			{
				state = LoaderState.FAILED;
				throw ex;
			}
		}

		/**
		 * The context is not used. The result is the playlist given to the constructor or the one
		 * from the last completed read.
		 */
		public Playlist getPlaylist(Context context)
		{
			return playlist;
		}

		public boolean isPending()
		{
			return state == LoaderState.PENDING;
		}

		public boolean isRunning()
		{
			return state == LoaderState.RUNNING;
		}

		public boolean hasFailed()
		{
			return state == LoaderState.FAILED;
		}

		public boolean isCancelled()
		{
			return state == LoaderState.CANCELLED;
		}

		private static void writeString(DataOutputStream out, String value) throws IOException
		{
			// A presence flag comes before each string so that null fields survive a round trip.
			// writeUTF cannot write null, and it rejects strings over 65535 encoded bytes with an
			// IOException, which marks the write FAILED.
			out.writeBoolean(value != null);
			if (value != null)
			{
				out.writeUTF(value);
			}
		}

		private static String readString(DataInputStream in) throws IOException
		{
			// Mirrors writeString: a false flag means null, and no string bytes follow it.
			return in.readBoolean() ? in.readUTF() : null;
		}
	}

	public static class PlaylistExpander {
		private final String id;
		public String title;
		public String description;
		public String category;
		public String artist;
		public long lastModified;
		private String[] files;
		private String[] titles;
		private String[] descriptions;
		private String[] types;
		/**
		 * Uses the same LoaderState as PlaylistLoader. It is volatile so a cancel from another
		 * thread is seen inside build's loop.
		 */
		private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;

		public PlaylistExpander(String id, String title)
		{
			this.id = id;
			this.title = title;
		}

		/**
		 * Keeps references to the given arrays rather than copies, so changes made to them before
		 * build show up in the result. Returns this for chaining.
		 */
		public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types)
		{
			this.files = files;
			this.titles = titles;
			this.descriptions = descriptions;
			this.types = types;
			return this;
		}

		/**
		 * @return the playlist of the given tracks, or null when cancelled or when the four lists
		 * are not of one length
		 */
		public Playlist build()
		{
			// A cancel made before build starts wins: the state stays CANCELLED and no playlist is
			// made.
			if (isCancelled())
			{
				return null;
			}
			state = PlaylistLoader.LoaderState.RUNNING;
			// Every array must be present and as long as files. For example, three files with two
			// types sets FAILED and returns null.
			if (files == null || titles == null || descriptions == null || types == null
					|| titles.length != files.length || descriptions.length != files.length || types.length != files.length)
			{
				state = PlaylistLoader.LoaderState.FAILED;
				return null;
			}
			Playlist playlist = new Playlist(id, title);
			playlist.description = description;
			playlist.category = category;
			playlist.artist = artist;
			playlist.lastModified = lastModified;
			// Track i pairs titles[i], files[i], descriptions[i] and types[i]. With empty arrays
			// the playlist has no tracks and the state still becomes DONE.
			for (int i = 0; i < files.length; i++)
			{
				// If cancelled midway, the partly filled playlist is dropped and null is returned.
				if (isCancelled())
				{
					return null;
				}
				playlist.tracks.add(new AudioItem(titles[i], files[i], descriptions[i], types[i]));
			}
			state = PlaylistLoader.LoaderState.DONE;
			return playlist;
		}

		public void cancel()
		{
			state = PlaylistLoader.LoaderState.CANCELLED;
		}

		public boolean isCancelled()
		{
			return state == PlaylistLoader.LoaderState.CANCELLED;
		}

		public boolean isPending()
		{
			return state == PlaylistLoader.LoaderState.PENDING;
		}

		public boolean isRunning()
		{
			return state == PlaylistLoader.LoaderState.RUNNING;
		}
	}
}
