/*
 * An EditText with only the XML constructor, so it can be inflated from layouts but not built from
 * a Context alone.
 */
package com.melvidex.sunlib.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

public class BasicEditText extends EditText {
	
	public BasicEditText(Context _context, AttributeSet _attrs) {
		super(_context, _attrs);
	}
}
