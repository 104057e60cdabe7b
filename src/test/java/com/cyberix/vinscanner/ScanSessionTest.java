package com.cyberix.vinscanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Point;
import android.hardware.Camera;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ScanSessionTest {
	
	@Test
	public void resumeAndSurfaceStartThePreviewAndPauseReleasesTheCamera() throws Exception {
		
		final ActivityController<SampleScanner> controller = Robolectric.buildActivity(SampleScanner.class).setup();
		final SampleScanner scanner = controller.get();
		assertNotEquals(0, scanner.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		SampleRun.showSurface(scanner);
		final Camera camera = SampleRun.camera(scanner);
		final ShadowCamera shadowCamera = shadowOf(camera);
		
		// Robolectric's camera offers 320x240 and 640x480; the 800x480 surface is nearest the larger.
		assertTrue(shadowCamera.isPreviewing());
		assertEquals(640, scanner.previewSize.width);
		assertEquals(480, scanner.previewSize.height);
		assertSame(scanner.previewCallback, ReflectionHelpers.getField(shadowCamera, "previewCallback"));
		assertEquals(3, shadowCamera.getAddedCallbackBuffers().size());
		assertEquals(640 * 480 * 3 / 2, shadowCamera.getAddedCallbackBuffers().get(0).length);
		
		// The watchdog's first tick asks the camera thread for autofocus.
		for (int round = 0; round < 30 && !shadowCamera.hasRequestedAutoFocus(); round++) SampleRun.idle(100);
		assertTrue(shadowCamera.hasRequestedAutoFocus());
		
		controller.pause();
		assertTrue(shadowCamera.isReleased());
		assertNull(scanner.cameraController);
	}
	
	@Test
	public void findBestPreviewSizeTakesTheClosestWellFormedSizeOrRoundsDown() {
		
		final Camera.Parameters parameters = ReflectionHelpers.callConstructor(Camera.Parameters.class,
			ReflectionHelpers.ClassParameter.from(Camera.class, null));
		
		parameters.set("preview-size-values", "1280x720, bogus, 12xab, 800x600, 320x240");
		assertEquals(new Point(800, 600), Scanner.findBestPreviewSize(parameters, new Point(900, 560)));
		assertEquals(new Point(320, 240), Scanner.findBestPreviewSize(parameters, new Point(320, 240)));
		
		parameters.set("preview-size-values", "bogus");
		assertEquals(new Point(800, 480), Scanner.findBestPreviewSize(parameters, new Point(807, 487)));
		
		parameters.remove("preview-size-values");
		assertEquals(new Point(800, 480), Scanner.findBestPreviewSize(parameters, new Point(807, 487)));
	}
}
