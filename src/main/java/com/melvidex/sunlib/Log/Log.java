package com.melvidex.sunlib.Log;

import com.melvidex.sunlib.Config.Config;

/**
 * Passes messages to android.util.Log only in debug mode (Config.APP_MODE), so a release build
 * logs nothing.
 */
public class Log
{
	private static boolean isDebug()
	{
		return Config.APP_MODE == Config.APP_MODE_DEBUG;
	}

	public static void d(String _tag, String _msg)
	{
		if (isDebug()) {
			android.util.Log.d(_tag, _msg);
		}
	}

	public static void e(String _tag, String _msg)
	{
		if (isDebug()) {
			android.util.Log.e(_tag, _msg);
		}
	}

	public static void i(String _tag, String _msg)
	{
		if (isDebug()) {
			android.util.Log.i(_tag, _msg);
		}
	}

	public static void w(String _tag, String _msg)
	{
		if (isDebug()) {
			android.util.Log.w(_tag, _msg);
		}
	}
}
