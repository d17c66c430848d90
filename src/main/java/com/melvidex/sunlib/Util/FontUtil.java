/*
 * Returns typefaces from the assets fonts folder, caching them in two static slots: the name
 * matching the font_m string resource uses one slot, and every other name shares the second, so
 * the first such font loaded is returned for all later non-matching names.
 */
package com.melvidex.sunlib.Util;

import android.content.Context;
import android.graphics.Typeface;

import com.dalverio.afm.en.R;

public class FontUtil
{
	public static Typeface st_typeFaceM = null;
	public static Typeface st_typeFaceR = null;

	public static Typeface loadFonts(Context ctx, String asset)
	{
		Typeface tf = null;
		if(asset.equals(ctx.getString(R.string.font_m))) {
			if (st_typeFaceM == null) {
				String strFontPath = String.format("fonts/%s", asset);
				
				tf = Typeface.createFromAsset(ctx.getAssets(), strFontPath);
				st_typeFaceM = tf;
			}
			tf = st_typeFaceM;
		} else {
			if (st_typeFaceR == null) {
				String strFontPath = String.format("fonts/%s", asset);
				
				tf = Typeface.createFromAsset(ctx.getAssets(), strFontPath);
				st_typeFaceR = tf;
			}
			tf = st_typeFaceR;
		}
		return tf;
	}
}
