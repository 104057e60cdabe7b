/*
 * Checks the activity's camera lifecycle under Robolectric with SampleRun's helpers. Resuming with
 * a shown surface opens the camera and starts the preview with its buffers and callback, and pause
 * releases the camera and waits for the camera thread. A LooperThread whose opening throws still
 * lets startAndWait return, and findBestPreviewSize copes with malformed size lists. Background
 * work is awaited by polling in bounded rounds of SampleRun.idle instead of joining threads.
 */
package com.cyberix.vinscanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
		// The keep-screen-on flag has to be set by setup alone, before any surface exists.
		assertNotEquals(0, scanner.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		SampleRun.showSurface(scanner);
		final Camera camera = SampleRun.camera(scanner);
		final ShadowCamera shadowCamera = shadowOf(camera);
		
		// Robolectric's camera offers 320x240 and 640x480; the 800x480 surface is nearest the larger.
		assertTrue(shadowCamera.isPreviewing());
		assertEquals(640, scanner.previewSize.width);
		assertEquals(480, scanner.previewSize.height);
		// The callback registered with the camera must be the scanner's own object, read from the
		// shadow's private field.
		assertSame(scanner.previewCallback, ReflectionHelpers.getField(shadowCamera, "previewCallback"));
		// There are three buffers, each sized for one NV21 frame: 640*480 = 307200 luma bytes plus
		// half as many chroma bytes, 460800 in all.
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
	public void pauseWaitsForTheCameraThreadAndResumeRestartsThePreviewOnTheSurfaceThatStayed() throws Exception {
		
		final ActivityController<SampleScanner> controller = Robolectric.buildActivity(SampleScanner.class).setup();
		final SampleScanner scanner = controller.get();
		SampleRun.showSurface(scanner);
		final Camera camera = SampleRun.camera(scanner);
		
		// A camera call still running when the activity pauses: pause returns once the thread has released the camera.
		final CameraThread cameraThread = scanner.cameraController;
		// The task sleeps at least half a second, since a thread id is never negative, so the
		// camera thread is still busy when pause is called.
		cameraThread.handler.post(() -> {
			try { Thread.sleep(cameraThread.getId() + 500); } catch (InterruptedException e) {}
		});
		controller.pause();
		assertFalse(cameraThread.isAlive());
		assertTrue(shadowOf(camera).isReleased());
		
		// The surface stays through the pause, so resume starts the preview on it again.
		controller.resume();
		// SampleRun.showSurface is not called here, so the surface callbacks do not run again and
		// capturing can only come from the surface kept through the pause.
		for (int round = 0; round < 50 && !scanner.capturing; round++) SampleRun.idle(100);
		assertTrue(shadowOf(SampleRun.camera(scanner)).isPreviewing());
		controller.pause();
	}
	
	@Test
	public void startAndWaitReturnsWhenOpeningFails() throws Exception {
		
		final LooperThread thread = new LooperThread(null, (byte) 0) {
			@Override
			protected void openResources() {
				throw new RuntimeException("Unable to open the camera");
			}
		};
		// Swallows the exception that openResources throws, so the failed thread prints nothing.
		thread.setUncaughtExceptionHandler((failed, exception) -> {});
		
		// startAndWait runs on a daemon thread of its own, so a hang shows up as the caller still
		// alive after five seconds instead of blocking the test.
		final Thread caller = new Thread(thread::startAndWait);
		caller.setDaemon(true);
		caller.start();
		caller.join(5000);
		assertFalse(caller.isAlive());
		thread.quit();
	}
	
	@Test
	public void findBestPreviewSizeTakesTheClosestWellFormedSizeOrRoundsDown() {
		
		// Parameters built around a null camera give a bare parameter map that set and remove can
		// edit directly.
		final Camera.Parameters parameters = ReflectionHelpers.callConstructor(Camera.Parameters.class,
			ReflectionHelpers.ClassParameter.from(Camera.class, null));
		
		parameters.set("preview-size-values", "1280x720, bogus, 12xab, 800x600, 320x240");
		// Only 1280x720, 800x600 and 320x240 are well formed, so bogus and 12xab must be skipped;
		// 800x600 is taken for 900x560, and an exact match comes back unchanged.
		assertEquals(new Point(800, 600), Scanner.findBestPreviewSize(parameters, new Point(900, 560)));
		assertEquals(new Point(320, 240), Scanner.findBestPreviewSize(parameters, new Point(320, 240)));
		
		parameters.set("preview-size-values", "bogus");
		// With no usable size in the list, the wanted size is rounded down instead: 807x487 comes
		// back as 800x480.
		assertEquals(new Point(800, 480), Scanner.findBestPreviewSize(parameters, new Point(807, 487)));
		
		parameters.remove("preview-size-values");
		assertEquals(new Point(800, 480), Scanner.findBestPreviewSize(parameters, new Point(807, 487)));
	}
}
