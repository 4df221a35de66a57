/*
 * Builds a dialog in one call. The listener learns which dialog was answered from the id given at
 * creation, so one listener can serve several dialogs.
 */
package com.wiyun.game.util;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * Builds the SDK's alert dialogs; each button reports the dialog's id to a ButtonListener.
 */
public class AlertDialogs {
	public interface ButtonListener {
		void onPositiveButtonClicked(int id);

		void onNegativeButtonClicked(int id);
	}

	/** A button text of 0 leaves that button out. */
	public static Dialog createDialog(Context context, final int id, int icon, String title, String message,
			int negativeText, int positiveText, final ButtonListener listener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context).setIcon(icon).setTitle(title).setMessage(message);
		// Button texts are string resource ids, so 0 can stand for no button.
		if (negativeText != 0) {
			builder.setNegativeButton(negativeText, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// Only the dialog's id reaches the listener. The method called tells which
					// button was pressed.
					listener.onNegativeButtonClicked(id);
				}
			});
		}
		if (positiveText != 0) {
			builder.setPositiveButton(positiveText, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					listener.onPositiveButtonClicked(id);
				}
			});
		}
		return builder.create();
	}
}
