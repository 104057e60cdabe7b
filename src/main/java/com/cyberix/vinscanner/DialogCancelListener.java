/*
 * Click handler for the dialog's OK button that cancels the dialog; the ResultDialog argument is
 * accepted but not stored.
 */
package com.cyberix.vinscanner;

import android.content.DialogInterface;

final class DialogCancelListener implements DialogInterface.OnClickListener {
	
	DialogCancelListener(ResultDialog resultDialog) {
	}
	
	@Override
	public final void onClick(final DialogInterface dialog, final int id) {
		dialog.cancel();
	}
}
