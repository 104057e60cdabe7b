/*
 * Base Activity that turns camera preview frames into a scanned VIN. onResume starts a camera
 * thread, a frame-decode thread and a scan-worker thread, then registers for surface callbacks;
 * those callbacks ask the camera thread to start or stop the preview. decodeFrame takes one frame,
 * keeps the best-scoring middle region, hands it to a DecodeTask and to ZBar for QR codes, and
 * also runs the Decoder's direct text read. A VIN found by any of these paths goes to the handler
 * as message 4097, and ScanHandler then switches scanning off and calls onVinScanned. onPause
 * quits the threads and drops the buffers.
 */
package com.cyberix.vinscanner;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.hardware.Camera;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

import java.util.regex.Pattern;

import net.sourceforge.zbar.Config;
import net.sourceforge.zbar.Image;
import net.sourceforge.zbar.ImageScanner;
import net.sourceforge.zbar.Symbol;
import net.sourceforge.zbar.SymbolSet;

/**
 * <p>This is the base class for a custom VIN scanning Activity.</p>
 */
public abstract class Scanner extends Activity implements SurfaceHolder.Callback {
	
	/**
	 * Status values passed to onTorchStatusChanged: TORCH_DISABLED on every pause, TORCH_ON or
	 * TORCH_OFF from setTorch.
	 */
	public static final int TORCH_DISABLED = 0;
	public static final int TORCH_ON = 1;
	public static final int TORCH_OFF = 2;
	
	/**
	 * ScanHandler calls this on the main thread after scanning is off. The string either came from
	 * a QR code that passed isValidVin or from Decoder.decode.
	 */
	protected abstract void onVinScanned(final String vin);
	protected abstract void onTorchStatusChanged(final int status);
	
	/**
	 * While true, decodeFrame gives each frame buffer back to the camera; onPause and onResume
	 * both clear it.
	 */
	boolean capturing = false;
	/**
	 * decodeFrame sets this false by itself on a hit so later frames are skipped, without touching
	 * the view finder; ScanHandler then calls setScanning(false).
	 */
	boolean scanning = false;
	
	/**
	 * True when a surface exists but no preview has been started on it; onResume replays
	 * surfaceChanged for it.
	 */
	private boolean pendingSurface = false;
	
	/**
	 * The handler is built while the Activity is constructed, so it runs on the main thread's
	 * looper. VIN results, focus updates and ResultDialog posts all arrive here.
	 */
	Handler handler = new ScanHandler(this);
	
	long startTime;
	
	/**
	 * All three workers are created and started in this order by onResume and quit by onPause; the
	 * preview and decode workers are null while paused.
	 */
	CameraThread cameraController;
	FrameDecodeThread previewWorker;
	ScanWorkerThread decodeWorker;
	
	/**
	 * VcRequestTask sends this value as the v query parameter.
	 */
	String appVersion = "5.2";
	
	ImageScanner imageScanner;
	
	/**
	 * decodeFrame takes its region sizes from this, so it must be set before frames are decoded;
	 * onPause clears it.
	 */
	Camera.Size previewSize;
	private ViewFinder viewFinder;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		try {
			
			// The MAC address, with its colons removed, goes into the static deviceMac for
			// VcRequestTask. Any exception here or in the scanner setup is ignored, which can
			// leave deviceMac or imageScanner null.
			final WifiManager wifi = (WifiManager) getSystemService(Context.WIFI_SERVICE);
			deviceMac = wifi.getConnectionInfo().getMacAddress();
			if (deviceMac != null) deviceMac = deviceMac.replace(":", "");
			
			imageScanner = new ImageScanner();
			// Disabling every symbology first means the next line leaves QR as the only enabled
			// type.
			imageScanner.setConfig(Symbol.NONE, Config.ENABLE, 0);
			imageScanner.setConfig(Symbol.QRCODE, Config.ENABLE, 1);
		}
		catch (Exception ex) {}
	}
	
	/**
	 * setScanning below uses viewFinder, which onResume assigns, so a pause is only valid after a
	 * resume.
	 */
	protected void onPause() {
		
		onTorchStatusChanged(TORCH_DISABLED);
		setScanning(false);
		
		capturing = false;
		// The preview stops with the camera; a surface that stays waits for it on resume.
		pendingSurface = surfaceHolder != null;
		
		// The camera thread is told to quit first, but its field stays set until the other two
		// workers are gone, so the 200 ms sleep below happens only if a camera thread existed.
		if (cameraController != null) cameraController.quit();
		
		if (previewWorker != null) {
			previewWorker.quit();
			previewWorker = null;
		}
		
		if (decodeWorker != null) {
			decodeWorker.quit();
			decodeWorker = null;
		}
		
		if (cameraController != null) {
			
			cameraController = null;
			
			try { Thread.sleep(200); } catch (InterruptedException e) { e.printStackTrace(); }
		}
		
		// With the buffers null, decodeFrame reallocates them to fit the next preview size.
		scanBuffer = null;
		frameBuffer = null;
		
		previewSize = null;
		
		// Drops queued 4097 and 4098 messages and pending ResultDialog posts so none reach the
		// Activity while it is paused.
		handler.removeCallbacksAndMessages(null);
		
		super.onPause();
	}
	
	protected void onResume() {
		
		super.onResume();
		
		// The content view must already hold a ViewFinder with id android.R.id.custom and a
		// SurfaceView with id android.R.id.primary; setScanning(true) below dereferences
		// viewFinder.
		viewFinder = (ViewFinder) findViewById(android.R.id.custom);
		
		// The version check runs on a daemon thread on every resume, which keeps network I/O off
		// the main thread and does not keep the process alive.
		final Thread thread = new Thread(new VcRequestTask(this));
		thread.setDaemon(true);
		thread.start();
		
		startTime = System.currentTimeMillis();
		
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		cameraController = new CameraThread(this, (byte) 0);
		cameraController.startAndWait();
		previewWorker = new FrameDecodeThread(this, (byte) 0);
		previewWorker.startAndWait();
		decodeWorker = new ScanWorkerThread(this, (byte) 0);
		decodeWorker.startAndWait();
		
		focusRetryTime = 0;
		capturing = false;
		setScanning(true);
		restartRunnable.run();
		
		// On the first resume this registers for surface callbacks. On a later resume with a
		// surviving surface and pendingSurface set, it calls surfaceChanged directly with format
		// -1 and the view's current size.
		if (surfaceHolder == null) {
			
			final SurfaceView surfaceView = (SurfaceView) findViewById(android.R.id.primary);
			
			if ("Motorola_i1".equals(Build.MODEL) && sdkVersion == Build.VERSION_CODES.CUPCAKE) surfaceView.setBackgroundColor(0xFF080408);
			
			SurfaceHolder sh = surfaceView.getHolder();
			// Push-buffer surfaces are required for camera preview on older platform versions.
			sh.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
			sh.addCallback(this);
		}
		else if (pendingSurface) {
			
			pendingSurface = false;
			SurfaceView sv = (SurfaceView) findViewById(android.R.id.primary);
			surfaceChanged(surfaceHolder, -1, sv.getWidth(), sv.getHeight());
		}
	}
	
	// Scanning is the state where the application is ready to process frames to decode
	protected void setScanning(boolean scanning) {
		this.scanning = scanning;
		// This also starts or stops the view finder's pulsing laser line.
		viewFinder.setRunning(scanning);
	}
	
	protected boolean isScanning() {
		return scanning;
	}
	
	/**
	 * While the camera thread is absent, as when paused, this does nothing and reports no status.
	 */
	protected void setTorch(boolean enabled) {
		if (cameraController != null) {
			cameraController.setTorch(enabled);
			onTorchStatusChanged((enabled) ? TORCH_ON : TORCH_OFF);
		}
	}
	
	
	/**
	 * A preview is requested only once the camera thread reports the camera open; otherwise
	 * pendingSurface marks the surface for onResume to replay.
	 */
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		
		if (cameraController != null && cameraController.isOpen()) cameraController.requestPreview(holder, width, height);
		else pendingSurface = true;
	}
	
	/**
	 * surfaceChanged always follows creation, so pendingSurface is cleared here and set again
	 * there if the camera is not ready.
	 */
	public void surfaceCreated(SurfaceHolder holder) {
		
		surfaceHolder = holder;
		pendingSurface = false;
	}
	
	/**
	 * Clearing the holder makes the next resume register the surface callback again; the camera
	 * thread is asked to stop the preview.
	 */
	public void surfaceDestroyed(SurfaceHolder holder) {
		
		surfaceHolder = null;
		
		if (cameraController != null) cameraController.requestStop();
	}
	
	private SurfaceHolder surfaceHolder;
	
	
	private static final Pattern COMMA_PATTERN = Pattern.compile(",");
	
	/**
	 * Parses a comma-separated list of WxH entries and returns the entry whose summed width and
	 * height difference from the target is smallest; on a tie the first entry wins, and an exact
	 * match ends the search. Entries without 'x' or with non-numeric parts are skipped, and it
	 * returns null if no entry has a positive width and height. For target 640x480 and
	 * "480x320,800x480" the differences are 320 and 160, so 800x480 is returned.
	 */
	static Point findClosestSize(final String dimensions, final Point dimensionPoint) {
		
		int[] result = new int[] { 0, 0 };
		int bestDiff = Integer.MAX_VALUE;
		
		String[] stringDimensions = COMMA_PATTERN.split(dimensions);
		
		for (String stringDimension : stringDimensions) {
			
			int dimension[] = new int[] { 0, 0 };
			
			final String trimmedDimension = stringDimension.trim();
			int xIndex = trimmedDimension.indexOf('x');
			
			if (xIndex < 0) continue;
			
			try {
				dimension[0] = Integer.parseInt(trimmedDimension.substring(0, xIndex));
				dimension[1] = Integer.parseInt(trimmedDimension.substring(xIndex + 1));
			}
			catch (NumberFormatException nfe) { continue; }
			
			int newDiff = Math.abs(dimension[0] - dimensionPoint.x) + Math.abs(dimension[1] - dimensionPoint.y);
			
			if (newDiff == 0) {
				
				result = dimension;
				break;
			}
			else if (newDiff < bestDiff) {
				
				result = dimension;
				bestDiff = newDiff;
			}
		}
		
		if (result[0] > 0 && result[1] > 0) return new Point(result[0], result[1]);
		else return null;
	}
	
	// Picks the supported preview size closest to the requested one, or rounds the request down to a multiple of 8.
	static Point findBestPreviewSize(final Camera.Parameters parameters, final Point screenResolution) {
		
		String previewSizeValues = parameters.get("preview-size-values");
		// The single-value key is used when the camera gives no list.
		if (previewSizeValues == null) previewSizeValues = parameters.get("preview-size-value");
		
		Point previewResolution = null;
		
		if (previewSizeValues != null) previewResolution = findClosestSize(previewSizeValues, screenResolution);
		
		if (previewResolution == null) {
			// Rounds each side down to a multiple of 8, e.g. 854x480 becomes 848x480 (854>>3 =
			// 106, 106<<3 = 848).
			previewResolution = new Point((screenResolution.x >> 3) << 3, (screenResolution.y >> 3) << 3);
		}
		
		return previewResolution;
	}
	
	// Sets the parameter only if the value appears in the camera's "<key>-values" list.
	void setParameterIfSupported(final Camera.Parameters parameters, final String key, final String value) {
		
		// Commas around both the list and the value make only whole entries match, so "auto" is
		// not found in ",fixed,autofocus,".
		final String supportedValues = "," + parameters.get(key + "-values") + ",";
		
		if (supportedValues.indexOf("," + value + ",") >= 0) parameters.set(key, value);
	}
	
	// Handles one preview frame: keeps the sharpest region, hands it to the barcode scanner
	// and tries to read the VIN text directly.
	void decodeFrame(final byte[] data) {
		
		if (data != null && isScanning()) {
			
			// The region is one third of the preview height tall and twice that wide, so each
			// buffer holds 2*rh*rh 8-bit samples; for 640x480, rh is 160 and each buffer is 51200
			// bytes.
			final int regionHeight = previewSize.height / 3;
			final int width = previewSize.width;
			
			if (frameBuffer == null) {
				frameBuffer = new byte[2 * regionHeight * regionHeight];
				scanBuffer = new byte[2 * regionHeight * regionHeight];
			}
			
			// The evaluate score decides whether this frame's region replaces the best one kept
			// since the last swap.
			final int score = decoder.evaluate(data, width * (regionHeight + regionHeight / 4) + (width - regionHeight) / 2, regionHeight, regionHeight / 2, width);
			
			if (score > bestScore) {
				
				bestScore = score;
				
				int row = 0;
				int target = 0;
				// Copies rows rh to 2rh-1, each 2rh bytes wide and centred horizontally. For
				// 640x480 the source starts at 640*160 + 320 - 160 = 102560, and each of the 160
				// rows copies 320 bytes.
				int source = width * regionHeight + width / 2 - regionHeight;
				
				while (row < regionHeight) {
					System.arraycopy(data, source, scanBuffer, target, 2 * regionHeight);
					row++;
					target += 2 * regionHeight;
					source += width;
				}
			}
			
			// Only one DecodeTask runs at a time: decoding stays true from here until it is
			// cleared, and frames in between only update scanBuffer.
			if (!decoding && scanning && decodeWorker != null) {
				
				// The swap leaves frameBuffer, the buffer that gets decoded, holding the best
				// region. It always swaps when bufferIndex is 2; otherwise it swaps only when this
				// round's best score beat the last round's. bestScore restarts at 0.
				if (bufferIndex == 2 || bestScore > previousBestScore) {
					
					final byte[] swap = frameBuffer;
					frameBuffer = scanBuffer;
					scanBuffer = swap;
					
					previousBestScore = bestScore;
					bestScore = 0;
				}
				
				// bufferIndex alternates 1, 2, 1 (3-1 = 2, 3-2 = 1) and is also ZBar's X and Y
				// scan density below.
				bufferIndex = 3 - bufferIndex;
				decoding = true;
				
				final int regionWidth = regionHeight << 1;
				
				final DecodeTask task = new DecodeTask(this, regionWidth, regionHeight);
				decodeWorker.handler.post(task);
				
				// bestScore is 0 after a swap, or when no frame scored above 0, so ZBar skips
				// rounds that kept the previous region.
				if (bestScore == 0) {
					
					// Y800 is 8-bit grayscale. The image is created once at the region size, and
					// each round it is given frameBuffer.
					if (symbolImage == null) symbolImage = new Image(regionWidth, regionHeight, "Y800");
					
					symbolImage.setData(frameBuffer);
					imageScanner.setConfig(Symbol.NONE, Config.X_DENSITY, bufferIndex);
					imageScanner.setConfig(Symbol.NONE, Config.Y_DENSITY, bufferIndex);
					
					if (imageScanner.scanImage(symbolImage) != 0) {
						
						final SymbolSet results = imageScanner.getResults();
						
						for (Symbol symbol : results) {
							
							if (symbol.getType() == Symbol.QRCODE) {
								
								final String vin = symbol.getData();
								
								// Only QR payloads that pass the VIN check are reported. scanning
								// goes false at once so later frames are skipped before
								// ScanHandler runs.
								if (isValidVin(vin)) {
									scanning = false;
									final Message message = handler.obtainMessage(4097, vin);
									handler.sendMessage(message);
								}
							}
						}
					}
				}
			}
			
			// The direct text read runs on every scanning frame, whatever the decoding flag says,
			// with offset width*rh, the first row of the middle third.
			final String vin = decoder.decode(data, width * regionHeight, width, regionHeight, 100, regionHeight / 3);
			
			if (vin != null) {
				scanning = false;
				final Message message = handler.obtainMessage(4097, vin);
				handler.sendMessage(message);
			}
		}
		
		// The buffer returns to the camera for reuse, including from frames that were not scanned,
		// but only while capturing is true.
		if (data != null && capturing) cameraController.addCallbackBuffer(data);
	}
	
	// Checks a 17-character VIN against its check digit in position 9.
	private static boolean isValidVin(final String vin) {
		
		if (vin.length() != 17) return false;
		
		final char checkDigit = vin.charAt(8);
		
		// The character in position 9 must be a digit or 'X' before any summing happens.
		if (checkDigit != 'X' && (checkDigit < '0' || checkDigit > '9')) return false;
		
		int sum = 0;
		
		for (int position = 0; position < 17; position++) {
			
			final char character = vin.charAt(position);
			int value;
			
			if (character >= 'A' && character <= 'Z') {
				value = letterValues[character - 'A'];
				// Letters whose table value is 0 make the VIN invalid.
				if (value == 0) return false;
			}
			else {
				if (character < '0' || character > '9') return false;
				value = character - '0';
			}
			
			// The check-digit position has weight 0, so that character adds nothing to the sum.
			sum += checkWeights[position] * value;
		}
		
		final int remainder = sum % 11;
		
		// A remainder of 10 requires 'X', and a remainder of 0-9 requires that digit. For example,
		// a sum of 358 gives 358 % 11 = 6, so position 9 must be '6'.
		return (remainder == 10 && checkDigit == 'X') || remainder == checkDigit - '0';
	}
	
	/**
	 * These callbacks are created once per Activity and handed to the camera thread.
	 */
	final Camera.AutoFocusCallback autoFocusCallback = new AutoFocusListener(this);
	
	final Camera.PreviewCallback previewCallback = new PreviewFrameListener(this);
	
	final Runnable restartRunnable = new ScanWatchdog(this);
	
	/**
	 * Set by decodeFrame before a DecodeTask is posted; it is volatile because other threads read
	 * and change it.
	 */
	volatile boolean decoding = false;
	
	final Decoder decoder = new Decoder();
	
	/**
	 * Millisecond timestamp moved by ScanHandler on message 4098 and reset to 0 by onResume.
	 */
	long focusRetryTime = 0;
	
	/**
	 * frameBuffer holds the region given to DecodeTask and ZBar, and scanBuffer collects the best
	 * region of the current round; the two swap references rather than copying data.
	 */
	byte[] frameBuffer = null;
	
	byte[] scanBuffer = null;
	
	volatile int locations;
	
	volatile int bufferIndex = 1;
	
	/**
	 * Best evaluate score since the last swap; previousBestScore keeps the value recorded at that
	 * swap.
	 */
	volatile int bestScore = 0;
	
	volatile int previousBestScore = 0;
	
	/**
	 * Static so VcRequestTask can read it without a Scanner field.
	 */
	static String deviceMac;
	
	Image symbolImage;
	
	final static int sdkVersion;
	
	static {
		
		int value = 10000;    // Used when the SDK string is not a number.
		
		try {
			value = Integer.parseInt(Build.VERSION.SDK);
		}
		catch (NumberFormatException nfe) {}
		
		sdkVersion = value;
	}
	
	// VIN transliteration values for the letters A-Z and the position weights for the check digit.
	static int[] letterValues;
	static int[] checkWeights;
    
    static {
    	
    	letterValues = new int[] { 1, 2, 3, 4, 5, 6, 7, 8, 0, 1, 2, 3, 4, 5, 0, 7, 0, 9, 2, 3, 4, 5, 6, 7, 8, 9 };
    	
    	checkWeights = new int[] { 8, 7, 6, 5, 4, 3, 2, 10, 0, 9, 8, 7, 6, 5, 4, 3, 2 };
    }
}
