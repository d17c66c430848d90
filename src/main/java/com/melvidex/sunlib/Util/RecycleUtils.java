package com.melvidex.sunlib.Util;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class RecycleUtils
{
	/**
	 * Detaches the backgrounds and images of the view and all its children so their bitmaps can be
	 * freed. The bitmaps are not recycled here: drawables from resources share them with other
	 * screens.
	 */
	public static void recursiveRecycle(View _root)
	{
		if (_root == null) {
			return;
		}
		Drawable bg = _root.getBackground();
		if (bg != null) {
			bg.setCallback(null);
			_root.setBackground(null);
		}
		if (_root instanceof ImageView) {
			((ImageView) _root).setImageDrawable(null);
		}
		if (_root instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) _root;
			for (int i = 0; i < group.getChildCount(); i++) {
				recursiveRecycle(group.getChildAt(i));
			}
		}
	}
}
