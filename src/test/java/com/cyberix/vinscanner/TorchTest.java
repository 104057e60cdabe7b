/*
 * Checks the torch toggle against Robolectric's camera. When flash modes that include "torch" are
 * offered before the activity starts, the toggle is enabled, and each click sets the camera's
 * flash mode, which the test polls because the camera thread applies it. Without those modes the
 * toggle stays disabled even while the preview is capturing.
 */
package com.cyberix.vinscanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.hardware.Camera;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class TorchTest {
	
	private static void awaitFlashMode(final Camera camera, final String mode) throws InterruptedException {
		// Polls up to 50 times at 50 ms, because the click returns before the camera thread has
		// written the parameters.
		for (int round = 0; round < 50 && !mode.equals(camera.getParameters().getFlashMode()); round++) Thread.sleep(50);
		assertEquals(mode, camera.getParameters().getFlashMode());
	}
	
	@Test
	public void toggleSwitchesTheTorchOfACameraThatOffersOne() throws Exception {
		
		// This has to come before setup, since the modes take effect only from the camera's next
		// opening.
		SampleRun.offerFlashModes("off", "torch");
		final ActivityController<SampleScanner> controller = Robolectric.buildActivity(SampleScanner.class).setup();
		final SampleScanner scanner = controller.get();
		SampleRun.showSurface(scanner);
		final Camera camera = SampleRun.camera(scanner);
		
		// TORCH_OFF
		assertTrue(scanner.torchToggle.isEnabled());
		assertFalse(scanner.torchToggle.isChecked());
		
		scanner.torchToggle.performClick();
		assertTrue(scanner.torchToggle.isChecked());
		awaitFlashMode(camera, "torch");
		
		scanner.torchToggle.performClick();
		assertFalse(scanner.torchToggle.isChecked());
		awaitFlashMode(camera, "off");
		
		// TORCH_DISABLED
		controller.pause();
		assertFalse(scanner.torchToggle.isEnabled());
	}
	
	@Test
	public void cameraWithoutTorchLeavesTheToggleDisabled() throws Exception {
		
		final SampleScanner scanner = Robolectric.buildActivity(SampleScanner.class).setup().get();
		SampleRun.showSurface(scanner);
		
		assertTrue(scanner.capturing);
		assertFalse(scanner.torchToggle.isEnabled());
	}
}
