/*
 * Compile-time constants: RELEASE selects APP_MODE, which is APP_MODE_DEBUG (0) while RELEASE is
 * false, and MARKET picks one of three store identifiers, currently PLAY_STORE.
 */
package com.melvidex.sunlib.Config;

public class Config
{
	public static final boolean RELEASE 		= false;
	public static final int APP_MODE_DEBUG 		= 0;
	public static final int APP_MODE_RELEASE 	= 1;
	public static final int APP_MODE 			= (RELEASE ? APP_MODE_RELEASE : APP_MODE_DEBUG);

	public static final String T_STORE = "t_store";
	public static final String N_STORE = "n_store";
	public static final String PLAY_STORE = "playstore";
	
	public static final String MARKET = PLAY_STORE;
}
