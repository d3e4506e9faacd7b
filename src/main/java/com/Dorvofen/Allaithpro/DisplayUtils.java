package com.Dorvofen.Allaithpro;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * Screen measures the grid layout works from.
 */
public final class DisplayUtils {
	/**
	 * The screen's width in portrait: its shorter side, in pixels
	 */
	public static int getReferenceWidth(Context context)
	{
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		return Math.min(metrics.widthPixels, metrics.heightPixels);
	}

	/**
	 * Whether the screen is now wider than its portrait width
	 */
	public static boolean shouldAdjustSpanCount(Context context)
	{
		// True in landscape, where the width exceeds the shorter side. False on a square screen.
		return context.getResources().getDisplayMetrics().widthPixels > getReferenceWidth(context);
	}
}
