/*
 * Draws a ViewFinder at 200x100 into a bitmap with native graphics and reads single pixels. By
 * default the top and bottom rows are painted while the middle row stays fully transparent. After
 * setFrozen(true), the middle row is pure red at both x=20 and x=180.
 */
package com.cyberix.vinscanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

// Its own sandbox, with native graphics: it never loads the ZBar binding, which holds to the other one.
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ViewFinderTest {
	
	private static Bitmap draw(final ViewFinder viewFinder) {
		
		// Measure and layout have to run before draw so that the view has its 200x100 size;
		// without them it would draw at size zero.
		viewFinder.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
		viewFinder.layout(0, 0, 200, 100);
		final Bitmap bitmap = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
		viewFinder.draw(new Canvas(bitmap));
		return bitmap;
	}
	
	@Test
	public void frozenShowsTheRedLineAndStoppedOnlyTheBorders() {
		
		final ViewFinder viewFinder = new ViewFinder(RuntimeEnvironment.getApplication(), null);
		
		Bitmap bitmap = draw(viewFinder);
		assertNotEquals(0, Color.alpha(bitmap.getPixel(20, 0)));
		assertNotEquals(0, Color.alpha(bitmap.getPixel(20, 99)));
		assertEquals(0, bitmap.getPixel(20, 50));
		
		viewFinder.setFrozen(true);
		bitmap = draw(viewFinder);
		assertEquals(Color.RED, bitmap.getPixel(20, 50));
		assertEquals(Color.RED, bitmap.getPixel(180, 50));
	}
}
