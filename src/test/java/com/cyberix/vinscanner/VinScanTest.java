/*
 * Feeds frames built from ZXing-encoded symbols through SampleRun.scan into a scanner whose
 * preview is running, and checks which VINs come back. Code 39, Data Matrix and QR symbols that
 * hold a valid 17-character VIN are read. A short code, an empty frame and a VIN with a wrong
 * check digit give nothing and leave scanning on, while a successful Code 39 read stops it.
 * isValidVin is called through reflection.
 */
package com.cyberix.vinscanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class VinScanTest {
	
	private SampleScanner scanner;
	
	@Before
	public void startScanning() throws Exception {
		scanner = Robolectric.buildActivity(SampleScanner.class).setup().get();
		SampleRun.showSurface(scanner);
	}
	
	// A frame with the symbol drawn dark on light, each module scaleX by scaleY pixels.
	private byte[] frame(final BarcodeFormat format, final String text, final int scaleX, final int scaleY) throws Exception {
		
		// A requested size of 0 by 0 gives the writer's own minimum size, and the loop below
		// scales each module by hand.
		final BitMatrix matrix = new MultiFormatWriter().encode(text, format, 0, 0);
		final int width = matrix.getWidth() * scaleX;
		final int height = matrix.getHeight() * scaleY;
		final byte[] grey = new byte[width * height];
		
		for (int y = 0; y < height; y++) {
			// Dark modules become grey 30 and light ones 230; integer division maps each pixel
			// back to its module, so x=5 at scaleX 2 reads module 2.
			for (int x = 0; x < width; x++) grey[y * width + x] = (byte) (matrix.get(x / scaleX, y / scaleY) ? 30 : 230);
		}
		
		return SampleRun.frame(scanner.previewSize, grey, width, height);
	}
	
	@Test
	public void code39VinIsScanned() throws Exception {
		// Each narrow module is two pixels wide and each bar 60 rows tall, so many scan lines
		// cross the same bars.
		assertEquals("1HGCM82633A004352", SampleRun.scan(scanner, frame(BarcodeFormat.CODE_39, "1HGCM82633A004352", 2, 60)));
		assertFalse(scanner.isScanning());
	}
	
	@Test
	public void dataMatrixVinIsScanned() throws Exception {
		assertEquals("1M8GDM9AXKP042788", SampleRun.scan(scanner, frame(BarcodeFormat.DATA_MATRIX, "1M8GDM9AXKP042788", 5, 5)));
	}
	
	@Test
	public void qrVinWithValidCheckDigitIsScanned() throws Exception {
		assertEquals("1HGCM82633A004352", SampleRun.scan(scanner, frame(BarcodeFormat.QR_CODE, "1HGCM82633A004352", 4, 4)));
	}
	
	@Test
	public void framesWithoutAVinReachNothingAndScanningGoesOn() throws Exception {
		
		assertNull(SampleRun.scan(scanner, frame(BarcodeFormat.CODE_39, "1HGCM826", 2, 60)));
		// A zero-sized picture gives a frame that is all white luma over neutral chroma.
		assertNull(SampleRun.scan(scanner, SampleRun.frame(scanner.previewSize, new byte[0], 0, 0)));
		// The check digit of this VIN is 3, not 7.
		assertNull(SampleRun.scan(scanner, frame(BarcodeFormat.QR_CODE, "1HGCM82673A004352", 4, 4)));
		// After three frames that gave nothing, scanning is still on, unlike after the Code 39
		// read.
		assertTrue(scanner.isScanning());
	}
	
	private static boolean isValidVin(final String vin) {
		// Calls the method by reflection on the Scanner class; the returned Boolean unboxes to the
		// boolean result.
		return ReflectionHelpers.callStaticMethod(Scanner.class, "isValidVin", ClassParameter.from(String.class, vin));
	}
	
	@Test
	public void isValidVinRefusesILettersOAndQAndTakesCheckDigitX() {
		// Only the first VIN has a matching check digit, X; the second changes it to 1, and the
		// rest put I, O or Q into a VIN that is otherwise valid.
		assertTrue(isValidVin("1M8GDM9AXKP042788"));
		assertFalse(isValidVin("1M8GDM9A1KP042788"));
		assertFalse(isValidVin("1HGCM82633AI04352"));
		assertFalse(isValidVin("1HGCM82633A0O4352"));
		assertFalse(isValidVin("1HGCM82633AQ04352"));
	}
}
