/*
 * VcRequestTask posts this Runnable to Scanner.handler, so it runs on that handler's thread. It
 * shows a cancellable alert with the title and message set when non-null, and an OK button that
 * cancels the alert through DialogCancelListener.
 */
package com.cyberix.vinscanner;

import android.app.AlertDialog;

final class ResultDialog implements Runnable {
	
	private Scanner scanner;
	private String title = null;
	private String message = null;
	
	ResultDialog(Scanner scanner, String title, String message) {
		this.scanner = scanner;
		this.title = title;
		this.message = message;
	}
	
	public final void run() {
		
		final AlertDialog.Builder builder = new AlertDialog.Builder(scanner);
		if (title != null) builder.setTitle(title);
		if (message != null) builder.setMessage(message);
		builder.setCancelable(true);
		builder.setNegativeButton("OK", new DialogCancelListener(this));
		
		final AlertDialog alert = builder.create();
		alert.show();
	}
}
