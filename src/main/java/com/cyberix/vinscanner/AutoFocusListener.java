/*
 * Once each autofocus attempt ends, successful or not, this queues message 4098 on the Scanner's
 * handler 500 ms later.
 */
package com.cyberix.vinscanner;

import android.hardware.Camera;

final class AutoFocusListener implements Camera.AutoFocusCallback {
	
	private Scanner scanner;
	
	AutoFocusListener(Scanner scanner) {
		this.scanner = scanner;
	}
	
	public final void onAutoFocus(boolean success, Camera camera) {
		
		scanner.handler.sendEmptyMessageDelayed(4098, 500L);
	}
}
