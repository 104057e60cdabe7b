package com.cyberix.vinscanner;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import java.util.Arrays;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

/**
 * Runs SampleScanner under Robolectric as a device would, playing the display and the camera (Robolectric's
 * ShadowCamera), and prints what comes back.
 * Options: -Dframes=a.png,b.png (pictures shown to the camera), -DflashModes=off,torch (the camera's flash
 * modes), -Dhttp.proxyHost and -Dhttp.proxyPort (where the message request goes).
 */
@RunWith(RobolectricTestRunner.class)
public class SampleRun {
	
	private static final String[] TORCH_STATUSES = { "TORCH_DISABLED", "TORCH_ON", "TORCH_OFF" };
	
	/** The example app, printing each torch status it receives. */
	public static class PrintingScanner extends SampleScanner {
		
		@Override
		protected void onTorchStatusChanged(final int status) {
			System.out.println("torch: " + TORCH_STATUSES[status]);
			super.onTorchStatusChanged(status);
		}
	}
	
	@Test
	public void run() throws Exception {
		
		final String flashModes = System.getProperty("flashModes");
		if (flashModes != null) offerFlashModes(flashModes.split(","));
		
		final ActivityController<PrintingScanner> controller = Robolectric.buildActivity(PrintingScanner.class).setup();
		final SampleScanner scanner = controller.get();
		showSurface(scanner);
		
		if (scanner.torchToggle.isEnabled()) scanner.torchToggle.performClick();
		
		boolean first = true;
		
		for (String file : System.getProperty("frames", "").split(",")) {
			
			if (file.isEmpty()) continue;
			if (!first) pauseAndResume(controller);
			first = false;
			
			final BufferedImage picture = ImageIO.read(new File(file));
			final int width = picture.getWidth();
			final int height = picture.getHeight();
			final byte[] grey = new byte[width * height];
			
			for (int y = 0; y < height; y++) {
				for (int x = 0; x < width; x++) {
					final int rgb = picture.getRGB(x, y);
					grey[y * width + x] = (byte) ((((rgb >> 16) & 0xFF) * 299 + ((rgb >> 8) & 0xFF) * 587 + (rgb & 0xFF) * 114) / 1000);
				}
			}
			
			final String vin = scan(scanner, frame(scanner.previewSize, grey, width, height));
			System.out.println(file + ": " + (vin != null ? "VIN " + vin : "no VIN"));
			printDialog();
		}
		
		// The message request runs beside the scan: give a server that is set time to answer.
		if (System.getProperty("http.proxyHost") != null) {
			for (int round = 0; round < 50 && ShadowAlertDialog.getLatestAlertDialog() == null; round++) idle(100);
		}
		printDialog();
		
		controller.pause().stop().destroy();
	}
	
	/** The camera that the scanner's camera thread has open. */
	static Camera camera(final Scanner scanner) {
		final ScannerCamera scannerCamera = ReflectionHelpers.getField(scanner.cameraController, "camera");
		return scannerCamera.camera;
	}
	
	/** Sets the flash modes that the stand-in camera offers from its next opening on. */
	static void offerFlashModes(final String... modes) {
		final Camera camera = Camera.open();
		shadowOf(camera.getParameters()).setSupportedFlashModes(modes);
		camera.release();
	}
	
	/** Plays the display: the surface is created at a landscape size; waits until the preview runs. */
	static void showSurface(final Scanner scanner) throws InterruptedException {
		
		final ShadowSurfaceView.FakeSurfaceHolder holder = surfaceHolder(scanner);
		
		for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
			callback.surfaceCreated(holder);
			callback.surfaceChanged(holder, 0, 800, 480);
		}
		
		for (int round = 0; round < 50 && !scanner.capturing; round++) Thread.sleep(100);
		idle(0);
	}
	
	/** Pauses and resumes the activity with the surface going away and back, as a device does. */
	static void pauseAndResume(final ActivityController<? extends Scanner> controller) throws InterruptedException {
		
		final ShadowSurfaceView.FakeSurfaceHolder holder = surfaceHolder(controller.get());
		
		for (SurfaceHolder.Callback callback : holder.getCallbacks()) callback.surfaceDestroyed(holder);
		controller.pause();
		controller.resume();
		showSurface(controller.get());
	}
	
	private static ShadowSurfaceView.FakeSurfaceHolder surfaceHolder(final Scanner scanner) {
		final SurfaceView surfaceView = scanner.findViewById(android.R.id.primary);
		return shadowOf(surfaceView).getFakeSurfaceHolder();
	}
	
	/** An NV21 preview frame, white, with the grey picture at its own size in the centre. */
	static byte[] frame(final Camera.Size size, final byte[] grey, final int width, final int height) {
		
		final byte[] frame = new byte[size.width * size.height * 3 / 2];
		Arrays.fill(frame, 0, size.width * size.height, (byte) 255);
		Arrays.fill(frame, size.width * size.height, frame.length, (byte) 128);
		
		final int left = (size.width - width) / 2;
		final int top = (size.height - height) / 2;
		
		for (int y = Math.max(0, -top); y < height && top + y < size.height; y++) {
			for (int x = Math.max(0, -left); x < width && left + x < size.width; x++) {
				frame[(top + y) * size.width + left + x] = grey[y * width + x];
			}
		}
		
		return frame;
	}
	
	/** Shows the frame to the camera's preview callback until a VIN comes back, a bounded number of times. */
	static String scan(final SampleScanner scanner, final byte[] frame) throws InterruptedException {
		
		scanner.vinText.setText("");
		final Camera camera = camera(scanner);
		
		for (int round = 0; round < 30 && scanner.vinText.length() == 0; round++) {
			shadowOf(camera).invokePreviewCallback(frame);
			idle(100);
		}
		
		return scanner.vinText.length() > 0 ? scanner.vinText.getText().toString() : null;
	}
	
	/** Lets the other threads work for a while, then runs the main looper's due messages. */
	static void idle(final long millis) throws InterruptedException {
		Thread.sleep(millis / 2);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis / 2));
	}
	
	private static void printDialog() {
		
		final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		
		if (dialog != null && dialog.isShowing()) {
			System.out.println("dialog: " + shadowOf(dialog).getTitle() + ": " + shadowOf(dialog).getMessage());
			dialog.dismiss();
		}
	}
}
