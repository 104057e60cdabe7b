/*
 * Wraps a Camera so that every call goes through synchronized methods on one monitor. After
 * release the camera field is null, and the methods that check for null do nothing. The
 * callback-buffer methods are empty here and one-shot preview callbacks are used instead;
 * ScannerCamera8 replaces these with buffered callbacks.
 */
package com.cyberix.vinscanner;

import android.hardware.Camera;
import android.view.SurfaceHolder;

import java.io.IOException;

public class ScannerCamera {
	
	protected Camera camera;
	
	public ScannerCamera(final Camera camera) {
		this.camera = camera;
	}
	
	/**
	 * Sets camera to null, so closed() reports true and the null-checking methods become no-ops.
	 */
	public synchronized void release() {
		
		camera.release();
		camera = null;
	}
	
	public synchronized boolean closed() {
		
		return (camera == null);
	}
	
	
	/**
	 * Empty in this class, so buffers that decodeFrame hands back are simply dropped.
	 */
	public void addCallbackBuffer(byte[] callbackBuffer) {}
	
	public void setupCallbackBuffers(Camera.Parameters parameters) {}
	
	/**
	 * The callback's onAutoFocus fires once the attempt ends.
	 */
	public synchronized void autoFocus(Camera.AutoFocusCallback autoFocusCallback) {
		
		if (camera != null) camera.autoFocus(autoFocusCallback);
	}
	
	/**
	 * Unlike the other methods, this one does not check for a released camera.
	 */
	public synchronized Camera.Parameters getParameters() {
		
		return camera.getParameters();
	}
	
	public synchronized void setParameters(Camera.Parameters parameters) {
		
		if (camera == null) return;
		
		camera.setParameters(parameters);
	}
	
	public synchronized void setOneShotPreviewCallback(Camera.PreviewCallback previewCallback) {
		if (camera != null) camera.setOneShotPreviewCallback(previewCallback);
	}
	
	public synchronized void clearPreviewCallback() {
		if (camera != null) camera.setPreviewCallback(null);
	}
	
	public void setPreviewCallbackWithBuffer(Camera.PreviewCallback previewCallback) {}
	
	public synchronized void setPreviewDisplay(SurfaceHolder holder) throws IOException {
		if (camera != null) {
			camera.setPreviewDisplay(holder);
		}
	}
	
	public synchronized void startPreview() {
		if (camera != null) camera.startPreview();
	}
	
	public synchronized void stopPreview() {
		if (camera != null) camera.stopPreview();
	}
}
