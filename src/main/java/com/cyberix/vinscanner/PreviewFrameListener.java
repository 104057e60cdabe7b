/*
 * Hands each camera preview frame to the FrameDecodeThread's handler as message 4096 carrying the
 * frame's byte array. Frames are dropped while the Scanner has no preview worker. If the handler
 * refuses the message, its reference to the frame is cleared.
 */
package com.cyberix.vinscanner;

import android.hardware.Camera;
import android.os.Handler;
import android.os.Message;

final class PreviewFrameListener implements Camera.PreviewCallback {
	
	private Scanner scanner;
	
	PreviewFrameListener(Scanner scanner) {
		this.scanner = scanner;
	}
	
	public final void onPreviewFrame(byte[] imageData, Camera camera) {
		
		final FrameDecodeThread previewWorker = scanner.previewWorker;
		
		if (previewWorker != null) {
			
			final Handler workerHandler = previewWorker.handler;
			final Message message = workerHandler.obtainMessage(4096, imageData);
			if (!workerHandler.sendMessage(message)) message.obj = null;
		}
	}
}
