/*
 * Camera wrapper that uses buffered preview callbacks. setupCallbackBuffers queues three
 * frame-sized buffers, decodeFrame hands each frame's buffer back through addCallbackBuffer, and
 * preview callbacks are registered with setPreviewCallbackWithBuffer. One-shot callbacks are
 * switched off so frames arrive only through the buffered path.
 */
package com.cyberix.vinscanner;

import android.graphics.ImageFormat;
import android.hardware.Camera;

public class ScannerCamera8 extends ScannerCamera {
	
	public ScannerCamera8(final Camera camera) throws ClassNotFoundException {
		
		super(camera);
		
		// Fail here, at construction, if ImageFormat is not available on this platform.
		Class.forName("android.graphics.ImageFormat");
	}
	
	@Override
	public final synchronized void addCallbackBuffer(byte[] callbackBuffer) {
		
		if (camera != null) camera.addCallbackBuffer(callbackBuffer);
	}
	
	@Override
	public final void setupCallbackBuffers(Camera.Parameters parameters) {
		
		if (camera == null) return;
		
		final Camera.Size previewDims = parameters.getPreviewSize();
		
		// Bytes per frame from the preview format, e.g. NV21 at 12 bits per pixel and 640x480
		// gives 640*480*12/8 = 460800.
		final int bufferSize = previewDims.width * previewDims.height * ImageFormat.getBitsPerPixel(parameters.getPreviewFormat()) / 8;
		
		// The camera fills these three buffers in turn; a frame whose buffer is not returned is
		// not refilled.
		for (int i = 0; i < 3; i++) {
			
			final byte[] imageBuffer = new byte[bufferSize];
			
			camera.addCallbackBuffer(imageBuffer);
		}
	}
	
	/**
	 * A no-op, so frames arrive only through setPreviewCallbackWithBuffer.
	 */
	@Override
	public final void setOneShotPreviewCallback(Camera.PreviewCallback previewCallback) {}
	
	@Override
	public final synchronized void clearPreviewCallback() {
		if (camera != null) camera.setPreviewCallbackWithBuffer(null);
	}
	
	@Override
	public final synchronized void setPreviewCallbackWithBuffer(Camera.PreviewCallback previewCallback) {
		
		if (camera != null) camera.setPreviewCallbackWithBuffer(previewCallback);
	}
}
