/*
 * Presents one Camera's flash-mode parameter as a TorchController. Support and state are read from
 * the camera's current parameters each time, and setOn writes "torch" or "off" through the
 * scanner's setParameterIfSupported before applying the parameters to the camera.
 */
package com.cyberix.vinscanner;

import android.hardware.Camera;

import java.util.List;

/**
 * The torch of the camera that CameraThread owns: the "torch" flash mode. Called on that thread.
 */
final class FlashLight implements TorchController {
	
	private final Scanner scanner;
	private final Camera camera;
	
	FlashLight(Scanner scanner, Camera camera) {
		this.scanner = scanner;
		this.camera = camera;
	}
	
	@Override
	public final boolean isSupported() {
		
		final List<String> modes = camera.getParameters().getSupportedFlashModes();
		
		// A camera that lists no flash modes returns null here, which counts as no torch.
		return modes != null && modes.contains(Camera.Parameters.FLASH_MODE_TORCH);
	}
	
	@Override
	public final boolean isOn() {
		return Camera.Parameters.FLASH_MODE_TORCH.equals(camera.getParameters().getFlashMode());
	}
	
	@Override
	public final void setOn(boolean on) {
		
		final Camera.Parameters parameters = camera.getParameters();
		
		scanner.setParameterIfSupported(parameters, "flash-mode", on ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
		camera.setParameters(parameters);
	}
}
