/*
 * Re-enables every EditText in a dialog's field map once the activity is no longer busy,
 * re-posting itself on scanHandler every 100 ms; it quits if the dialog has closed or the activity
 * is destroyed.
 */
package ru.dorlerel.inventory;

import android.app.AlertDialog;
import android.widget.EditText;

import java.util.Map;

class DialogFieldUnlocker implements Runnable {
	final MainActivity activity;
	final AlertDialog dialog;
	final Map<Integer, EditText> fields;

	DialogFieldUnlocker(final MainActivity activity, final AlertDialog dialog, final Map<Integer, EditText> fields) {
		this.activity = activity;
		this.dialog = dialog;
		this.fields = fields;
	}

	@Override
	public void run() {
		if (!this.dialog.isShowing() || this.activity.isDestroyed()) {
			return;
		}
		if (this.activity.busy) {
			this.activity.scanHandler.postDelayed(this, 100L);
			return;
		}
		for (EditText text : fields.values()) text.setEnabled(true);
	}
}
