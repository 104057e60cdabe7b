/*
 * Handles messages on the Scanner's main-thread handler. Message 4097 turns scanning off and
 * passes the VIN string to onVinScanned. Message 4098 moves focusRetryTime. Message 4096 is
 * accepted and ignored.
 */
package com.cyberix.vinscanner;

import android.os.Handler;
import android.os.Message;

final class ScanHandler extends Handler {
	
	private Scanner scanner;
	
	ScanHandler(Scanner scanner) {
		this.scanner = scanner;
	}
	
	public final void handleMessage(final Message message) {
		
		switch (message.what) {
			
		case 4096:
			break;
		case 4098:
			
			// Sets the time to 4500 ms before now. For example, handling the message at 100000
			// stores 95500.
			scanner.focusRetryTime = System.currentTimeMillis() - 5000 + 500;
			
			break;
		case 4097:
			
			scanner.setScanning(false);
			scanner.onVinScanned((String) message.obj);
			
			break;
		}
	}
}
