/*
 * Holds a track's four strings exactly as given, with no checks. The url is what the player, the
 * playlist lookup and the cache all key on.
 */
package com.Dorvofen.Allaithpro;

/**
 * One track of a playlist.
 */
public class AudioItem {
	public final String name;
	public final String url;
	public final String description;
	public final String type;

	public AudioItem(String name, String url, String description, String type)
	{
		this.name = name;
		this.url = url;
		this.description = description;
		this.type = type;
	}
}
