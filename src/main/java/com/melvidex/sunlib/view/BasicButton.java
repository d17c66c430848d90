/*
 * A Button that can switch its typeface at runtime through FontUtil. One constructor is for
 * building it in code and the other is for inflating it from XML layouts.
 */
package com.melvidex.sunlib.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import com.melvidex.sunlib.Util.FontUtil;

public class BasicButton extends Button {
	
	public BasicButton(Context _context) {
		super(_context);
	}
	
	public BasicButton(Context _context, AttributeSet _attrs) {
		super(_context, _attrs);
	}
	
	/**
	 * Sets the typeface loaded from assets/fonts/<_asset>.
	 */
	public void setCustomFont(Context _context, String _asset) {
		setTypeface(FontUtil.loadFonts(_context, _asset));
	}
}
