/*
 * Builds alert dialogs in the Holo dialog theme; each shorter showAlert overload fills in defaults
 * and ends in the nine-argument one: title from alert_title, buttons alert_ok and alert_cancel,
 * cancelable true, and message not centred. The OK button is always shown, while a cancel button
 * appears only when a cancel action is given.
 */
package com.melvidex.sunlib.Util;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.TextView;

import com.dalverio.afm.en.R;

public class PopupUtil
{
	private static Dialog alert;

	/**
	 * Dims the area behind the dialog by dim, where 0 leaves it undimmed and 1 makes it fully
	 * dark, per WindowManager.LayoutParams.
	 */
	public static void setDimBehind(Dialog dialog, float dim)
	{
		WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
		lp.dimAmount = dim;
		dialog.getWindow().setAttributes(lp);
		dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
	}

	public static void showAlert(Context context, String info, final Runnable ok_runnable, final Runnable cancel_runnable, 
			int positive, int negative)
	{
		showAlert(context, info, ok_runnable, cancel_runnable, positive, negative, true);
	}
	
	public static void showAlert(Context context, String info, final Runnable ok_runnable, final Runnable cancel_runnable, 
			int positive, int negative, boolean cancelable)
	{
		showAlert(context, context.getString(R.string.alert_title), info, ok_runnable, cancel_runnable, positive, negative, cancelable, false);
	}
	
	@SuppressLint("InlinedApi")
	public static void showAlert(Context context, String title, String info, final Runnable ok_runnable, final Runnable cancel_runnable, 
			int positive, int negative, boolean cancelable, boolean alignMessageCenter)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(context, android.R.style.Theme_Holo_Dialog));
		// A null or empty title or message is left out, so the dialog can show buttons alone.
		if (title != null && !title.isEmpty()) {
			builder.setTitle(title);
		}
		if (info != null && !info.isEmpty()) {
			builder.setMessage(info);
		}
				
		final Runnable _ok_runnable 	= ok_runnable;
		final Runnable _cancel_runnable = cancel_runnable;
		
		builder = builder.setCancelable(cancelable);
		builder = builder.setPositiveButton(positive, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				if (_ok_runnable != null) {
					_ok_runnable.run();
				}
			}
		});
		if (cancel_runnable != null) {
			builder = builder.setNegativeButton(negative, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					if (_cancel_runnable != null) {
						_cancel_runnable.run();
					} 
				}
			});
		}
		
		// show() creates the dialog's views, so the key listener and the message view lookup below
		// must come after it.
		AlertDialog dialog = builder.show();
		dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			
			@Override
			public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
				// Checking ACTION_UP runs the action once per press instead of also on key down;
				// returning false keeps the default back handling, which dismisses the dialog only
				// when it is cancelable.
				if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
					// Back key: run the cancel action, or the ok action if there is none
					if (_cancel_runnable != null) {
						_cancel_runnable.run();
					} else {
						if(_ok_runnable != null) {
							_ok_runnable.run();
						}
					}
				}
				return false;
			}
		});
		// Centring applies to the framework's message view, found by its platform id after show.
		if (alignMessageCenter) {
			TextView messageText = (TextView) dialog.findViewById(android.R.id.message);
			if (messageText != null) {
				messageText.setGravity(Gravity.CENTER);
			}
		}
		dialog.show();
	}
	

	public static void showAlert(Context context, String info)
	{
		// With both actions null, only an OK button is shown, and it just closes the dialog.
		showAlert(context, info, null, null);
	}

	public static void showAlert(Context context, int string_res_id) 
	{
		showAlert(context, context.getString(string_res_id));
	}

	public static void showAlert(Context context, String info, final Runnable ok_runnable, final Runnable cancel_runnable)
	{
		showAlert(context, info, ok_runnable, cancel_runnable, R.string.alert_ok, R.string.alert_cancel, true);
	}
	
	public static void showAlert(Context context, String info, final Runnable ok_runnable, final Runnable cancel_runnable, 
			boolean cancelable)
	{
		showAlert(context, info, ok_runnable, cancel_runnable, R.string.alert_ok, R.string.alert_cancel, cancelable);
	}
	
}
