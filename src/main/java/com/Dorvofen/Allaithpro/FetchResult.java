package com.Dorvofen.Allaithpro;

/**
 * What a Fetcher fetched: the file's path, null when nothing was fetched.
 */
public class FetchResult {
	/**
	 * Null when the fetch failed; onFetchError has then already been called.
	 */
	public final String path;

	FetchResult(String path)
	{
		this.path = path;
	}
}
