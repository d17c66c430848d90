/*
 * Reads the context's display metrics: screen size in pixels and conversion from dp to pixels.
 */
package com.melvidex.sunlib.Util;

import android.content.Context;

public class Util
{
	public static int getScreenWidth(Context _context)
	{
		return _context.getResources().getDisplayMetrics().widthPixels;
	}

	public static int getScreenHeight(Context _context)
	{
		return _context.getResources().getDisplayMetrics().heightPixels;
	}

	public static int convertDpToPixel(int _dp, Context _context)
	{
		// The cast truncates, so 3 dp at density 1.5 gives 4.5 and then 4.
		return (int) (_dp * _context.getResources().getDisplayMetrics().density);
	}
}
