package com.cyberix.vinscanner;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.BitArray;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.DetectorResult;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.datamatrix.detector.Detector;
import com.google.zxing.oned.Code39Reader;

/**
 * Reads the VIN from luminance data: Code 39 along scan lines, and Data Matrix over a region.
 */
final class Decoder {
	
	// The number of Data Matrix symbols located by the last decodeDM call.
	int locations;
	
	// Sharpness of the window: the sum of the differences between horizontal neighbours, 0 when flat.
	int evaluate(final byte[] data, final int offset, final int width, final int height, final int stride) {
		
		int score = 0;
		
		for (int row = 0; row < height; row++) {
			
			final int start = offset + row * stride;
			
			for (int x = start + 1; x < start + width; x++) score += Math.abs((data[x] & 0xFF) - (data[x - 1] & 0xFF));
		}
		
		return score;
	}
	
	// Reads scan lines every rowStep rows as Code 39; a line whose darkest and lightest pixels are
	// less than minSpread apart is not read. Returns the first 17-character text, or null.
	String decode(final byte[] data, final int offset, final int stride, final int rows, final int minSpread, final int rowStep) {
		
		final BitArray line = new BitArray(stride);
		final Code39Reader reader = new Code39Reader();
		
		for (int row = 0; row < rows; row += Math.max(rowStep, 1)) {
			
			final int start = offset + row * stride;
			int darkest = 255;
			int lightest = 0;
			
			for (int x = start; x < start + stride; x++) {
				darkest = Math.min(darkest, data[x] & 0xFF);
				lightest = Math.max(lightest, data[x] & 0xFF);
			}
			
			if (lightest - darkest < minSpread) continue;
			
			final int threshold = (darkest + lightest) / 2;
			line.clear();
			
			for (int x = 0; x < stride; x++) {
				if ((data[start + x] & 0xFF) < threshold) line.set(x);
			}
			
			try {
				final String text = reader.decodeRow(row, line, null).getText();
				if (text.length() == 17) return text;
			}
			catch (ReaderException e) {}
		}
		
		return null;
	}
	
	// Reads every density-th pixel of every density-th row of the image, then locates and decodes a
	// Data Matrix in it.
	String decodeDM(final byte[] image, final int width, final int height, final int density, final int minEdges) {
		
		locations = 0;
		
		final int sampledWidth = width / density;
		final int sampledHeight = height / density;
		final byte[] sampled = new byte[sampledWidth * sampledHeight];
		
		for (int y = 0; y < sampledHeight; y++) {
			for (int x = 0; x < sampledWidth; x++) sampled[y * sampledWidth + x] = image[y * density * width + x * density];
		}
		
		try {
			
			final BitMatrix matrix = new BinaryBitmap(new HybridBinarizer(
				new PlanarYUVLuminanceSource(sampled, sampledWidth, sampledHeight, 0, 0, sampledWidth, sampledHeight, false))).getBlackMatrix();
			
			// minEdges is the least number of light/dark changes along the sampled rows before a symbol is
			// looked for; callers scale it with the pixels read, four times as many at density 1 as at 2.
			int edges = 0;
			
			for (int y = 0; y < sampledHeight; y++) {
				for (int x = 1; x < sampledWidth; x++) {
					if (matrix.get(x, y) != matrix.get(x - 1, y)) edges++;
				}
			}
			
			if (edges < minEdges) return null;
			
			final DetectorResult located = new Detector(matrix).detect();
			locations = 1;
			
			return new com.google.zxing.datamatrix.decoder.Decoder().decode(located.getBits()).getText();
		}
		catch (ReaderException e) {
			return null;
		}
	}
}
